package ca.norvatro.gsflog.DayActivityChart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * The day drawn as a 24-hour dial, midnight at the top and clockwise: a grey ring labelled at 0, 6,
 * 12 and 18 h, each mark as a segment of the ring as wide as one slot (its opacity the slot's
 * shake, its thickness its size), and an inner red arc where the device ran on battery.
 */
class DayActivityChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var _marks: List<DayActivityChartMark> = listOf()
    private var _batteryEvents: List<DayActivityChartBatteryEvent> = listOf()
    private var _slotAngle = 0f

    private val _ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.LTGRAY }
    private val _markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val _batteryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.RED }
    private val _textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; textAlign = Paint.Align.CENTER }

    fun ApplyParsedResults(results: TimeParser.Results, slotInHours: Double) {
        _marks = results.marks
        _batteryEvents = results.batteryEvents
        _slotAngle = (slotInHours / 24.0 * 360.0).toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0f) return
        val ringWidth = size / 10f
        val radius = size / 2f - ringWidth
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val ring = RectF(cx - radius, cy - radius, cx + radius, cy + radius)

        _ringPaint.strokeWidth = ringWidth
        canvas.drawOval(ring, _ringPaint)

        // canvas angles start at 3 o'clock, so -90 puts midnight at the top
        _marks.forEach { mark ->
            _markPaint.color = when (mark.color) {
                DayActivityChartMark.Color.Blue -> Color.BLUE
                DayActivityChartMark.Color.Green -> Color.GREEN
                DayActivityChartMark.Color.Red -> Color.RED
            }
            _markPaint.alpha = (mark.opacity.coerceIn(0f, 1f) * 255).toInt()
            _markPaint.strokeWidth = ringWidth * when (mark.size) {
                DayActivityChartMark.Size.Small -> 1f
                DayActivityChartMark.Size.Medium -> 1.5f
                DayActivityChartMark.Size.Large -> 2f
            }
            canvas.drawArc(ring, mark.angle - 90f, _slotAngle, false, _markPaint)
        }

        // each battery event holds until the next one
        val inner = RectF(ring).apply { inset(ringWidth, ringWidth) }
        _batteryPaint.strokeWidth = ringWidth / 3f
        _batteryEvents.forEachIndexed { index, event ->
            if (event.isOnBattery) {
                val end = _batteryEvents.getOrNull(index + 1)?.angle ?: (_marks.maxOfOrNull { it.angle + _slotAngle } ?: event.angle)
                canvas.drawArc(inner, event.angle - 90f, (end - event.angle).coerceAtLeast(0f), false, _batteryPaint)
            }
        }

        _textPaint.textSize = ringWidth
        listOf(0, 6, 12, 18).forEach { hour ->
            val angle = Math.toRadians(hour * 15.0 - 90.0)
            val r = radius - ringWidth * 2.5f
            canvas.drawText(hour.toString(), cx + (r * Math.cos(angle)).toFloat(), cy + (r * Math.sin(angle)).toFloat() + ringWidth / 3f, _textPaint)
        }
    }
}
