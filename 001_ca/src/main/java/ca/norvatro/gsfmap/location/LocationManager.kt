/*
 * Collects position data from one active location provider and turns it into shared current-state
 * properties, each of which notifies subscriber lambdas when set. Setting the provider type swaps
 * the provider: its setter clears state and moves the internal callbacks from the old provider to
 * the new one. A type set before initialize() is only recorded, then applied by initialize(),
 * which also starts a 5-second timer that clears location data if no new fix arrives. Each new fix
 * yields a speed from the previous fix, a bearing when fast enough, and a coordinate saved in
 * Settings. Subscribers are called synchronously on the thread that set the value.
 */
package ca.norvatro.gsfmap.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.Settings
import ca.norvatro.gsfmap.location.gsfgps.GsfGpsService
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class LocationManager {
    companion object {
        private var _isInitialized = false
        private var _locationProvider: ILocationProvider? = null
            set(value) {
                // The identity check keeps a repeated assignment of the same provider from
                // clearing data and registering the callbacks twice.
                if (field === value)
                    return

                // Clearing the name and data here sends subscribers a null location, NoFix and
                // empty FixData before the new provider reports anything.
                currentLocationProviderName = null

                resetLocationData()

                // The old provider is unregistered before the swap so its callbacks can no longer
                // overwrite state that belongs to the new one.
                field?.unregisterListeners(
                    _locationListener,
                    _gnssListener, _pdopListener, _eheListener,
                    _nameListener, _resetDataListener
                )

                field = value

                field?.registerListeners(
                    _locationListener,
                    _gnssListener, _pdopListener, _eheListener,
                    _nameListener, _resetDataListener
                )
            }
        var locationProviderType: LocationProviderType = LocationProviderType.Internal
            get() = field
            set(value) {
                // Before initialize() no provider is created and the backing field is not changed,
                // so the getter keeps returning the previous type until initialization.
                if (_isInitialized) {
                    _locationProvider = when (value) {
                        LocationProviderType.Internal -> InternalGPSProvider.instance
                        LocationProviderType.GsfGPS -> GsfGpsService.locationProvider
                    }

                    field = value
                }
                else {
                    // not initialized; create the provider upon initialization:
                    _initialLocationProviderType = value
                }
            }
        private var _initialLocationProviderType = LocationProviderType.Internal

        /**
         * Bound to the main looper, so the expiry runnable always runs on the main thread,
         * whatever thread delivered the fix.
         */
        private val _locationExpiredHandler: Handler = Handler(Looper.getMainLooper())
        private val _locationExpiredRunnable = Runnable {
            resetLocationData()
        }

        // Clears the location data unless a new location arrives within 5 seconds.
        private fun restartFixCheckTimer() {
            // Removing the pending runnable first keeps at most one expiry queued, so each fix
            // pushes the deadline a full 5 seconds later.
            _locationExpiredHandler.removeCallbacks(_locationExpiredRunnable)
            _locationExpiredHandler.postDelayed(_locationExpiredRunnable, 5000L)
        }

        /**
         * Returns km/h from the distance and the time difference of the two fixes; for example, 50
         * m in 2000 ms gives 0.05 km / (2/3600 h) = 90 km/h. Equal timestamps return 0 rather than
         * dividing by zero.
         */
        private fun Location.getSpeedBetween(location2: Location): Double {
            val milliseconds = location2.time - time
            if (milliseconds == 0L)
                return 0.0
            val seconds = milliseconds / 1000.0
            val hours = seconds / 3600.0
            val distanceKM = distanceTo(location2) / 1000.0

            return distanceKM / hours
        }

        /**
         * Computes the initial great-circle bearing in degrees; adding 360 and taking the
         * remainder maps atan2's range onto [0, 360), so -90 becomes 270.
         */
        fun Location.getBearingTo(location2: Location): Double {
            val latStart = Math.PI * latitude / 180.0
            val latEnd = Math.PI * location2.latitude / 180.0
            val lonStart = Math.PI * longitude / 180.0
            val lonEnd = Math.PI * location2.longitude / 180.0
            val dLon = lonEnd - lonStart

            val y = sin(dLon) * cos(latEnd)
            val x = cos(latStart) * sin(latEnd) - sin(latStart) * cos(latEnd) * cos(dLon)
            val bearing = 180.0 * atan2(y, x) / Math.PI
            return (bearing + 360) % 360
        }

        fun Location.getSatelliteCount(): Int {
            // Reads the "satellites" int from the fix's extras, giving 0 when the extras are null.
            return extras?.getInt("satellites") ?: 0
        }

        val isLocationEnabled: Boolean
            get() = (_locationProvider as? InternalGPSProvider)?.isLocationEnabled() ?: true

        internal var useBuffer = false
        internal var bufferSize = 10.0f

        var bufferOnOff: Boolean
            get() = useBuffer
            set(onOff) { useBuffer = onOff }

        fun setBufferSize(radiusInMeters: Float) {
            // Zero and negative radii are rejected, so bufferSize stays positive.
            if (radiusInMeters <= 0.0f)
                throw IllegalArgumentException("radiusInMeters must be > 0")
            bufferSize = radiusInMeters
        }

        fun initialize() {
            // The flag must be set first, or the type setter below would only record the value
            // again instead of creating the provider.
            _isInitialized = true

            locationProviderType = _initialLocationProviderType

            restartFixCheckTimer()
        }

        fun registerLocationChangedListener(listener: (location: Location?) -> Unit) {
            synchronized(_locationChangedListeners) {
                _locationChangedListeners.add(listener)
            }
        }

        fun unregisterLocationChangedListener(listener: (location: Location?) -> Unit) {
            synchronized(_locationChangedListeners) {
                _locationChangedListeners.remove(listener)
            }
        }

        fun registerFixStatusChangedListener(listener: (fixStatus: FixStatus) -> Unit) {
            synchronized(_fixStatusChangedListeners) {
                _fixStatusChangedListeners.add(listener)
            }
        }

        fun unregisterFixStatusChangedListener(listener: (fixStatus: FixStatus) -> Unit) {
            synchronized(_fixStatusChangedListeners) {
                _fixStatusChangedListeners.remove(listener)
            }
        }

        private val _locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Each incoming fix restarts the expiry countdown before it is published.
                restartFixCheckTimer()
                currentLocation = location
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }

            override fun onProviderEnabled(provider: String) { }

            override fun onProviderDisabled(provider: String) { }
        }

        private val _locationChangedListeners = ArrayList<(location: Location?) -> Unit>()
        private val _fixStatusChangedListeners = ArrayList<(fixStatus: FixStatus) -> Unit>()

        /**
         * Derived only from currentLocation, so clearing the location by expiry, reset or provider
         * swap reports NoFix.
         */
        val fixStatus: FixStatus get() = if (currentLocation == null) FixStatus.NoFix else FixStatus.Fix

        fun registerFixDataChangedListener(listener: (fixData: FixData) -> Unit) {
            synchronized(_fixDataChangedListeners) {
                _fixDataChangedListeners.add(listener)
            }
        }

        fun unregisterFixDataChangedListener(listener: (fixData: FixData) -> Unit) {
            synchronized(_fixDataChangedListeners) {
                _fixDataChangedListeners.remove(listener)
            }
        }

        private val _fixDataChangedListeners = ArrayList<(fixData: FixData) -> Unit>()

        /**
         * Each assignment fires its own notifications: the location setter notifies location and
         * fix-status subscribers, and the other three each send a separate FixData, so one reset
         * produces three FixData events.
         */
        private fun resetLocationData() {
            currentLocation = null
            currentPDOP = null
            currentEHE = null
            currentSatellites = listOf()
        }

        val currentSatelliteCount get() = currentSatellites.size

        var currentLocation: Location? = null
            private set(value) {
                // Speed and bearing are computed only between two real fixes. Below 3 km/h the
                // previous bearing is kept; at 2 km/h, for example, GPS jitter does not rotate the
                // heading.
                if (field != null && value != null) {
                    val speedInKMh = field!!.getSpeedBetween(value)
                    currentSpeedInKMh = speedInKMh
                    if (speedInKMh > MINIMUM_SPEED_FOR_BEARING_UPDATE_IN_KMH)
                        currentBearing = field!!.bearingTo(value).toDouble()
                }
                else {
                    currentSpeedInKMh = null
                    currentBearing = null
                }

                // The field is stored before notifying, so subscribers that read currentLocation
                // or fixStatus see the new value. A null location leaves the saved coordinate
                // unchanged.
                field = value
                if (value != null) {
                    lastKnownCoordinate = GsfMapView.Coordinate(
                        value.latitude,
                        value.longitude
                    )
                }

                synchronized(_locationChangedListeners) {
                    _locationChangedListeners.forEach { listener ->
                        listener(value)
                    }
                }
                synchronized(_fixStatusChangedListeners) {
                    _fixStatusChangedListeners.forEach { listener ->
                        listener(fixStatus)
                    }
                }
            }
        var currentBearing: Double? = null
        var currentSpeedInKMh: Double? = null

        var lastKnownCoordinate: GsfMapView.Coordinate?
            get() {
                val lat = Settings.getInstance().lastKnownLatitude
                val lng = Settings.getInstance().lastKnownLongitude
                return if (lat == null || lng == null)
                    null
                else
                    GsfMapView.Coordinate(lat, lng);
            }
            private set(value) {
                Settings.getInstance().lastKnownLatitude = value?.latitude
                Settings.getInstance().lastKnownLongitude = value?.longitude
            }

        private val _gnssListener: (List<Satellite>) -> Unit = { satellites ->
            currentSatellites = satellites
        }

        var currentSatellites: List<Satellite> = listOf()
            set(value) {
                field = value
                notifyFixDataChanged()
            }

        private val _pdopListener: (Double?) -> Unit = { pdop ->
            currentPDOP = pdop
        }

        var currentPDOP: Double? = null
            set(value) {
                field = value
                notifyFixDataChanged()
            }

        private val _eheListener: (Double?) -> Unit = { ehe ->
            currentEHE = ehe
        }

        var currentEHE: Double? = null
            set(value) {
                field = value
                notifyFixDataChanged()
            }

        private val _nameListener: (String?) -> Unit = { name ->
            currentLocationProviderName = name
        }

        var currentLocationProviderName: String? = null
            set(value) {
                field = value
                notifyFixDataChanged()
            }

        private val _resetDataListener: () -> Unit = {
            resetLocationData()
        }

        private fun notifyFixDataChanged() {
            // The snapshot is built outside the lock, and every subscriber receives the same
            // instance.
            val data = FixData(currentLocationProviderName, currentSatellites, currentPDOP, currentEHE)

            synchronized(_fixDataChangedListeners) {
                _fixDataChangedListeners.forEach { listener ->
                    listener(data)
                }
            }
        }

        /**
         * An immutable bundle of the non-positional quality data sent to fix-data subscribers; the
         * null fields mean the provider has not reported that value or it was reset.
         */
        data class FixData(
            val providerName: String?,
            val satellites: List<Satellite>,
            val pdop: Double?,
            val ehe: Double?
        )

        /**
         * The speed threshold in km/h above which a new fix updates currentBearing.
         */
        const val MINIMUM_SPEED_FOR_BEARING_UPDATE_IN_KMH = 3.0
    }
}
