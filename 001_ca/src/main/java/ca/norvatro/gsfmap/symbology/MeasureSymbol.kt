/*
 * Draws a measured path by handing each call to two inner symbols built from the constructor
 * colour: a size 8 circle marker with a thin white outline for the points, and a 3 dp line for the
 * segments. initialize must run first so both inner symbols build their paints; before that their
 * draw calls return false. Polygons are never drawn.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

/**
 * The measured path: red points joined by a red line (GotoSymbol draws the same in its own colour and style).
 */
open class MeasureSymbol protected constructor(color: IntArray = intArrayOf(255, 0, 0, 255), lineStyle: String = "") : Symbol() {
    /**
     * The shared default uses red with the solid line style; GotoSymbol passes its own colour and
     * dash style instead.
     */
    companion object {
        val instance = MeasureSymbol()
    }

    private val _markerSymbol = SimpleMarkerSymbol(
        0.0, color, SimpleLineSymbol(intArrayOf(255, 255, 255, 255), "", 1.0),
        8.0, "esriSMSCircle", 0.0, 0.0
    )
    private val _lineSymbol = SimpleLineSymbol(color, lineStyle, 3.0)

    override fun initialize(context: Context) {
        _markerSymbol.initialize(context)
        _lineSymbol.initialize(context)
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean =
        _markerSymbol.drawPoint(x, y, mapRotation, canvas)

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean = _lineSymbol.drawPolyline(path, canvas)

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean = false

    /**
     * The larger of the two overlays, so one margin covers both the marker and half the line
     * width.
     */
    override fun getMaxDrawOverlay(): Float = maxOf(_markerSymbol.getMaxDrawOverlay(), _lineSymbol.getMaxDrawOverlay())

    override fun getPointLabelOffset(): Int = _markerSymbol.getPointLabelOffset()

    override fun getInvertedSymbol(): Symbol = throw UnsupportedOperationException()
}
