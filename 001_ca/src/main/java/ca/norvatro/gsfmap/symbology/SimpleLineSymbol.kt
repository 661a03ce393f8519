/*
 * Strokes polyline paths with a paint built once in initialize from the RGBA colour, a width given
 * in dp and turned into pixels with the screen density, the cap choice and an optional dash
 * pattern. Before initialize the paint is null, so drawPolyline returns false and
 * getMaxDrawOverlay returns 0. Points and polygons are refused. getInvertedSymbol builds a new
 * symbol without a paint, so it needs its own initialize call.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Cap
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * A line of the given RGBA colour and width (dp). Styles: "esriSLSDash", "esriSLSDot",
 * "esriSLSDashDot", anything else is solid. roundCap false gives flat line ends.
 */
@Serializable
@SerialName("esriSLS")
class SimpleLineSymbol(
    val color: IntArray,
    val style: String = "",
    val width: Double,
    val roundCap: Boolean = true
) : Symbol() {
    @Transient
    private var _paint: Paint? = null
    @Transient
    private var _widthInPixels = 0f

    override fun initialize(context: Context) {
        // Density turns dp into pixels: 3 dp at density 2.0 gives 6 px, and the stroke uses this
        // exact value.
        _widthInPixels = (width * context.resources.displayMetrics.density).toFloat()
        // Dash lengths use at least 1 px, so a sub-pixel width still gives visible dashes: at 0.5
        // px the dash style gets 4 px on and 3 px off.
        val w = _widthInPixels.coerceAtLeast(1f)
        _paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
            setColor(this@SimpleLineSymbol.color.let { Color.argb(it[3], it[0], it[1], it[2]) })
            setStyle(Style.STROKE)
            setStrokeWidth(_widthInPixels)
            setStrokeCap(if (roundCap) Cap.ROUND else Cap.BUTT)
            // Dash lengths grow with the width: at 6 px the dash style is 24 px on and 18 px off,
            // and the dash-dot style is 24, 12, 6, 12.
            when (style) {
                "esriSLSDash" -> setDashPathEffect(floatArrayOf(4 * w, 3 * w))
                "esriSLSDot" -> setDashPathEffect(floatArrayOf(w, 2 * w))
                "esriSLSDashDot" -> setDashPathEffect(floatArrayOf(4 * w, 2 * w, w, 2 * w))
            }
        }
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean = false

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        val paint = _paint ?: return false
        canvas.drawPath(path, paint)
        return true
    }

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean = false

    /**
     * Half the stroke width, because the stroke is centred on the path: 6 px reaches 3 px beyond
     * it.
     */
    override fun getMaxDrawOverlay(): Float = _widthInPixels / 2

    override fun getPointLabelOffset(): Int = 0

    override fun getInvertedSymbol(): Symbol =
        SimpleLineSymbol(getOppositeColor(color.toTypedArray()).toIntArray(), style, width, roundCap)
}
