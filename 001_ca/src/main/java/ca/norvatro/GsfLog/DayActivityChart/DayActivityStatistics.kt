package ca.norvatro.gsflog.DayActivityChart

import android.content.Context

/**
 * A day's activity from the parsed chart slots: start of the first slot with shake, end of the
 * last one, and the estimated total (the slots with shake times the slot length), all in decimal
 * hours; null when the day has no activity.
 */
class DayActivityStatistics(results: TimeParser.Results) {
    companion object {
        fun computeStatistics(context: Context, path: String) = DayActivityStatistics(
            TimeParser(DayActivityChartLayoutView.SHAKE_THRESHOLDS, 0.02, context).parse(path)
        )
    }

    val startTimeAsDecimalHour: Double? = results.activeSlotHours.minOrNull()
    val endTimeAsDecimalHour: Double? = results.activeSlotHours.maxOrNull()?.let { it + results.slotInHours }
    val totalTimeAsDecimalHour: Double? =
        if (results.activeSlotHours.isEmpty()) null else results.activeSlotHours.size * results.slotInHours
}
