/*
 * Draws outlined text by rendering it twice: first as a thick white stroke, then filled in the
 * view's own text color on top.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class OutlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /**
     * Converted once at construction; for example, a density of 2.0 gives 7 × 2 + 0.5 = 14.5,
     * which truncates to 14 px.
     */
    private val _strokeWidth: Float = dpToPx(context, 7f).toFloat()
    override fun onDraw(canvas: Canvas) {
        val textColor = currentTextColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = _strokeWidth
        setTextColor(Color.WHITE)
        super.onDraw(canvas)
        // Restores the saved color so the fill pass, and later reads of currentTextColor, use the
        // caller's color.
        setTextColor(textColor)
        paint.style = Paint.Style.FILL
        super.onDraw(canvas)
    }

    private fun dpToPx(context: Context, dp: Float) =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
