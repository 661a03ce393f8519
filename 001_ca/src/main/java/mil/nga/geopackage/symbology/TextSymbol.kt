package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Text symbol, defining the font and styling of text.
 * Drawing is not performed by this symbol.
 */
@Serializable
@SerialName("esriTS")
class TextSymbol(
    /**
     * This can positively and negatively rotate by the angle (in degrees).
     */
    val angle: Double,
    /**
     * An array of four numbers defining the color of the fill for the text.
     */
    val backgroundColor: IntArray?,
    /**
     * An array of four numbers defining the color of the outline for the text.
     */
    val borderLineColor: IntArray?,
    /**
     * Numeric size of the outline for the text.
     */
    val borderLineSize: Double?,
    /**
     * An array of four numbers defining the color of the text.
     */
    val color: IntArray,
    /**
     * Defines the text font.
     */
    val font: Font,
    /**
     * An array of four numbers defining the color of the halo around the text.
     */
    val haloColor: IntArray,
    /**
     * Numeric size of the halo around the text.
     */
    val haloSize: Double,
    /**
     * String value indicating the horizontal alignment of the text.
     */
    val horizontalAlignment: String,
    /**
     * Boolean property indicating whether kerning is applied to the text.
     */
    val kerning: Boolean,
    /**
     * String value indicating the vertical alignment of the text.
     */
    val verticalAlignment: String,
    /**
     * The offset on the x-axis, in points, for the text symbology.
     */
    val xoffset: Double,
    /**
     * The offset on the y-axis, in points, for the text symbology.
     */
    val yoffset: Double,
    /**
     * Boolean value indicating the text direction.
     */
    val rightToLeft: Boolean
) : Symbol() {

    /**
     * No setup is done, since none of these fields are turned into drawing state.
     */
    override fun initialize(context: Context) {
    }

    override fun drawPoint(x: Float, y: Float, tileWidth: Int, tileHeight: Int, canvas: Canvas): Boolean {
        // Always returns false without touching the canvas; the point is left undrawn.
        return false
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        // Always returns false; the path is not stroked.
        return false
    }

    override fun drawPolygon(path: Path, canvas: Canvas): Boolean {
        // Always returns false; the polygon path is neither filled nor outlined.
        return false
    }

    /**
     * Renders nothing, even though font, colors and offsets are held by this symbol.
     */
    override fun drawText(text: String, x: Float, y: Float, canvas: Canvas) {
    }

    /**
     * Reports zero because this symbol never draws on the canvas, so nothing it draws can extend
     * past the geometry.
     */
    override val maxDrawOverlay: Float get() {
        return 0.0f
    }

}
