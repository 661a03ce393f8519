/*
 * Runs location capture as a foreground service. While started, it polls the current location on a
 * timer and hands each fix to Capture as a point. Capture controls it through two listeners that
 * are registered in onStart and removed in onDestroy: a frequency change rebuilds the timer, and a
 * false status cancels it.
 */
package ca.norvatro.gsfmap.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import ca.norvatro.gsflog.Services.ForegroundService
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.Timer
import ca.norvatro.gsfmap.location.LocationManager

import java.util.concurrent.TimeUnit

import mil.nga.sf.Point

class CaptureService : ForegroundService(
    "ca.norvatro.gsfmap.Capture.CaptureService",
    "Capture",
    R.drawable.baseline_location_on_24
) {

    companion object {
        fun start(context: Context) {
            // Both fine and coarse location permissions must be granted; otherwise start returns
            // without starting anything.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                startService(context, CaptureService::class.java)
            }
        }

        fun stop(context: Context) {
            try {
                stopService(context, CaptureService::class.java)
            } catch (ex: Exception) {
                // Failures while stopping are ignored.
            }
        }
    }

    private var _timer: Timer? = null

    /**
     * Rebuilds the timer so a new Capture.frequency takes effect, but only while capturing.
     */
    private val _frequencyChangedListener = {
        if (Capture.isCapturing) {
            startTimer()
        }
    }

    /**
     * Only a false status is acted on here.
     */
    private val _statusChangedListener = { status: Boolean ->
        if (!status) {
            stopTimer()
        }
    }

    override fun onStart() {
        Capture.registerFrequencyChangedListener(_frequencyChangedListener)
        Capture.registerStatusChangedListener(_statusChangedListener)
        startTimer()
    }

    private fun startTimer() {
        // Cancels the previous timer before replacing it, so a restart does not leave the old one
        // ticking.
        stopTimer()

        _timer = Timer()
        _timer?.repeat(0, Capture.frequency, TimeUnit.SECONDS) {
            captureTimer_OnTick()
        }
    }

    private fun stopTimer() {
        _timer?.cancel()
    }

    private fun captureTimer_OnTick() {
        // Ticks with no known location are skipped; the point takes longitude as x and latitude as
        // y.
        val location = LocationManager.currentLocation ?: return
        Capture.onNewPoint(Point(location.longitude, location.latitude))
    }

    override fun onDestroy() {
        super.onDestroy()

        stopTimer()

        // Removing the listeners keeps a later frequency change from starting a timer for this
        // destroyed service.
        Capture.unregisterFrequencyChangedListener(_frequencyChangedListener)
        Capture.unregisterStatusChangedListener(_statusChangedListener)
    }
}
