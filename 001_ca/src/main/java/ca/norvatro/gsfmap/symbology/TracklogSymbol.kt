/*
 * Draws tracklog points through a marker symbol and lines through a line symbol, both built from
 * one RGBA colour. In highlight mode both use the getOppositeColor result, the marker size value
 * drops from 5.0 to 3.0, and the line style becomes esriSLSDash instead of an empty string.
 * initialize must run before drawing because it initializes both parts. Polygons are never drawn,
 * and inversion throws.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

class TracklogSymbol(colorRGBA: IntArray, isHighlight: Boolean) : Symbol() {
    private val _markerSymbol = SimpleMarkerSymbol(
        0.0,
        if (isHighlight) getOppositeColor(colorRGBA.toTypedArray()).toIntArray() else colorRGBA, null,
        if (isHighlight) 3.0 else 5.0, "esriSMSCircle",
        0.0,
        0.0
    )
    private val _lineSymbol = SimpleLineSymbol((if (isHighlight) getOppositeColor(colorRGBA.toTypedArray()).toIntArray() else colorRGBA),
        if (isHighlight) "esriSLSDash" else "",
        4.0
    )

    override fun initialize(context: Context) {
        listOf(_markerSymbol, _lineSymbol).forEach { it.initialize(context) }
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        return _markerSymbol.drawPoint(x, y, mapRotation, canvas)
    }

    override fun getPointLabelOffset(): Int {
        return _markerSymbol.getPointLabelOffset()
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return _lineSymbol.drawPolyline(path, canvas)
    }

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        return false
    }

    override fun getMaxDrawOverlay(): Float {
        // Returns the larger of the two parts' overlay values.
        return listOf(_markerSymbol, _lineSymbol).maxOf { it.getMaxDrawOverlay() }
    }

    override fun getInvertedSymbol(): Symbol {
        throw UnsupportedOperationException()
    }
}
