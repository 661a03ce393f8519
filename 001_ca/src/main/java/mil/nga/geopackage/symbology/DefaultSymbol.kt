/*
 * Supplies a fallback symbol that draws text, points, lines and polygons by handing each call to
 * one fixed built-in sub-symbol. initialize passes the Context on to all four sub-symbols. The
 * reported overlay is the largest overlay among them.
 */
package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path

/**
 * Default symbol
 *
 */
class DefaultSymbol : Symbol() {

    /**
     * Text uses the Arial family at size 12, with every four-value color array set to 255s.
     */
    private var _textSymbol = TextSymbol(
        0.0,
        intArrayOf(255, 255, 255, 255),
        intArrayOf(255, 255, 255, 255),
        0.0,
        intArrayOf(255, 255, 255, 255),
        Font("", "Arial", 12.0, "", ""),
        intArrayOf(255, 255, 255, 255),
        0.0,
        "",
        false,
        "",
        0.0,
        0.0,
        false
    )

    /**
     * Points are drawn in the esriSMSCircle style at size 10, filled with 122,122,122,255 and
     * outlined by a width-2 line of 255s.
     */
    private var _markerSymbol = SimpleMarkerSymbol(
        0.0,
        intArrayOf(122, 122, 122, 255),
        SimpleLineSymbol(intArrayOf(255, 255, 255, 255), "", 2.0),
        10.0,
        "esriSMSCircle",
        0.0,
        0.0
    )

    /**
     * Lines and polygon fills reuse the same 122,122,122,255 values, so these geometry types share
     * one default color.
     */
    private var _lineSymbol = SimpleLineSymbol(
        intArrayOf(122, 122, 122, 255),
        "",
        2.0
    )

    private var _polygonSymbol = SimpleFillSymbol(
        intArrayOf(122, 122, 122, 255),
        SimpleLineSymbol(intArrayOf(255, 255, 255, 255), "", 2.0),
        ""
    )

    override fun initialize(context: Context) {
        // Each sub-symbol gets the same Context, and the draw methods below forward to the
        // matching sub-symbol and return its Boolean result.
        for (symbol in arrayOf(_textSymbol, _markerSymbol, _lineSymbol, _polygonSymbol)) {
            symbol.initialize(context)
        }
    }

    override fun drawText(text: String, x: Float, y: Float, canvas: Canvas) {
        _textSymbol.drawText(text, x, y, canvas)
    }

    override fun drawPoint(x: Float, y: Float, tileWidth: Int, tileHeight: Int, canvas: Canvas): Boolean {
        return _markerSymbol.drawPoint(x, y, tileWidth, tileHeight, canvas)
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return _lineSymbol.drawPolyline(path, canvas)
    }

    override fun drawPolygon(path: Path, canvas: Canvas): Boolean {
        return _polygonSymbol.drawPolygon(path, canvas)
    }

    override val maxDrawOverlay: Float get() {
        // The array always holds four entries, so reduce never meets an empty list. Overlays of 1,
        // 6, 0 and 1 give 6.
        return arrayOf(_textSymbol, _markerSymbol, _lineSymbol, _polygonSymbol).map { it.maxDrawOverlay }
            .reduce { a, b -> Math.max(a, b) }
    }
}
