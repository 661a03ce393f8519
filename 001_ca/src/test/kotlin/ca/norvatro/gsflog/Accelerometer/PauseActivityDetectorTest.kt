/*
 * Robolectric tests of stillness pause detection, driven by fake accelerometer readings. The first
 * test sets interactive mode and a work type list, then feeds identical readings. It starts the
 * logging service with a simulated GPS fix and waits until one tracklog database exists. It then
 * runs the private pause timer callback through reflection instead of waiting out the delay.
 * Finally it answers the pause dialog and checks that the logged row was rewritten and that the
 * resume dialog opened. The second test checks that non-interactive mode keeps the detector in
 * Activity with no timer. Both tests share singleton state through AppSettings and the detector
 * instance.
 */
package ca.norvatro.gsflog.Accelerometer

import android.app.KeyguardManager
import android.database.sqlite.SQLiteDatabase
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import ca.norvatro.gsflog.DisplayMode
import ca.norvatro.gsflog.MainActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.WorkEvent.WorkEventGridView
import ca.norvatro.gsflog.WorkEvent.WorkEventManager
import ca.norvatro.gsflog.WorkEvent.WorkEventPauseDialogFragment
import ca.norvatro.gsflog.WorkEvent.WorkEventResumeDialogFragment
import ca.norvatro.gsflog.WorkEvent.WorkEventTypeButton
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.start.grantAll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PauseActivityDetectorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls every 100 ms of real time while advancing the paused main looper by 50 ms, so posted
     * work and delayed tasks run; the last assertion fails the test if the condition still fails
     * at the deadline.
     */
    private fun waitFor(seconds: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue(condition())
    }

    @Test
    fun aLongStillnessSuspendsTheWorkEventAndTheChosenPauseRewritesItsRows() {
        grantAll(app)
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        // Stillness only turns into a pause in interactive mode; the second test sets the
        // opposite.
        AppSettings.instance.nonInteractiveMode = false
        AppSettings.instance.displayMode = DisplayMode.DataAndAccelerometer
        // The label clicked in the pause dialog below has to come from this list.
        AppSettings.instance.workTypeList = listOf("Travail", "Attente", "Repas")
        AppSettings.instance.currentWorkEventType = "Travail"
        // FullScreenActivity asks to dismiss the keyguard; under Robolectric that needs a locked one.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // the device lies still: one unchanging reading after another
        repeat(3) { shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.81f)).build()) }
        // Checked right after sending, without idling the looper, so the change to Pause has to
        // happen while the readings are handled.
        assertEquals(PauseActivityDetector.State.Pause, PauseActivityDetector.instance.currentState)

        // a fix, then one logged row inside the pause
        LocationManager.initialize()
        Robolectric.buildService(ShakeService::class.java).create()
        shadowOf(GsfMap.applicationContext.getSystemService(android.location.LocationManager::class.java)).simulateLocation(
            Location(android.location.LocationManager.GPS_PROVIDER).apply {
                latitude = 47.5; longitude = -71.25; time = System.currentTimeMillis() + 1000
            })
        // A lambda, so each call lists the tracklog files again; singleOrNull yields null until
        // exactly one file exists.
        val db = { ShakeService.getTracklogFilesDb().singleOrNull() }
        // Both a database file and a current UTC time from the fix are needed before the pause is
        // triggered.
        waitFor(14) { db() != null && ShakeService.currentUTCTime != null }

        // what the pause timer runs once the 300 s have passed
        PauseActivityDetector::class.java.getDeclaredField("_timerFunction").apply { isAccessible = true }
            .get(PauseActivityDetector.instance).let { @Suppress("UNCHECKED_CAST") (it as () -> Unit)() }
        // The suspend timestamp is set as soon as the callback runs; the dialog appears later,
        // hence the wait.
        assertNotNull(WorkEventManager.suspendWorkEventTriggerTimeStamp)
        waitFor(30) { activity.supportFragmentManager.fragments.any { it is WorkEventPauseDialogFragment } }
        val pause = activity.supportFragmentManager.fragments.filterIsInstance<WorkEventPauseDialogFragment>().single()
        val grid = pause.dialog!!.findViewById<WorkEventGridView>(R.id.gridView)
        // The grid fills its children after layout, so the test waits for at least one; exactly
        // one button must then carry the label Attente.
        waitFor(30) { grid.childCount > 0 }
        (0 until grid.childCount).map { grid.getChildAt(it).findViewById<WorkEventTypeButton>(R.id.button) }
            .single { it.label == "Attente" }.performClick()
        pause.dialog!!.findViewById<EditText>(R.id.txt_comment).setText("Bris")
        pause.dialog!!.findViewById<Button>(R.id.btn_finish).performClick()
        // Runs the work posted by the finish click before the database is read.
        shadowOf(Looper.getMainLooper()).idle()

        // The row logged during the pause comes first by timestamp and must now hold the chosen
        // type and the comment.
        SQLiteDatabase.openDatabase(db()!!, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            database.rawQuery("SELECT WorkType, WorkDescription FROM Shakes ORDER BY TimeStamp", null).use {
                assertTrue(it.moveToFirst())
                assertEquals("Attente", it.getString(0))
                assertEquals("Bris", it.getString(1))
            }
        }
        assertTrue(activity.supportFragmentManager.fragments.any { it is WorkEventResumeDialogFragment })
    }

    @Test
    fun inNonInteractiveModeStillnessIsNoPause() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        AppSettings.instance.nonInteractiveMode = true
        repeat(3) { shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.81f)).build()) }
        assertEquals(PauseActivityDetector.State.Activity, PauseActivityDetector.instance.currentState)
        // No pause timer may have been scheduled either.
        assertNull(PauseActivityDetector.instance._pauseTimer)
    }
}
