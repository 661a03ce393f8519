/*
 * Checks that the time-error screen flags a device clock that disagrees with the GPS time. The
 * screen offers a button that opens the system date settings. Location and the GPS provider are
 * enabled on the shadowed system service, and the app's LocationManager is initialized before the
 * screen starts. A simulated fix then reaches the screen.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.location.Location
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.start.grantAll
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimeErrorActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun <T : android.app.Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    @Test
    fun timeErrorScreenComparesDeviceAndGpsTimesAndOpensDateSettings() {
        grantAll(app)
        val locations = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        // Initialized before the screen is built, so the screen receives the simulated fix.
        LocationManager.initialize()
        val activity = start(TimeErrorActivity::class.java)
        // A GPS fix whose time is five hours behind the device's clock.
        shadowOf(locations).simulateLocation(Location(android.location.LocationManager.GPS_PROVIDER).apply {
            // 5 × 3,600,000 ms is five hours, well past the two-hour limit that TimeTest shows.
            latitude = 46.8; longitude = -71.2; time = System.currentTimeMillis() - 5 * 3_600_000
        })
        idle()
        assertEquals(activity.getString(R.string.invalide), activity.findViewById<TextView>(R.id.lbl_valid_invalid).text)
        val fixButton = activity.findViewById<Button>(R.id.btn_fix)
        // The fix button only matters when the time is invalid, so here it must be visible.
        assertEquals(View.VISIBLE, fixButton.visibility)
        fixButton.performClick()
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
