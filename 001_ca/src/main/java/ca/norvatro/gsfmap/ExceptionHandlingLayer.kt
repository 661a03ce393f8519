/*
 * Base layer that forwards each mapsforge draw call to the subclass's onDraw. It logs any
 * Exception thrown there instead of letting it leave draw, so one failing subclass draw is
 * reported and skipped.
 */
package ca.norvatro.gsfmap

import android.util.Log

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.map.layer.Layer

abstract class ExceptionHandlingLayer
    : Layer() {

    /********************************************************************************/
    /**  Draw                                                                      **/
    /********************************************************************************/

    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        // Only Exception is caught, so Errors still propagate. Whatever onDraw painted before it
        // threw stays on the canvas.
        try {
            onDraw( boundingBox, zoomLevel, canvas, topLeftPoint )

        } catch (e: Exception) {
            Log.e("GSFMAP", "draw", e)
        }
    }

    // Receives exactly the arguments that mapsforge passed to draw.
    protected abstract fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point)
}
