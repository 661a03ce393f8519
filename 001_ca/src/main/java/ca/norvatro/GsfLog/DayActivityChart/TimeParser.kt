package ca.norvatro.gsflog.DayActivityChart

import android.content.Context
import ca.norvatro.gsflibrary.ShakeDatabase
import ca.norvatro.gsflog.Settings.AppSettings
import kotlin.math.roundToLong

/**
 * Reads a day's tracklog database and groups its records into slots of [slotInHours] decimal
 * hours (0.02 h = 72 s). Each slot becomes one mark on the 24-hour chart: its angle is the slot's
 * start (360° = 24 h) and its opacity the level of the slot's average shake among [thresholds] (the
 * highest threshold the average exceeds, as ShakeCounter buckets shakes), so a slot without shake
 * is transparent and does not count as activity. A battery event marks each change between plugged
 * and on battery. Only the current operator's records are read while ShowActivityByOperator is set.
 */
class TimeParser(private val thresholds: Array<Double>, private val slotInHours: Double, private val context: Context) {

    class Results(
        val marks: List<DayActivityChartMark>,
        val batteryEvents: List<DayActivityChartBatteryEvent>,
        /** start of each slot with shake, in decimal hours */
        val activeSlotHours: List<Double>,
        val slotInHours: Double
    )

    fun parse(path: String): Results {
        val operatorFilter = if (AppSettings.instance.showActivityByOperator) AppSettings.instance.driverName else null
        val entries = ShakeDatabase.getEntries(context, path, operatorFilter)
        // whole seconds, so slot boundaries do not depend on rounding of the decimal hours
        val slotInSeconds = (slotInHours * 3600).roundToLong()

        val marks = mutableListOf<DayActivityChartMark>()
        val activeSlotHours = mutableListOf<Double>()
        entries.groupBy { (it.DecimalHour * 3600).roundToLong() / slotInSeconds }.forEach { (slot, slotEntries) ->
            val hour = slot * slotInSeconds / 3600.0
            val shake = slotEntries.sumOf { it.ShakePercent.toDouble() } / slotEntries.size
            val level = thresholds.indexOfLast { shake > it }.coerceAtLeast(0)
            marks.add(DayActivityChartMark(toAngle(hour), level.toFloat() / (thresholds.size - 1)))
            if (level > 0) activeSlotHours.add(hour)
        }

        val batteryEvents = mutableListOf<DayActivityChartBatteryEvent>()
        entries.forEach { entry ->
            if (batteryEvents.lastOrNull()?.isOnBattery != entry.isOnBattery) {
                batteryEvents.add(DayActivityChartBatteryEvent(toAngle(entry.DecimalHour), entry.isOnBattery))
            }
        }
        return Results(marks, batteryEvents, activeSlotHours, slotInHours)
    }

    private fun toAngle(decimalHour: Double) = (decimalHour / 24.0 * 360.0).toFloat()
}
