/*
 * Checks that the launcher shows its animated logo and starts GsfLog's launcher activity on
 * resume, and that it starts nothing when GsfLog is not installed.
 */
package ca.norvatro.gsfloglauncher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsLogoAndOpensGsfLog() {
        val gsfLog = ComponentName("ca.norvatro.gsflog", "ca.norvatro.gsflog.SplashScreenActivity")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(gsfLog)
        // The launcher intent filter lets the package manager return a launch intent for the
        // GsfLog package.
        pm.addIntentFilterForActivity(gsfLog, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        // setup() runs the lifecycle through onResume, where the launch happens.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertNotNull(activity.findViewById<ImageView>(R.id.animated_logo).drawable)
        assertEquals(gsfLog, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun staysOnItsScreenWithoutGsfLog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No GsfLog activity is registered here, so no launch intent is found.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
