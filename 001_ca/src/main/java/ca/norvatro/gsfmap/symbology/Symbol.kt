package ca.norvatro.gsfmap.symbology

import android.content.Context
import kotlinx.serialization.Serializable
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

/**
 * How a feature is drawn on a mapsforge canvas. The serializable subclasses are read from ArcGIS
 * REST JSON by their "type" (see jsonParserConfig).
 */
@Serializable
abstract class Symbol {
    abstract fun initialize(context: Context)
    open fun destroy() {}
    abstract fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean
    abstract fun drawPolyline(path: Path, canvas: Canvas): Boolean
    abstract fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean

    /** Pixels a drawing can reach beyond its geometry. */
    abstract fun getMaxDrawOverlay(): Float
    abstract fun getPointLabelOffset(): Int
    abstract fun getInvertedSymbol(): Symbol

    companion object {
        /**
         * RGB inverted, alpha kept: [255, 0, 10, 128] gives [0, 255, 245, 128].
         */
        fun getOppositeColor(color: Array<Int>): Array<Int> =
            arrayOf(255 - color[0], 255 - color[1], 255 - color[2], color[3])
    }
}
