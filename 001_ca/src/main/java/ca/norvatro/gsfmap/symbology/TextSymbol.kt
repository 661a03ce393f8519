/*
 * Describes a text symbol read from serialized data under the type name esriTS, with font, colour,
 * halo, alignment and offset settings. Only the fill colour and font size become a paint, built in
 * initialize. Every draw method returns false and draws nothing, the overlay is 0, and inversion
 * throws.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

@Serializable
@SerialName("esriTS")
class TextSymbol(
    val angle: Double?,
    val backgroundColor: IntArray?,
    val borderLineColor: IntArray?,
    val borderLineSize: Double?,
    val color: IntArray,
    val font: Font,
    val haloColor: IntArray?,
    val haloSize: Double?,
    val horizontalAlignment: String?,
    val kerning: Boolean?,
    val verticalAlignment: String?,
    val xoffset: Double?,
    val yoffset: Double?,
    val rightToLeft: Boolean?,
) : Symbol() {
    /**
     * Marked transient so serialization skips it; it stays null until initialize runs.
     */
    @kotlinx.serialization.Transient
    private var _paint: Paint? = null

    override fun initialize(context: Context) {
        _paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
            // Each 0–255 RGBA channel is scaled to 0–1: for example, [255, 0, 0, 128] gives 1, 0,
            // 0 and about 0.502. An array with fewer than four entries throws an index exception.
            setColor(Color.valueOf(
                this@TextSymbol.color[0].toFloat() / 255f,
                this@TextSymbol.color[1].toFloat() / 255f,
                this@TextSymbol.color[2].toFloat() / 255f,
                this@TextSymbol.color[3].toFloat() / 255f,
            ).toArgb())

            setTextSize(font.size.toFloat());
        }
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        return false
    }

    override fun getPointLabelOffset(): Int = 0

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        return false
    }

    override fun getMaxDrawOverlay(): Float {
        return 0f
    }

    override fun getInvertedSymbol(): Symbol {
        throw UnsupportedOperationException()
    }
}
