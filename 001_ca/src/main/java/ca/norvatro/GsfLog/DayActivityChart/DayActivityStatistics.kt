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

    private val _activeHours = results.marks.filter { it.opacity > 0f }.map { it.angle / 360.0 * 24.0 }

    val startTimeAsDecimalHour: Double? = _activeHours.minOrNull()
    val endTimeAsDecimalHour: Double? = _activeHours.maxOrNull()?.let { it + results.slotInHours }
    val totalTimeAsDecimalHour: Double? = if (_activeHours.isEmpty()) null else _activeHours.size * results.slotInHours
}
