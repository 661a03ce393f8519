package ca.norvatro.gsflog.DayActivityChart

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import ca.norvatro.gsflibrary.ShakeDatabase
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DayActivityChartsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val newest = LocalDate.of(2026, 3, 31)

    /** A day's tracklog database with a row each 12 s from each start, for count rows, at a shake percent. */
    private fun day(date: LocalDate, operator: String, vararg runs: Triple<LocalTime, Int, Int>): String {
        val folder = ShakeService.getTracklogFolder().toFile().apply { mkdirs() }
        val path = File(folder, date.format(DateTimeFormatter.ofPattern("yyyy_MM_dd")) + "_M1_DEV1.gsflogdb").path
        val db = ShakeDatabase.getInstance(app, path)
        runs.forEach { (start, count, percent) ->
            repeat(count) {
                val utc = date.atTime(start.plusSeconds(12L * it)).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                db.insertValues("DEV1", "M1", utc.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), -71.0, 47.0, "",
                    percent, "abatteuse", "Travail", null, "W", operator, "Battery Level: 90%, Plugged: AC",
                    null, null, null, null, "Internal", null, 0f, 0f)
            }
        }
        return path
    }

    private fun newestDay() = day(newest, "Op A",
        Triple(LocalTime.of(8, 0), 11, 50), Triple(LocalTime.of(9, 0), 1, 0), Triple(LocalTime.of(10, 0), 6, 50))

    private fun waitFor(condition: () -> Boolean) {
        repeat(1500) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue(condition())
    }

    @Test
    fun pagesTheThirtyNewestDaysWithTheirTimesAndOnlyTheOperatorsWhenAsked() {
        val newestPath = newestDay()
        day(newest.minusDays(1), "Op A", Triple(LocalTime.NOON, 1, 50))
        (2L..31L).forEach { day(newest.minusDays(it), "Op B", Triple(LocalTime.NOON, 1, 50)) }
        AppSettings.instance.showActivityByOperator = false

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val charts = DayActivityChartsFragment.newInstance(ShakeService.getTracklogFilesDb())
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, charts).commitNow()
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        waitFor { pager.adapter?.itemCount == 30 }
        assertEquals(29, pager.currentItem)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btn_next).visibility)

        val page = { charts.childFragmentManager.fragments.filterIsInstance<DayActivityChartFragment>().first { it.filePath == newestPath }.view!! }
        waitFor { charts.childFragmentManager.fragments.any { it is DayActivityChartFragment && it.filePath == newestPath && it.view != null } }
        val text = { id: Int -> page().findViewById<TextView>(id).text.toString() }
        waitFor { text(R.id.lbl_start) == "Début : 8:00" }
        assertEquals(newest.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault()).replaceFirstChar { it.uppercaseChar() }, text(R.id.lbl_day))
        assertEquals("2026-3-31", text(R.id.lbl_date))
        assertEquals("M1", text(R.id.lbl_machine_name))
        assertEquals("Fin : 10:01", text(R.id.lbl_end))
        assertEquals("Total estimé : 0:03", text(R.id.lbl_total))

        activity.findViewById<Button>(R.id.btn_previous).performClick()
        assertEquals(28, pager.currentItem)

        AppSettings.instance.driverName = "Op A"
        AppSettings.instance.showActivityByOperator = true
        waitFor { pager.adapter?.itemCount == 2 }
    }

    @Test
    fun theDayDialogShowsTheDayTimesAndSavesItsComment() {
        val path = newestDay()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialogFragment = DayActivityChartDialogFragment.getInstance(path)
        dialogFragment.show(activity.supportFragmentManager, null)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = dialogFragment.dialog!!
        assertEquals("8:00", dialog.findViewById<TextView>(R.id.txt_start_time).text.toString())
        assertEquals("10:01", dialog.findViewById<TextView>(R.id.txt_end_time).text.toString())
        assertEquals("0:03", dialog.findViewById<TextView>(R.id.txt_total_time).text.toString())

        dialog.findViewById<EditText>(R.id.txt_comment).setText("Vent fort")
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Vent fort", ChangeForm.getDayComment(app, 2026, 3, 31))
    }
}
