/*
 * Runs a foreground service that relays location fixes to TracklogManager.addPoint while it is
 * active. start does nothing unless both fine and coarse location permission are granted. The
 * listener drops null fixes and fixes with a PDOP over 4, then calls addPoint in a new IO
 * coroutine and ignores any exception it throws.
 */
package ca.norvatro.gsfmap.tracklog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import ca.norvatro.gsflog.Services.ForegroundService
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.location.LocationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TracklogService : ForegroundService(
    "ca.norvatro.gsfmap.Tracklog.TracklogService",
    "Tracklog",
    R.drawable.baseline_location_on_24
) {
    companion object {
        /**
         * Despite the name, this is the upper bound: a fix whose PDOP exceeds it is dropped, and a
         * null PDOP lets the fix through.
         */
        const val MINIMUM_PDOP_FOR_TRACKPOINT = 4.0f

        fun start(context: Context) {
            if (!(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) return

            startService(context, TracklogService::class.java)
        }

        fun stop(context: Context) {
            stopService(context, TracklogService::class.java)
        }
    }

    /**
     * SupervisorJob stops one failed launch from cancelling the scope for later fixes.
     */
    private val _supervisorJob = SupervisorJob()
    private val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)

    private val _locationChangedListener = fun(location: Location?) {
        if (location == null) return
        val currentPDOP = LocationManager.currentPDOP
        if (currentPDOP != null && currentPDOP > MINIMUM_PDOP_FOR_TRACKPOINT) return

        _coroutineScope.launch {
            try {
                TracklogManager.addPoint(location)
            } catch (_: Exception) {}
        }
    }

    /**
     * The same listener instance is registered here and unregistered in onDestroy, so removal
     * matches registration.
     */
    override fun onStart() {
        LocationManager.registerLocationChangedListener(_locationChangedListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocationManager.unregisterLocationChangedListener(_locationChangedListener)
    }
}
