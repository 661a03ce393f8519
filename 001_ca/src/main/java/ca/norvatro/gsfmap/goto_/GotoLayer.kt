/*
 * Map layer that draws a straight line from the device's current location to the active Goto
 * target on each redraw. It projects both ends and the visible bounding box to Web Mercator, then
 * hands them to a SimpleRenderer built with the Goto symbol.
 */
package ca.norvatro.gsfmap.goto_

import android.content.Context
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.symbology.GotoSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import mil.nga.sf.LineString
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point

class GotoLayer(
    context: Context
) : ExceptionHandlingLayer() {
    private val _simpleRenderer = SimpleRenderer(GotoSymbol.instance)

    init {
        _simpleRenderer.initialize(context)
    }

    /**
     * The mapsforge box is rebuilt as a GeoPackage box in min-longitude, min-latitude,
     * max-longitude, max-latitude order and projected, so it is in the same projection as the
     * line.
     */
    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        val webMercatorBoundingBox = Geometry.wgs84ToWebMercator(
            mil.nga.geopackage.BoundingBox(
                boundingBox.minLongitude,
                boundingBox.minLatitude,
                boundingBox.maxLongitude,
                boundingBox.maxLatitude
            )
        )

        // Nothing is drawn while goto is inactive or no location is known yet.
        val destinationPoint = Goto.target ?: return
        val currentLocation = LocationManager.currentLocation ?: return

        val line = LineString(
            listOf(
                Geometry.wgs84ToWebMercator(mil.nga.sf.Point(currentLocation.longitude, currentLocation.latitude)),
                Geometry.wgs84ToWebMercator(destinationPoint)
            )
        )

        _simpleRenderer.drawShape(
            0.0,
            webMercatorBoundingBox,
            topLeftPoint,
            canvas,
            mapOf(),
            line,
            0.0
        )
    }

    /**
     * The renderer set up in init is released after the base layer cleanup.
     */
    override fun onDestroy() {
        super.onDestroy()
        _simpleRenderer.destroy()
    }
}
