/*
 * Draws every geometry type in one RGBA color by building a marker, line, fill and text sub-symbol
 * in init and handing each draw call to the matching one. The color array is turned into an
 * IntArray for each sub-symbol that uses it. initialize passes the context to all four
 * sub-symbols. The overlay size and the label offset also come from the sub-symbols.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

class ColorSymbol (val color: Array<Int>) : Symbol() {

    private var _textSymbol: TextSymbol
    private var _markerSymbol: SimpleMarkerSymbol
    private var _lineSymbol: SimpleLineSymbol
    private var _polygonSymbol: SimpleFillSymbol

    init {
        _textSymbol = TextSymbol(
                0.0,
                arrayOf(0, 0, 0, 255).toIntArray(),
                arrayOf(0, 0, 0, 255).toIntArray(),
                0.0,
                arrayOf(0, 0, 0, 255).toIntArray(),
                Font("", "Arial", 32.0, "", ""),
                arrayOf(255, 255, 255, 255).toIntArray(),
                2.0,
                "", false, "",
                0.0, 0.0, false
        )
        // Points become a diamond marker filled with the color and outlined by a black line
        // symbol.
        _markerSymbol = SimpleMarkerSymbol(
                0.0,
                color.toIntArray(),
                SimpleLineSymbol(arrayOf(0, 0, 0, 255).toIntArray(), "", 2.0),
                20.0,
                "esriSMSDiamond",
                0.0,0.0
        )
        _lineSymbol = SimpleLineSymbol(
                color.toIntArray(),
                "",
                4.0
        )
        _polygonSymbol = SimpleFillSymbol(
                color.toIntArray(),
                SimpleLineSymbol(arrayOf(0, 0, 0, 255).toIntArray(), "", 2.0),
                "")
    }

    override fun initialize (context: Context) {
        arrayOf(_textSymbol, _markerSymbol, _lineSymbol, _polygonSymbol).forEach {
            it.initialize(context)
        }
    }

    override fun drawPoint (x: Int, y: Int, mapRotation: Double, canvas: Canvas) : Boolean {
        return _markerSymbol.drawPoint(x, y, mapRotation, canvas)
    }

    override fun drawPolyline (path: Path, canvas: Canvas) : Boolean {
        return _lineSymbol.drawPolyline(path, canvas)
    }

    override fun drawPolygon (path: Path, canvas: Canvas, origin: Point) : Boolean {
        return _polygonSymbol.drawPolygon(path, canvas, origin)
    }

    override fun getMaxDrawOverlay () : Float {
        // The array always holds four entries, so maxOf never meets an empty set.
        return arrayOf(_textSymbol, _markerSymbol, _lineSymbol, _polygonSymbol).maxOf {
            it.getMaxDrawOverlay()
        }
    }

    override fun getInvertedSymbol (): Symbol {
        // Builds a new ColorSymbol from the opposite color, and with it new sub-symbols, so the
        // returned symbol needs its own initialize call before drawing.
        return ColorSymbol(Symbol.getOppositeColor(color))
    }

    override fun getPointLabelOffset (): Int {
        return _markerSymbol.getPointLabelOffset()
    }
}
