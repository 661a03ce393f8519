/*
 * Holds an angle paired with a flag telling whether the device was on battery.
 */
package ca.norvatro.gsflog.DayActivityChart

class DayActivityChartBatteryEvent(
    val angle: Float,
    val isOnBattery: Boolean
)
