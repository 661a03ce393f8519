/*
 * Robolectric tests of PowerManager. They check how it reacts to power connect and disconnect
 * broadcasts, and how it reads the plug state from the sticky battery status intent.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsflog.Power.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sends the broadcast and idles the main looper so receivers run before the assertions.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unpluggingWithoutKnoxShutdownPutsTheServicesToSleepAndPluggingInDoesNothing() {
        // The Knox stand-in refuses the licence, so the device cannot be shut down.
        assertFalse(PowerManager.isShutdownSupported())

        // With shutdown unsupported, unplugging starts SleepActivity.
        broadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertEquals(SleepActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // The previous call consumed the recorded start, so null means plugging in started
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pluggedInIsReadFromTheStickyBatteryStatus() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        assertFalse(PowerManager.isDevicePluggedIn())
        // A sticky broadcast replaces the previous one, so this read sees EXTRA_PLUGGED set to AC
        // instead of 0.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        assertTrue(PowerManager.isDevicePluggedIn())
    }
}
