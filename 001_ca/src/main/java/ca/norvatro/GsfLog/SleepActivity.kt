/*
 * Low-power screen shown while the device runs on battery. It stops the shake, Wi-Fi Direct and
 * tracklog services and holds a wake lock. It returns to the operator/worksite chooser when power
 * is connected or cancel is pressed. A 30-second timer restarts this screen if the device is still
 * unplugged. onDestroy undoes the receiver, the wake lock and the timer on every exit path.
 */
package ca.norvatro.gsflog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.Power.PowerManager
import ca.norvatro.gsflog.Transfer.WifiDirect.WifiDirectService
import ca.norvatro.gsfmap.Timer
import ca.norvatro.gsfmap.tracklog.TracklogManager
import java.util.concurrent.TimeUnit

class SleepActivity : AppCompatActivity() {
    private companion object {
        @Deprecated(message = "Use NUMBER_OF_LOCATIONS_BEFORE_SERVICE_SLEEP_MODE but tracklogging service needs to be improved first")
        const val DELAY_BEFORE_SERVICE_SLEEP_MODE_IN_SECONDS = 30
    }

    /**
     * Cancelled and cleared in onDestroy so it cannot fire after the activity is gone.
     */
    private var _servicesSleepTimer: Timer? = null
    private lateinit var _wakeLockManager : WakeLockManager

    private val _batteryBroadcastReceiver = object:  BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_POWER_CONNECTED) {
                returnToStandardMode()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep)

        // Registered before the plugged-in early return, so the unregisterReceiver call in
        // onDestroy always has a matching registration.
        registerReceiver(_batteryBroadcastReceiver, IntentFilter(Intent.ACTION_POWER_CONNECTED))

        // When already on power, the activity leaves at once without stopping services or taking
        // the wake lock.
        if (PowerManager.isDevicePluggedIn()) {
            returnToStandardMode()
            return
        }

        ShakeService.stop(this)
        WifiDirectService.stop(this)
        TracklogManager.stopService(this)

        val context: Context = this

        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            returnToStandardMode()
        }

        _wakeLockManager = WakeLockManager()
        _wakeLockManager.acquire(this, "GsfLogActivity")

        _servicesSleepTimer = Timer()
        // After 30 seconds, if the device is still unplugged, a fresh SleepActivity is started and
        // this one finishes. If power was connected meanwhile, nothing happens here.
        _servicesSleepTimer!!.delay(DELAY_BEFORE_SERVICE_SLEEP_MODE_IN_SECONDS, TimeUnit.SECONDS) {
            if (!PowerManager.isDevicePluggedIn()) {
                Log.i("GSFLOG_SLEEP", "Services OFF")
                val activity = Intent(context, SleepActivity::class.java)
                startActivity(activity)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(_batteryBroadcastReceiver)
        // Not acquired when the activity closed early because the device was plugged in
        if (::_wakeLockManager.isInitialized) {
            _wakeLockManager.release()
        }

        _servicesSleepTimer?.cancel()
        _servicesSleepTimer = null
    }

    private fun returnToStandardMode() {
        val activity = Intent(this, ChooseOperatorWorksiteActivity::class.java)
        startActivity(activity)
        finish()
    }
}
