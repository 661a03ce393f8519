/*
 * Applies two-finger rotation to the map. Each angle is added to the rotate view's input heading,
 * and the map heading only starts to follow once the user override takes over.
 */
package ca.norvatro.gsfmap

import kotlin.math.abs

class MapRotationListener(private val mapView: GsfMapView) : RotationGestureDetector.OnRotationGestureListener {
    override fun onRotation(rotationDetector: RotationGestureDetector?) {
        if (mapView.disableUserInputs)
            return

        mapView._rotateView.inputHeading += rotationDetector!!.angle

        val totalHeadingChange = mapView._totalHeadingChange
        if (totalHeadingChange != null)
            mapView._totalHeadingChange = totalHeadingChange + rotationDetector.angle

        // Once the accumulated rotation passes the threshold, the user takes over the map heading
        if (totalHeadingChange == null || abs(totalHeadingChange) > 10) {
            mapView._mapRotationUserOverride = true
            mapView._locationLayer.rotateMapToBearing = false
            if (totalHeadingChange != null)
                mapView.heading = mapView._rotateView.inputHeading
            else
                mapView.heading += rotationDetector.angle
            mapView._totalHeadingChange = null
        }
    }
}
