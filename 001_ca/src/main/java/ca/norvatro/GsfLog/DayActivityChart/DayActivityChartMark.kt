/*
 * Holds a chart mark's angle, opacity, size and color, and toString maps the angle to hours, so 90
 * degrees gives 6.0.
 */
package ca.norvatro.gsflog.DayActivityChart

class DayActivityChartMark(val angle: Float, val opacity: Float, val size: Size = Size.Small, val color: Color = Color.Blue) {
    enum class Color {
        Blue,
        Green,
        Red,
    }
    enum class Size {
        Small, Medium, Large
    }

    override fun toString(): String {
        return "${(angle / 360.0f) * 24.0f} - $opacity"
    }
}
