/*
 * Map layer that reads a fixed list of points from a GSF log database once, at construction, and
 * draws each one as a circular marker on every redraw through a SimpleRenderer. The renderer is
 * initialized with the context before first use and released in onDestroy.
 */
package ca.norvatro.gsfmap.goto_

import android.content.Context
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.gsflog.GsfLogDbManager
import ca.norvatro.gsfmap.symbology.SimpleLineSymbol
import ca.norvatro.gsfmap.symbology.SimpleMarkerSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import mil.nga.sf.Point
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox

class GsfLogDbLayer(
    context: Context,
    gsflogDbFilePath: String
) : ExceptionHandlingLayer() {
    private val _renderer: SimpleRenderer
    private val _points: List<Point>

    init {
        _renderer = SimpleRenderer(
            SimpleMarkerSymbol(
                0.0,
                intArrayOf(122, 122, 122, 255),
                SimpleLineSymbol(
                    intArrayOf(0, 0, 0, 255),
                    "",
                    1.0
                ),
                8.0,
                "esriSMSCircle",
                0.0,
                0.0
            )
        )
        _renderer.initialize(context)

        // Loaded synchronously in the constructor, so later changes to the database file do not
        // reach this layer.
        _points = GsfLogDbManager.getPoints(gsflogDbFilePath)
    }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: org.mapsforge.core.model.Point) {
        val webMercatorBoundingBox = Geometry.wgs84ToWebMercator(
            mil.nga.geopackage.BoundingBox(
                boundingBox.minLongitude,
                boundingBox.minLatitude,
                boundingBox.maxLongitude,
                boundingBox.maxLatitude
            )
        )

        // Every loaded point goes to the renderer on each draw; this layer does no filtering
        // against the visible box.
        _points.forEach {
            _renderer.drawShape(
                0.0,
                webMercatorBoundingBox,
                topLeftPoint,
                canvas,
                mapOf(),
                it,
                0.0
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _renderer.destroy()
    }
}
