/*
 * Supplies location data from the device's own GPS receiver through the Android LocationManager,
 * as one shared ILocationProvider instance. registerListeners subscribes to location updates, GNSS
 * satellite status and NMEA messages. It keeps the status and NMEA wrappers in fields so
 * unregisterListeners can remove them later.
 */
package ca.norvatro.gsfmap.location

import android.annotation.SuppressLint
import android.location.GnssStatus
import android.location.LocationListener
import android.location.OnNmeaMessageListener
import android.os.Handler
import android.os.Looper
import ca.norvatro.gsfmap.GsfMap

class InternalGPSProvider private constructor() : ILocationProvider {
    companion object {
        val instance = InternalGPSProvider()
    }

    /**
     * Fetched on first use, so GsfMap.applicationContext must be set before any method here runs.
     */
    private val androidLocationManager: android.location.LocationManager by lazy {
        GsfMap.applicationContext.getSystemService(android.location.LocationManager::class.java)
    }

    private var _gnssStatusCallback: GnssStatus.Callback? = null
    private var _nmeaListener: OnNmeaMessageListener? = null

    fun isLocationEnabled() = androidLocationManager.isLocationEnabled

    /**
     * Location permission must already be granted, otherwise Android throws a SecurityException
     * from these requests. Updates come from GPS_PROVIDER with a minimum interval of 1000 ms.
     */
    @SuppressLint("MissingPermission")
    override fun registerListeners(
        locationListener: LocationListener,
        satellitesListener: (satellites: List<Satellite>) -> Unit,
        pdopListener: (pdop: Double) -> Unit,
        eheListener: (ehe: Double) -> Unit,
        nameListener: (name: String?) -> Unit,
        resetDataListener: () -> Unit
    ) {
        androidLocationManager.requestLocationUpdates(
            android.location.LocationManager.GPS_PROVIDER,
            1000,
            -1.0f,
            locationListener
        )

        @SuppressLint("MissingPermission")
        val gnssStatusCallback = GnssStatusCallback(satellitesListener)
        // Satellite and NMEA callbacks are delivered on the main thread's looper.
        androidLocationManager.registerGnssStatusCallback(gnssStatusCallback, Handler(Looper.getMainLooper()))
        _gnssStatusCallback = gnssStatusCallback

        val nmeaListener = NmeaListener(pdopListener)
        androidLocationManager.addNmeaListener(nmeaListener, Handler(Looper.getMainLooper()))
        _nmeaListener = nmeaListener

        // This provider has no device name, so the name listener receives null.
        nameListener(null)
    }

    override fun unregisterListeners(
        locationListener: LocationListener,
        satellitesListener: (satellites: List<Satellite>) -> Unit,
        pdopListener: (pdop: Double) -> Unit,
        eheListener: (ehe: Double) -> Unit,
        nameListener: (name: String?) -> Unit,
        resetDataListener: () -> Unit
    ) {
        androidLocationManager.removeUpdates(locationListener)
        // Only the wrappers from the most recent registration are kept, so wrappers from earlier
        // registrations are not removed here.
        _gnssStatusCallback?.let { androidLocationManager.unregisterGnssStatusCallback(it) }
        _nmeaListener?.let { androidLocationManager.removeNmeaListener(it) }
    }
}
