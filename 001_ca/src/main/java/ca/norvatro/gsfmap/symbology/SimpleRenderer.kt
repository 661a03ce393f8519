/*
 * Adapts one optional Symbol to the Renderer interface, so every feature is drawn with that same
 * symbol whether it arrives as a FeatureRow or as an attribute map. Lifecycle calls and drawing
 * calls are forwarded to the symbol with their coordinates, rotation, path, canvas and origin
 * unchanged, and each draw returns the symbol's result.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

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
    override fun getMaxDrawOverlay(): Float = symbol?.getMaxDrawOverlay() ?: 0f

    override fun initialize(context: Context) {
        symbol?.initialize(context)
    }

    override fun destroy() {
        symbol?.destroy()
    }

    /**
     * Both overloads ignore the feature data and return the symbol's own offset, or 0 without a
     * symbol.
     */
    override fun getPointLabelOffset(attributes: Map<String, Any?>): Int = symbol?.getPointLabelOffset() ?: 0

    override fun getPointLabelOffset(featureRow: FeatureRow): Int = symbol?.getPointLabelOffset() ?: 0

    /**
     * The feature row is ignored, so every feature gets the same symbol.
     */
    override fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas,
        featureRow: FeatureRow
    ): Boolean = symbol?.drawPoint(x, y, mapRotation, canvas) ?: false

    /**
     * The attribute map is ignored and may be null.
     */
    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, attributes: Map<String, Any?>?): Boolean =
        symbol?.drawPoint(x, y, mapRotation, canvas) ?: false

    /**
     * A null symbol stays null, so inverting a symbol-less renderer yields another renderer that
     * draws nothing.
     */
    override fun getInvertedRenderer(): Renderer = SimpleRenderer(symbol?.getInvertedSymbol())

    /**
     * Null means no attribute is read to choose a symbol.
     */
    override fun attributeNeeded(): String? = null

    override fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean =
        symbol?.drawPolyline(path, canvas) ?: false

    override fun drawPolyline(path: Path, canvas: Canvas, attributes: Map<String, Any?>?): Boolean =
        symbol?.drawPolyline(path, canvas) ?: false

    /**
     * The feature row is ignored; only the origin is passed on.
     */
    override fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow, origin: Point): Boolean =
        symbol?.drawPolygon(path, canvas, origin) ?: false

    override fun drawPolygon(path: Path, canvas: Canvas, attributes: Map<String, Any?>?, origin: Point): Boolean =
        symbol?.drawPolygon(path, canvas, origin) ?: false
}
