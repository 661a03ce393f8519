package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import mil.nga.geopackage.features.user.FeatureRow

@Serializable
@SerialName("simple")
class SimpleRenderer(
    val symbol: Symbol?
) : Renderer() {

    /**
     * With no symbol there is no overlay margin (0), initialize does nothing, and every draw
     * returns false.
     */
    override val maxDrawOverlay: Float get() = symbol?.maxDrawOverlay ?: 0f

    override fun initialize(context: Context) {
        symbol?.initialize(context)
    }

    /**
     * The feature row is ignored, so every feature gets the same symbol.
     */
    override fun drawPoint(
        x: Float,
        y: Float,
        tileWidth: Int,
        tileHeight: Int,
        canvas: Canvas,
        featureRow: FeatureRow
    ): Boolean = symbol?.drawPoint(x, y, tileWidth, tileHeight, canvas) ?: false

    override fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean =
        symbol?.drawPolyline(path, canvas) ?: false

    override fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean =
        symbol?.drawPolygon(path, canvas) ?: false
}
