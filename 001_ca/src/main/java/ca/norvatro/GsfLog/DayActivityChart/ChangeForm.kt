package ca.norvatro.gsflog.DayActivityChart

import android.content.Context
import ca.norvatro.gsflibrary.ShakeDatabase
import ca.norvatro.gsflog.Accelerometer.ShakeService

/**
 * The comment saved for a day (DayActivityChartDialogFragment writes it in the Comment table of
 * that day's tracklog database).
 */
object ChangeForm {
    fun getDayComment(context: Context, year: Int, month: Int, day: Int): String? =
        ShakeService.getTracklogFilesDb()
            .filter { path ->
                ShakeService.getInfoFromTracklogFile(path)?.let { it.Year == year && it.Month == month && it.Day == day } == true
            }
            .firstNotNullOfOrNull { ShakeDatabase.getInstance(context, it).getComment() }
}
