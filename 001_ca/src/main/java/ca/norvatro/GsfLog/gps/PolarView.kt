package ca.norvatro.gsflog.gps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Sky plot: the horizon is the outer circle, the zenith the centre, north up. Each satellite is a
 * dot at its azimuth and elevation with its label beside it, filled green when used in the fix,
 * grey otherwise.
 */
class PolarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var _satellites: List<SatelliteInfo> = emptyList()
    private val _gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.GRAY; strokeWidth = 2f }
    private val _textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; textSize = 24f }
    private val _satPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    fun setData(satellites: List<SatelliteInfo>) {
        _satellites = satellites.toList()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(cx, cy) - _textPaint.textSize
        if (radius <= 0f) return

        // Horizon, 30° and 60° elevation circles, and the N-S / E-W axes.
        for (elevation in intArrayOf(0, 30, 60)) canvas.drawCircle(cx, cy, radius * (90 - elevation) / 90f, _gridPaint)
        canvas.drawLine(cx - radius, cy, cx + radius, cy, _gridPaint)
        canvas.drawLine(cx, cy - radius, cx, cy + radius, _gridPaint)
        canvas.drawText("N", cx + 4f, cy - radius - 4f, _textPaint)

        val dotRadius = radius / 20f
        for (sat in _satellites) {
            val r = radius * (90 - sat.elevation.coerceIn(0, 90)) / 90f
            val azimuth = Math.toRadians(sat.azimuth.toDouble())
            val x = cx + (r * sin(azimuth)).toFloat()
            val y = cy - (r * cos(azimuth)).toFloat()
            _satPaint.color = if (sat.isUsed) Color.rgb(0, 160, 0) else Color.LTGRAY
            canvas.drawCircle(x, y, dotRadius, _satPaint)
            canvas.drawText(sat.id, x + dotRadius, y - dotRadius, _textPaint)
        }
    }
}
