package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

/**
 * The line from the position to the go-to target: blue, dashed.
 */
class GotoSymbol private constructor() : Symbol() {
    companion object {
        val instance = GotoSymbol()
    }

    private val _markerSymbol = SimpleMarkerSymbol(
        0.0, intArrayOf(0, 0, 255, 255), SimpleLineSymbol(intArrayOf(255, 255, 255, 255), "", 1.0),
        8.0, "esriSMSCircle", 0.0, 0.0
    )
    private val _lineSymbol = SimpleLineSymbol(intArrayOf(0, 0, 255, 255), "esriSLSDash", 3.0)

    override fun initialize(context: Context) {
        _markerSymbol.initialize(context)
        _lineSymbol.initialize(context)
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean =
        _markerSymbol.drawPoint(x, y, mapRotation, canvas)

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean = _lineSymbol.drawPolyline(path, canvas)

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean = false

    override fun getMaxDrawOverlay(): Float = maxOf(_markerSymbol.getMaxDrawOverlay(), _lineSymbol.getMaxDrawOverlay())

    override fun getPointLabelOffset(): Int = _markerSymbol.getPointLabelOffset()

    override fun getInvertedSymbol(): Symbol = throw UnsupportedOperationException()
}
