package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import androidx.core.graphics.drawable.toBitmap
import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.R
import org.mapsforge.map.android.graphics.AndroidBitmap

/**
 * Marker symbols that draw points as simple symbols. The geometry can be drawn as a square, circle,
 * cross, X, diamond, or triangle.
 *
 * @property angle Represents the numeric value of the angle at which the symbol is rotated.
 * @property color Represents the color of the symbol, in array form. The array contains integers
 *   representing the range for red, green, blue, and alpha.
 * @property outline Displays an outline around the symbol. Only a simple line symbol outline is
 *   drawn.
 * @property size Represents the size of the symbol.
 * @property style Represents the style of the symbol. Available values are:
 *   - "esriSMSCircle" - circle
 *   - "esriSMSCross" - cross
 *   - "esriSMSX" - x
 *   - "esriSMSDiamond" - diamond
 *   - "esriSMSSquare" - square
 *   - "esriSMSTriangle" - triangle
 *
 *   Other values result in an error.
 * @property xoffset Represents the offset on the x-axis.
 * @property yoffset Represents the offset on the y-axis.
 */
@Serializable
@SerialName("esriSMS")
class SimpleMarkerSymbol(
    val angle: Double?,
    val color: IntArray,
    val outline: Symbol?,
    val size: Double,
    val style: String,
    val xoffset: Double?,
    val yoffset: Double?
) : MarkerSymbol() {
    /**
     * Stays 0 until initialize runs.
     */
    private var _maxDrawOverlay = 0f

    /**
     * An unknown style throws IllegalArgumentException.
     */
    override fun initialize(context: Context) {
        // Initialize the vector image
        val vm = when (style) {
            "esriSMSCircle" -> VectorMasterDrawable(context, R.drawable.circle)
            "esriSMSCross" -> VectorMasterDrawable(context, R.drawable.cross)
            "esriSMSDiamond" -> VectorMasterDrawable(context, R.drawable.diamond)
            "esriSMSSquare" -> VectorMasterDrawable(context, R.drawable.square)
            "esriSMSTriangle" -> VectorMasterDrawable(context, R.drawable.triangle)
            "esriSMSX" -> VectorMasterDrawable(context, R.drawable.x)
            else -> throw IllegalArgumentException(style)
        }

        // Set the image color
        val pathModel = vm.getPathModelByName("path")
        // color needs at least four 0–255 entries in RGBA order, or indexing throws.
        pathModel.fillColor = Color.valueOf(
            color[0] / 255f, color[1] / 255f, color[2] / 255f, color[3] / 255f
        ).toArgb()
        pathModel.fillAlpha = color[3] / 255f

        // Outlines that are not SimpleLineSymbol are ignored.
        if (outline != null && outline is SimpleLineSymbol) {
            pathModel.strokeColor = Color.valueOf(
                outline.color[0] / 255f,
                outline.color[1] / 255f,
                outline.color[2] / 255f,
                outline.color[3] / 255f
            ).toArgb()
            pathModel.strokeWidth = outline.width.toFloat() * context.resources.displayMetrics.density
            // Shifts the drawing by half the stroke so the outer half of the stroke is not clipped
            // at the left and top edges.
            vm.setOffsetX(pathModel.strokeWidth / 2)
            vm.setOffsetY(pathModel.strokeWidth / 2)
            // Shrinks the path so its stroke stays inside the bitmap. For example, size 20 and
            // strokeWidth 2 give a scale of 0.9. The coerceAtLeast keeps a zero size from dividing
            // by zero.
            val scale = ((size - pathModel.strokeWidth) /
                size.coerceAtLeast(0.0001)).toFloat()
            vm.setScaleX(scale)
            vm.setScaleY(scale)
        }

        // Half the bitmap side length. For example, size 10 at density 2 gives a 30-pixel bitmap
        // and an overlay of 15.
        _maxDrawOverlay = (size * context.resources.displayMetrics.density * 1.5).toFloat() / 2
        val len = (size * context.resources.displayMetrics.density * 1.5).toInt()
        val bmp = vm.toBitmap(len, len)
        setBitmap(AndroidBitmap(bmp))
    }

    override fun getPointLabelOffset() = _maxDrawOverlay.toInt()

    override fun getMaxDrawOverlay(): Float = _maxDrawOverlay

    /**
     * Only the fill color is inverted; the outline is kept as is.
     */
    override fun getInvertedSymbol() =
        SimpleMarkerSymbol(
            angle,
            getOppositeColor(color.toTypedArray()).toIntArray(),
            outline,
            size,
            style,
            xoffset,
            yoffset
        )
}
