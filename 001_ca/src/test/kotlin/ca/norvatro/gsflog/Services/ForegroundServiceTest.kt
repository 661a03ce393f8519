/*
 * Checks that ForegroundService.startService asks for TracklogService to start. It also checks
 * that a created TracklogService runs in the foreground with a notification on its own registered
 * channel.
 */
package ca.norvatro.gsflog.Services

import android.app.NotificationManager
import ca.norvatro.gsfmap.tracklog.TracklogService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    @Test
    fun aStartedServiceRunsInTheForegroundWithTheNotificationOfItsOwnChannel() {
        val app = RuntimeEnvironment.getApplication()
        ForegroundService.startService(app, TracklogService::class.java)
        // Robolectric only records the start intent, so the service is built and created
        // separately below to run its onCreate.
        assertEquals(TracklogService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val service = Robolectric.buildService(TracklogService::class.java).create().get()
        val channelId = "ca.norvatro.gsfmap.Tracklog.TracklogService"
        assertEquals(channelId, shadowOf(service).lastForegroundNotification.channelId)
        // The channel must also exist in NotificationManager, not only be named on the
        // notification.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId))
    }
}
