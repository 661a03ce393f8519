/*
 * Turns base64 image data into a marker bitmap and records how far it can draw past its anchor
 * point. initialize decodes the image, scales it by the screen density and passes it to setBitmap.
 * Until initialize runs, the overlay and the label offset stay zero.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.mapsforge.map.android.graphics.AndroidBitmap

@Serializable
@SerialName("esriPMS")
class PictureMarkerSymbol(
    val angle: Double,
    val contentType: String,
    val height: Double,
    val imageData: String,
    val width: Double,
    val xoffset: Double,
    val yoffset: Double
) : MarkerSymbol() {

    private var _maxDrawOverlay = 0.0f

    override fun getMaxDrawOverlay() = _maxDrawOverlay

    /**
     * Half the larger scaled side, truncated; for example, a 25 px overlay gives an offset of 12.
     */
    override fun getPointLabelOffset() = (_maxDrawOverlay / 2).toInt()

    /**
     * The same instance is returned, so inverting leaves the picture unchanged.
     */
    override fun getInvertedSymbol(): Symbol = this

    override fun initialize(context: Context) {
        val bytes = Base64.decode(imageData, Base64.DEFAULT)
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Converts the size to pixels; for example, a width of 20 at density 2.0 becomes 40 px.
        val widthPx = width * context.resources.displayMetrics.density
        val heightPx = height * context.resources.displayMetrics.density
        _maxDrawOverlay = widthPx.coerceAtLeast(heightPx).toFloat()
        // toInt truncates fractional pixels, and the false filter flag scales without bilinear
        // filtering.
        bitmap = Bitmap.createScaledBitmap(bitmap, widthPx.toInt(), heightPx.toInt(), false)
        setBitmap(AndroidBitmap(bitmap))
    }
}
