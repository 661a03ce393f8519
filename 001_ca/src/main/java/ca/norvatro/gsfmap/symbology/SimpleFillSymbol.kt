/*
 * Fills a polygon path with a solid paint built in initialize from the RGBA array, then strokes
 * the optional outline over it. Points and polylines are refused by returning false. Until
 * initialize has run, drawPolygon returns false and draws nothing, not even the outline. The
 * inverted form reuses the same outline object and style.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * A polygon filled with the RGBA colour ("esriSFSNull" leaves it empty), then outlined.
 */
@Serializable
@SerialName("esriSFS")
class SimpleFillSymbol(
    val color: IntArray,
    val outline: SimpleLineSymbol? = null,
    val style: String = ""
) : Symbol() {
    /**
     * The paint is not serialized; it exists only after initialize.
     */
    @Transient
    private var _paint: Paint? = null

    override fun initialize(context: Context) {
        outline?.initialize(context)
        _paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
            // Color.argb takes alpha first, so index 3 moves ahead of red, green and blue: [255,
            // 0, 0, 128] becomes half-transparent red.
            setColor(this@SimpleFillSymbol.color.let { Color.argb(it[3], it[0], it[1], it[2]) })
            setStyle(Style.FILL)
        }
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean = false

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean = false

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        val paint = _paint ?: return false
        if (style != "esriSFSNull") {
            // Aligns any bitmap shader on the paint with the given origin before the fill.
            paint.setBitmapShaderShift(origin)
            canvas.drawPath(path, paint)
        }
        // The outline is drawn in every style, so a polygon with the empty style still shows its
        // border.
        outline?.drawPolyline(path, canvas)
        return true
    }

    override fun getMaxDrawOverlay(): Float = outline?.getMaxDrawOverlay() ?: 0f

    override fun getPointLabelOffset(): Int = 0

    override fun getInvertedSymbol(): Symbol =
        SimpleFillSymbol(getOppositeColor(color.toTypedArray()).toIntArray(), outline, style)
}
