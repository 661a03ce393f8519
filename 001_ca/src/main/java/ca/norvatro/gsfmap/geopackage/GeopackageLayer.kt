/*
 * Draws the given feature tables as a map layer by handing every onDraw to one GeopackageRenderer,
 * built from the tables at construction, along with the map view's current heading as rotation.
 */
package ca.norvatro.gsfmap.geopackage

import ca.norvatro.gsflog.geopackage.GeopackageRenderer
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point

class GeopackageLayer(val gsfMapView: GsfMapView, geopackageFeatureTables: List<GeopackageFeatureTable>) : ExceptionHandlingLayer() {

    private val _geopackageRenderer = GeopackageRenderer(geopackageFeatureTables)

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        _geopackageRenderer.draw(boundingBox, zoomLevel, canvas, topLeftPoint, gsfMapView.heading.toDouble())
    }
}
