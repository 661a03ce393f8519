package ca.norvatro.gsflog.Power

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Application
import ca.norvatro.gsflog.KnoxManager
import ca.norvatro.gsflog.SleepActivity
import java.util.logging.Level

/**
 * Device power: whether it is plugged in, and its shutdown through Knox. When the power is
 * disconnected, the device either counts down to its shutdown (CancellableShutdownDialog, where
 * Knox can shut it down) or puts the services to sleep (SleepActivity); when the power comes back,
 * the countdown is dismissed (SleepActivity returns by itself on ACTION_POWER_CONNECTED).
 */
class PowerManager {
    companion object {
        private var _shutdownDialog: CancellableShutdownDialog? = null

        private val _powerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_POWER_DISCONNECTED -> onPowerDisconnected(context)
                    Intent.ACTION_POWER_CONNECTED -> _shutdownDialog?.dismiss()
                }
            }
        }

        fun initialize() {
            val filter = IntentFilter(Intent.ACTION_POWER_CONNECTED)
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
            Application.applicationContext.registerReceiver(_powerReceiver, filter)
        }

        private fun onPowerDisconnected(context: Context) {
            LogManager.logMessage("Power disconnected.", Level.INFO)
            if (isShutdownSupported()) {
                val dialog = _shutdownDialog ?: CancellableShutdownDialog()
                _shutdownDialog = dialog
                dialog.show()
            } else {
                context.startActivity(Intent(context, SleepActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        /**
         * Read from the sticky ACTION_BATTERY_CHANGED: EXTRA_PLUGGED 0 means on battery. As in
         * MainActivity's battery icon, a missing extra counts as plugged in.
         */
        fun isDevicePluggedIn(): Boolean {
            val batteryStatus = Application.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            return (batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1) != 0
        }

        /**
         * The device is shut down through Knox, which needs an active licence.
         */
        fun isShutdownSupported(): Boolean = KnoxManager.isActive

        fun shutdownDevice() {
            KnoxManager.shutdownDevice()
        }
    }
}
