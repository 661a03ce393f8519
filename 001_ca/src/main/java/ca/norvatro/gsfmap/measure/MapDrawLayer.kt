/*
 * Draws the measured points as markers and joins them with a line on a mapsforge layer, after
 * projecting from WGS84 to Web Mercator. The line can be extended to the map centre.
 */
package ca.norvatro.gsfmap.measure

import android.content.Context

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.MapDraw
import ca.norvatro.gsfmap.symbology.MeasureSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer

import mil.nga.sf.LineString

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point

class MapDrawLayer(context: Context, val mapDraw: MapDraw, val showSegmentToMapCenter: Boolean) : ExceptionHandlingLayer()
{
    // Renderer for the measured points and the line joining them.
    private val _simpleRenderer: SimpleRenderer = SimpleRenderer(MeasureSymbol.instance)

    init
    {
        _simpleRenderer.initialize(context);
    }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point)
    {
        if (mapDraw.points.none()) {
            return
        }
        // The viewport is rebuilt in longitude/latitude order and projected, so that it shares Web
        // Mercator coordinates with the points.
        val bbox = mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude)
        val boundingBox = Geometry.wgs84ToWebMercator(bbox)
        // The list is mutable so the map centre can be added to it later.
        val polyPoints = mapDraw.points.map { w -> Geometry.wgs84ToWebMercator(w) }.toMutableList()
        for (point in polyPoints) {
            _simpleRenderer.drawShape(0.0, boundingBox, topLeftPoint, canvas, mapOf(), point, 0.0)
        }
        if (showSegmentToMapCenter) {
            // The centre is added after the markers are drawn, so it gets no marker and only adds
            // the last line segment.
            mapDraw.centerPoint?.let { c ->
                polyPoints.add(Geometry.wgs84ToWebMercator(c))
            }
        }
        val line = LineString(polyPoints)
        _simpleRenderer.drawShape(0.0, boundingBox, topLeftPoint, canvas, mapOf(), line, 0.0)
    }

    /**
     * Call this after mapDraw changes so the layer is redrawn.
     */
    fun refresh() {
        requestRedraw()
    }

    override fun onDestroy() {
        super.onDestroy()
        _simpleRenderer.destroy();
    }
}
