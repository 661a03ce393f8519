/*
 * Supplies a fallback symbol that hands each geometry type to a fixed sub-symbol built in init:
 * points go to a circle marker, polylines to a width-4 line, and polygons to a fill with a width-2
 * outline. A font-based text symbol is also held for text that has no symbology of its own. Call
 * initialize before drawing so that all four sub-symbols receive the Context. One shared instance
 * is exposed through the companion object.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

class DefaultSymbol : Symbol() {
    /**
     * This is a font symbol that is meant to be the standard symbol for text that does not
     * otherwise have associated symbologies
     */
    internal var _textSymbol : TextSymbol

    private var markerSymbol : SimpleMarkerSymbol
    private var lineSymbol : SimpleLineSymbol
    private var polygonSymbol : SimpleFillSymbol

    init {
        _textSymbol = TextSymbol(
            0.0,
            intArrayOf(0, 0, 0, 255),
            intArrayOf(0, 0, 0, 255),
            0.0,
            intArrayOf(0, 0, 0, 255),
            Font("", "Arial", 42.0, "", ""),
            intArrayOf(255, 255, 255, 255),
            2.0,
            "",
            false,
            "",
            0.0,
            0.0,
            false)

        markerSymbol = SimpleMarkerSymbol(
            angle = 0.0,
            color = intArrayOf(122, 122, 122, 255),
            outline = SimpleLineSymbol(intArrayOf(0, 0, 0, 255), "", 2.0),
            size = 10.0,
            style = "esriSMSCircle",
            xoffset = 0.0,
            yoffset = 0.0)

        lineSymbol = SimpleLineSymbol(
            color = intArrayOf(122, 122, 122, 255),
            style = "",
            width = 4.0)

        polygonSymbol = SimpleFillSymbol(
            color = intArrayOf(122, 122, 122, 255),
            outline = SimpleLineSymbol(intArrayOf(0, 0, 0, 255), "", 2.0),
            style = "")
    }

    override fun initialize(context: Context) {
        // The text symbol is included even though no draw method here uses it, so it is ready for
        // whatever reads _textSymbol.
        val symbols = arrayOf<Symbol>(_textSymbol, markerSymbol, lineSymbol, polygonSymbol)
        for(s in symbols) { s.initialize(context) }
    }

    /**
     * Points always use the marker, so the label offset below comes from the same symbol.
     */
    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        return markerSymbol.drawPoint(x, y, mapRotation, canvas)
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return lineSymbol.drawPolyline(path, canvas)
    }

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        return polygonSymbol.drawPolygon(path, canvas, origin)
    }

    override fun getMaxDrawOverlay(): Float {
        // Reports the largest overlay of the four sub-symbols, so drawing space covers whichever
        // one reaches furthest; the array is never empty, so maxOf cannot throw.
        return arrayOf<Symbol>(_textSymbol, markerSymbol, lineSymbol, polygonSymbol)
            .maxOf { symbol -> symbol.getMaxDrawOverlay() }
    }

    override fun getInvertedSymbol(): Symbol {
        // No inverted form exists; any caller asking for one gets UnsupportedOperationException.
        throw UnsupportedOperationException()
    }

    override fun getPointLabelOffset(): Int {
        return markerSymbol.getPointLabelOffset()
    }

    companion object {
        /**
         * Created once and shared, so calling initialize or using it anywhere affects every user
         * of Instance.
         */
        val Instance = DefaultSymbol()
    }
}
