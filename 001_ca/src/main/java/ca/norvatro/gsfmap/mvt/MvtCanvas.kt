package ca.norvatro.gsfmap.mvt

import ca.norvatro.gsfmap.symbology.Renderer
import org.mapsforge.core.graphics.Canvas

/**
 * The point call MvtRenderer makes that the symbology Renderer does not declare: pixel x, y as
 * floats, the map unrotated.
 */
fun Renderer.drawPoint(x: Float, y: Float, canvas: Canvas, attributes: Map<String, Any>?): Boolean =
    drawPoint(x.toInt(), y.toInt(), 0.0, canvas, attributes)
