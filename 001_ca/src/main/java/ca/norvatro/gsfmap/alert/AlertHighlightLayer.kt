/*
 * Draws blinking highlights of alert features on the map. At construction it takes each alert
 * layer whose style has a renderer, builds an inverted copy of that renderer, and starts a timer
 * that flips isVisible every 750 ms, starting at once. Each draw turns the view bounds into Web
 * Mercator. It then renders AlertManager's current alert features, plus every feature in view from
 * the current inclusion alert layers, through those inverted renderers. Nothing is drawn while
 * there is no current location, and onDestroy releases the renderers and stops the timer.
 */
package ca.norvatro.gsfmap.alert

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.Timer
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtDataSource
import ca.norvatro.gsfmap.mvt.MvtFeature
import ca.norvatro.gsfmap.symbology.Renderer
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import java.util.concurrent.TimeUnit

class AlertHighlightLayer(gsfMapView: GsfMapView, val mvtDataSource: MvtDataSource) :
    ExceptionHandlingLayer() {
    /**
     * Keys are upper-cased layer names, so every lookup must upper-case too. Alert layers whose
     * style has no renderer are absent, and their features are silently skipped when drawing.
     */
    private val _renderers = mutableMapOf<String, Renderer>()
    private val _timer = Timer()

    init {
        for (alert in mvtDataSource.getAlerts()) {
            val renderer =
                mvtDataSource.getLayerStyles()[alert.layerName.uppercase()]?.renderer  // Get layer's renderer
                    ?: continue

            _renderers[alert.layerName.uppercase()] = renderer.getInvertedRenderer()
                .also { it.initialize(gsfMapView.context.applicationContext) }
        }

        // Blink the highlight
        _timer.repeat(0, 750, TimeUnit.MILLISECONDS) {
            isVisible = !isVisible
        }
    }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        if (LocationManager.currentLocation == null)
            return

        // Rebuilds the mapsforge bounds as a GeoPackage box in min-longitude, min-latitude,
        // max-longitude, max-latitude order, which both the projection helper and the feature
        // query take.
        val mapBound = mil.nga.geopackage.BoundingBox(
            boundingBox.minLongitude,
            boundingBox.minLatitude,
            boundingBox.maxLongitude,
            boundingBox.maxLatitude,
        )
        val webMercatorBound = Geometry.wgs84ToWebMercator(mapBound)

        // Draw the features of current alerts
        for (item in AlertManager.currentAlertFeatures) {
            val renderer = _renderers[item.layerName.uppercase()] ?: continue

            renderer.drawShape(
                0.0,
                webMercatorBound,
                topLeftPoint,
                canvas,
                item.attributes ?: mapOf(),
                Geometry.wgs84ToWebMercator(item.geometry),
                0.0
            )
        }

        // Draw features of inclusion alert layers within map view
        for (alertLayer in AlertManager.currentInclusionAlertLayers) {
            // Queries the data source once per inclusion layer on every draw, limited to the
            // visible bounds and the current zoom level.
            val items =
                mvtDataSource.getFeatures(mapBound, zoomLevel, listOf(alertLayer)).filterIsInstance<MvtFeature>()

            if (items.isEmpty())
                continue

            // Null when the layer had no renderer, in which case the safe calls below draw nothing
            // for these features.
            val renderer = _renderers[alertLayer.uppercase()]

            for (item in items)
                renderer?.drawShape(
                    0.0,
                    webMercatorBound,
                    topLeftPoint,
                    canvas,
                    item.attributes ?: mapOf(),
                    Geometry.wgs84ToWebMercator(item.geometry),
                    0.0
                )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        for (renderer in _renderers.values)
            renderer.destroy()

        _timer.cancel()
    }
}
