package ca.norvatro.gsfmap.capture

import android.content.Context
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.symbology.MeasureSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import mil.nga.sf.LineString
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point

/**
 * Draws the points being captured (Capture.capturedPoints) as a line.
 */
class CaptureLayer(context: Context) : ExceptionHandlingLayer() {
    private val _renderer = SimpleRenderer(MeasureSymbol.instance).apply { initialize(context) }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        val points = synchronized(Capture.capturedPoints) { Capture.capturedPoints.toList() }
        if (points.size < 2) return
        val webMercatorBoundingBox = Geometry.wgs84ToWebMercator(
            mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude)
        )
        val line = LineString(points.map { Geometry.wgs84ToWebMercator(it) })
        _renderer.drawShape(0.0, webMercatorBoundingBox, topLeftPoint, canvas, mapOf(), line, 0.0)
    }

    override fun onDestroy() {
        super.onDestroy()
        _renderer.destroy()
    }
}
