/*
 * Decides which alert applies at the device's current location and publishes the result through
 * companion state. enabledAlerts subscribes to LocationManager. Each update then takes a lock and
 * queries features of all alert layers in a square around the position, and tests proximity,
 * exclusion and inclusion alerts against them. The highest-severity hit becomes currentAlert, and
 * changing it notifies the detected or cleared listeners. currentAlertFeatures and
 * currentInclusionAlertLayers are what AlertHighlightLayer draws. A missing data source, no alert
 * layers, a null location or any exception resets all three values.
 */
package ca.norvatro.gsfmap.alert

import android.content.Context
import android.location.Location
import android.util.Log
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtDataSource
import mil.nga.geopackage.BoundingBox
import mil.nga.sf.MultiPolygon
import mil.nga.sf.Point
import mil.nga.sf.Polygon

class AlertManager {
    companion object {
        private val _alertDetectedListeners = mutableListOf<(Alert) -> Unit>()
        private val _alertClearedListeners = mutableListOf<() -> Unit>()
        /**
         * Kept in a field so the exact same lambda instance can be passed to unregister in
         * disableAlerts.
         */
        private val _locationChangedListener: (Location?) -> Unit = { this.onLocationChanged(it) }
        private var _lastLocation: Location? = null
        private val _syncLock = Object()
        private var _mvtDataSource: MvtDataSource? = null

        var currentAlert: Alert? = null
            /**
             * Notifies only on a real change by equality: setting the same alert, or null, twice
             * fires nothing. Listeners run on the caller's thread while _syncLock is held.
             */
            private set(value) {
                if (field == value)
                    return

                field = value

                if (value != null)
                    for (listener in _alertDetectedListeners)
                        listener(value)
                else
                    for (listener in _alertClearedListeners)
                        listener()
            }
        /**
         * Matches from proximity and exclusion alerts; a feature can appear more than once if
         * several alerts name the same layer.
         */
        var currentAlertFeatures: List<Feature> = listOf()
            private set
        var currentInclusionAlertLayers: List<String> = listOf() // Used by AlertHighlightLayer
            private set

        // Meters
        var proximityDistance: Double = 0.0
        /**
         * Full machine width; evaluation uses half of it as the exclusion buffer radius.
         */
        var machineWidth: Double = 0.0

        var showMachineWidth: Boolean = false
        var showProximityBuffer: Boolean = true

        /**
         * Only subscribes to location updates; without setDataSource every update clears the alert
         * state.
         */
        fun enabledAlerts() {
            LocationManager.registerLocationChangedListener(_locationChangedListener)
        }

        fun setDataSource(context: Context, databasePath: String?) {
            // Releases this manager's reference on the previous source before replacing it; a null
            // path leaves no source.
            _mvtDataSource?.decrementRefCount()

            _mvtDataSource = if (databasePath != null)
                MvtDataSource.get(context.applicationContext, databasePath)
            else
                null
        }

        @Synchronized
        fun disableAlerts() {
            synchronized(_syncLock) {
                // Clearing currentAlert here fires the cleared listeners if an alert was active.
                LocationManager.unregisterLocationChangedListener(_locationChangedListener)
                currentAlert = null
                currentAlertFeatures = listOf()
                currentInclusionAlertLayers = listOf()
            }
        }

        fun registerAlertDetectedListener(listener: (Alert) -> Unit) {
            _alertDetectedListeners.add(listener)
        }

        fun unregisterAlertDetectedListener(listener: (Alert) -> Unit) {
            _alertDetectedListeners.remove(listener)
        }

        fun registerAlertClearedListener(listener: () -> Unit) {
            _alertClearedListeners.add(listener)
        }

        fun unregisterAlertClearedListener(listener: () -> Unit) {
            _alertClearedListeners.remove(listener)
        }

        private fun onLocationChanged(location: Location?) {
            synchronized(_syncLock) {
                try {
                    val mvtDataSource = _mvtDataSource

                    if (mvtDataSource == null) {
                        currentAlert = null
                        currentAlertFeatures = listOf()
                        currentInclusionAlertLayers = listOf()
                        return
                    }

                    // Used both to skip evaluation when no alerts are defined and to restrict the
                    // feature query to alert layers.
                    val alertLayers = mvtDataSource.getAlerts().map { it.layerName }.toList()

                    if (!alertLayers.any()) {
                        currentAlert = null
                        currentAlertFeatures = listOf()
                        currentInclusionAlertLayers = listOf()
                        return
                    }

                    if (location == null) {
                        currentAlert = null
                        currentAlertFeatures = listOf()
                        currentInclusionAlertLayers = listOf()
                        return
                    }

                    // The 0.01 m floors keep buffers non-empty when the settings are zero or
                    // negative.
                    val proximityDistance = proximityDistance.coerceAtLeast(0.01) // Min 1 cm
                    // For example, a width of 6.0 gives a 3.0 m radius, and a width of 0 gives
                    // 0.01 m.
                    val machineWidth = (this.machineWidth / 2.0).coerceAtLeast(0.01) // Min 1 cm

                    val point = Point(location.longitude, location.latitude)
                    // Uses the larger radius so both buffers fit inside the query box. With
                    // proximity 5 m and half-width 3 m, the half-side is 5 m, converted to degrees
                    // at this position.
                    val longitudeDelta =
                        Geometry.metersToDegreesLongitude(point, proximityDistance.coerceAtLeast(machineWidth))
                    val latitudeDelta =
                        Geometry.metersToDegreesLatitude(point, proximityDistance.coerceAtLeast(machineWidth))

                    val mapBound = BoundingBox(
                        location.longitude - longitudeDelta,
                        location.latitude - latitudeDelta,
                        location.longitude + longitudeDelta,
                        location.latitude + latitudeDelta
                    )

                    // This single query feeds all three alert kinds below.
                    val viewFeatures = mvtDataSource.getFeatures(mapBound, alertLayers)
                    val newAlerts = arrayListOf<Alert>()
                    val newMapFeatures = arrayListOf<Feature>()

                    // A proximity alert fires when any feature of its layer, matched by name
                    // ignoring case, touches a circle of proximityDistance around the position.
                    // The circle is buffered in Web Mercator meters, then converted back to WGS84
                    // to match the feature geometry.
                    for (alert in mvtDataSource.getAlerts().asIterable().filter { it.type == AlertType.Proximity }) {
                        val pointBuffer = Geometry.webMercatorToWgs84(
                            Geometry.buffer(Geometry.wgs84ToWebMercator(point), proximityDistance)
                        )

                        val intersectingFeatures =
                            viewFeatures.filter { it.layerName.equals(alert.layerName, true) && Geometry.intersects(it.geometry, pointBuffer) }
                        newMapFeatures.addAll(intersectingFeatures)

                        if (intersectingFeatures.any()) {
                            newAlerts.add(alert)
                        }
                    }

                    // Same test as proximity, but the radius is half the machine width.
                    for (alert in mvtDataSource.getAlerts().asIterable().filter { it.type == AlertType.Exclusion }) {
                        val pointBuffer = Geometry.webMercatorToWgs84(
                            Geometry.buffer(Geometry.wgs84ToWebMercator(point), machineWidth)
                        )

                        val intersectingFeatures =
                            viewFeatures.filter { it.layerName.equals(alert.layerName, true) && Geometry.intersects(it.geometry, pointBuffer) }
                        newMapFeatures.addAll(intersectingFeatures)

                        if (intersectingFeatures.any()) {
                            newAlerts.add(alert)
                        }
                    }

                    val inclusionAlertLayers = mutableListOf<String>()

                    // Inverted test: the alert fires when no polygon of its layer contains the
                    // point. Non-polygon geometries never count as containing, so a layer holding
                    // only lines or points always raises its alert.
                    for (alert in mvtDataSource.getAlerts().asIterable().filter { it.type == AlertType.Inclusion }) {
                        // viewFeatures that have a matching layer and contain location's point
                        val intersectingFeatures = viewFeatures.filter { it.layerName.equals(alert.layerName, true) &&
                                    when (val g = it.geometry) {
                                        is Polygon -> Geometry.intersects(point, g)
                                        is MultiPolygon -> g.polygons.any { p -> Geometry.intersects(point, p) }
                                        else -> false
                                    }
                        }

                        if (!intersectingFeatures.any()) {
                            inclusionAlertLayers.add(alert.layerName)  // Invert renderer for showing exclusion zone
                            newAlerts.add(alert) // Show alert since location's point doesn't intersect inclusion layer
                        }
                    }

                    // This is set before currentAlert, so listeners fired by the setter already
                    // see the new inclusion layers but still the previous currentAlertFeatures.
                    currentInclusionAlertLayers = inclusionAlertLayers // Used by AlertHighlightLayer
                    // With no hits this is null and clears the alert. On equal severity the first
                    // added wins, in the order proximity, exclusion, inclusion.
                    currentAlert = newAlerts.maxByOrNull { it.severity }
                    currentAlertFeatures = newMapFeatures

                    _lastLocation = location
                } catch (e: Exception) {
                    Log.e("AlertManager", "Alert update failed", e)
                    currentAlert = null
                    currentAlertFeatures = listOf()
                    currentInclusionAlertLayers = listOf()
                }
            }
        }
    }
}
