/*
 * Holds one app-wide navigation target and reports on it through two listener lists in a companion
 * object. gotoFeature, gotoCoordinate and cancel set the target, and every assignment fires the
 * status listeners. A location listener is registered when the companion is first used; it turns
 * each location update into a distance and bearing to the target and passes them to the
 * measurement listeners.
 */
package ca.norvatro.gsfmap.goto_

import android.location.Location
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.location.LocationManager
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon

class Goto {
    companion object {
        internal val _measurementsChangedListeners: MutableList<(distance: Double, bearing: Double) -> Unit> = mutableListOf()
        private val _statusChangedListeners: MutableList<(isActive: Boolean) -> Unit> = mutableListOf()

        /**
         * Stored with x as longitude and y as latitude. The setter notifies even when the value is
         * unchanged, so calling cancel while inactive still reports false.
         */
        internal var target: Point? = null
            set(value) {
                field = value
                _statusChangedListeners.forEach { it(field != null) }
            }

        val isActive get() = target != null

        fun registerMeasurementsChangedListener(callback: (distance: Double, bearing: Double) -> Unit) {
            _measurementsChangedListeners.add(callback)
        }

        /**
         * Removal matches by equality, so pass the same lambda instance that was registered.
         */
        fun unregisterMeasurementsChangedListener(callback: (distance: Double, bearing: Double) -> Unit) {
            _measurementsChangedListeners.remove(callback)
        }

        fun registerStatusChangedListener(callback: (isActive: Boolean) -> Unit) {
            _statusChangedListeners.add(callback)
        }
        fun unregisterStatusChangedListener(callback: (isActive: Boolean) -> Unit) {
            _statusChangedListeners.remove(callback)
        }

        /**
         * Any other geometry type leaves the target unchanged and fires no status event.
         */
        fun gotoFeature(feature: Feature) {
            when (val geometry = feature.geometry) {
                is Point -> target = geometry
                is LineString -> target = Geometry.getMiddlePoint(geometry.points)
                is Polygon -> target = Geometry.getLabelPoint(geometry)
            }
        }

        fun gotoCoordinate(latitude: Double, longitude: Double) {
            target = mil.nga.sf.Point(longitude, latitude)
        }

        fun cancel() {
            target = null
        }

        init {
            LocationManager.registerLocationChangedListener { location ->
                val destinationPoint = target ?: return@registerLocationChangedListener
                val currentLocation = LocationManager.currentLocation ?: return@registerLocationChangedListener
                val targetLocation = Location("")
                targetLocation.latitude = destinationPoint.y
                targetLocation.longitude = destinationPoint.x

                val distance = currentLocation.distanceTo(targetLocation).toDouble()
                val bearing = currentLocation.bearingTo(targetLocation).toDouble()

                _measurementsChangedListeners.forEach { it(distance, bearing) }
            }
        }
    }
}
