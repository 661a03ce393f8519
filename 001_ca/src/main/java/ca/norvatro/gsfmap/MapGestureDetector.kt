/*
 * Passes each touch to the rotation detector. Unless user input is disabled, it also suspends
 * snapping to location while a finger is down, and on release resumes snapping and resets the
 * accumulated heading change.
 */
package ca.norvatro.gsfmap

import android.content.Context
import android.view.MotionEvent

class MapGestureDetector(context: Context, private val mapView: GsfMapView, rotationListener: MapRotationListener, gestureListener: MapGestureListener) : RotationGestureDetector(rotationListener, context, gestureListener) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)

        if (mapView.disableUserInputs)
            return true

        if (event.action == MotionEvent.ACTION_DOWN) {
            mapView._locationLayer.suspendSnapToLocation = true
        } else if (event.action == MotionEvent.ACTION_UP) {
            mapView._locationLayer.suspendSnapToLocation = false
            mapView._totalHeadingChange = 0f
        }

        return false
    }
}
