/*
 * Describes a simple marker symbol deserialized from data tagged esriSMS, carrying its angle,
 * color, optional outline, size, style and offsets; initialize checks the style against six
 * supported shape names.
 */
package mil.nga.geopackage.symbology

import android.content.Context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import mil.nga.geopackage.R

@Serializable
@SerialName("esriSMS")
class SimpleMarkerSymbol(
    val angle: Double,
    val color: IntArray,
    val outline: LineSymbol?,
    val size: Double,
    val style: String,
    val xoffset: Double,
    val yoffset: Double
) : MarkerSymbol() {

    /**
     * Backing value for maxDrawOverlay, starting at 0f.
     */
    private var _maxDrawOverlay: Float = 0f

    override val maxDrawOverlay: Float get() = _maxDrawOverlay

    /**
     * Initialize
     *
     * @param context application context
     */
    override fun initialize(context: Context) {
        // Each known style selects a drawable resource; any other style, such as an empty string,
        // throws IllegalArgumentException whose message is the style itself.
        when (style) {
            "esriSMSCircle" -> R.drawable.circle
            "esriSMSCross" -> R.drawable.cross
            "esriSMSDiamond" -> R.drawable.diamond
            "esriSMSSquare" -> R.drawable.square
            "esriSMSTriangle" -> R.drawable.triangle
            "esriSMSX" -> R.drawable.x
            else -> throw IllegalArgumentException(style)
        }
    }
}
