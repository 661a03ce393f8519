/*
 * Handles taps and scrolls on the map. Every callback that returns a value returns true while user
 * input is disabled, which consumes the event, and false otherwise. A single tap is projected from
 * pixels to latitude and longitude and passed to mapAction's onClick.
 */
package ca.norvatro.gsfmap

import android.view.GestureDetector
import android.view.MotionEvent

class MapGestureListener(private val mapView: GsfMapView) : GestureDetector.OnGestureListener {
    override fun onDown(e: MotionEvent) : Boolean {
        if (mapView.disableUserInputs)
            return true

        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent) : Boolean {
        if (mapView.disableUserInputs)
            return true

        val point = mapView._mapViewProjection.fromPixels(e.x.toDouble(), e.y.toDouble())
        // If the tap cannot be projected, no click is reported.
        if (point == null)
            return false

        mapView.mapAction?.apply { onClick(point.latitude, point.longitude, mapView) }

        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) : Boolean {
        if (mapView.disableUserInputs)
            return true

        // Only a one-finger scroll turns auto-pan off when disableAutopanOnPan is set, so
        // multi-finger gestures leave it on.
        if (e2.pointerCount == 1 && mapView.disableAutopanOnPan)
            mapView.isAutoPanEnabled = false

        return false
    }

    override fun onLongPress(e: MotionEvent) {
        if (mapView.disableUserInputs)
            return
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) : Boolean {
        if (mapView.disableUserInputs)
            return true

        return false
    }
}
