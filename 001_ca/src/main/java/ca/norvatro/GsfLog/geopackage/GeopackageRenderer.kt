package ca.norvatro.gsflog.geopackage

import android.util.Log
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.geopackage.GeopackageFeatureTable
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.symbology.ClassBreaksRenderer
import ca.norvatro.gsfmap.symbology.Renderer
import ca.norvatro.gsfmap.symbology.UniqueValueRenderer
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.features.DefaultFeatureTiles
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point

/**
 * Geopackage renderer
 */
class GeopackageRenderer(
    private val _geopackageFeatureTables: List<GeopackageFeatureTable>
) {

    /**
     * Draw the features on the map canvas
     * @param boundingBox MapsForge bounding box in WGS84
     * @param zoomLevel Zoom level
     * @param canvas MapsForge canvas
     * @param topLeftPoint MapsForge top left point
     * @param mapRotation Map rotation
     */
    fun draw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point,
        mapRotation: Double
    ) {
        // GeoPackage BoundingBox takes minLon, minLat, maxLon, maxLat in that order, unlike the
        // lat/lon fields MapsForge exposes; swapping them would query the wrong area.
        val nbBoundingBox = mil.nga.geopackage.BoundingBox(
            boundingBox.minLongitude, boundingBox.minLatitude,
            boundingBox.maxLongitude, boundingBox.maxLatitude
        )
        // The index query and the renderers receive Web Mercator bounds, so the WGS84 box is
        // converted once here and shared by every table.
        val boundingBoxWebMercator = Geometry.wgs84ToWebMercator(nbBoundingBox)

        // A null or non-positive minScale/maxScale means no limit. Otherwise the table is skipped
        // when the zoom is below the minScale zoom or above the maxScale zoom. Tables are drawn in
        // list order.
        _geopackageFeatureTables.forEach {
            // Check min rendering scale
            if (
                (it.layerStyle.minScale != null && it.layerStyle.minScale > 0.0) &&
                (zoomLevel < GeopackageManager.getZoomLevel(it.layerStyle.minScale))
            ) return@forEach

            // Check max rendering scale
            if (
                (it.layerStyle.maxScale != null && it.layerStyle.maxScale > 0.0) &&
                (zoomLevel > GeopackageManager.getZoomLevel(it.layerStyle.maxScale))
            ) return@forEach

            // Draw features
            drawTileQueryIndex(it, boundingBoxWebMercator, topLeftPoint, canvas, mapRotation)
        }
    }

    /**
     * Draw a table
     * @param featureTable Feature table
     * @param boundingBox Bounding box in WebMercator
     * @param origin Top left origin point of the map
     * @param canvas Map canvas
     * @param mapRotation Map rotation
     */
    private fun drawTileQueryIndex(
        featureTable: GeopackageFeatureTable,
        boundingBox: mil.nga.geopackage.BoundingBox,
        origin: Point,
        canvas: Canvas,
        mapRotation: Double
    ) {
        // A layer with no renderer draws nothing and is not queried, as in GeopackageLabelLayer.
        val renderer = featureTable.layerStyle.renderer ?: return

        // Only the geometry column and the renderer's attribute field are read, keeping each row
        // small.
        val projection = mutableListOf("GEOM")

        // Only UniqueValueRenderer (field1) and ClassBreaksRenderer (field) get an attribute
        // column; any other renderer receives rows with geometry only.
        if (featureTable.layerStyle.renderer is UniqueValueRenderer) {
            projection.add((featureTable.layerStyle.renderer as UniqueValueRenderer).field1)
        } else if (featureTable.layerStyle.renderer is ClassBreaksRenderer){
            projection.add((featureTable.layerStyle.renderer as ClassBreaksRenderer).field)
        }

        // Locking on the table keeps concurrent draws from querying the same index at once; use
        // closes the results even if drawing throws.
        synchronized(featureTable) {
            featureTable.featureTableIndex.queryFeatures(
                projection.toTypedArray(),
                boundingBox
            ).use { results ->
                // Throws NullPointerException when the query returns null; nothing here catches it.
                drawTile(boundingBox, origin, canvas, results!!, renderer, mapRotation)
            }
        }
    }

    /**
     * Draw a tile.
     * @param boundingBox Bounding box in WebMercator
     * @param origin Top left origin point of the map
     * @param canvas Map canvas
     * @param results Features to draw
     * @param renderer Renderer
     * @param mapRotation Map rotation
     */
    private fun drawTile(
        boundingBox: mil.nga.geopackage.BoundingBox,
        origin: Point,
        canvas: Canvas,
        results: Iterable<FeatureRow>,
        renderer: Renderer,
        mapRotation: Double
    ) {
        // Rows are consumed while the results are still open, so this must run inside the use
        // block.
        for (featureRow in results) {
            drawFeature(
                boundingBox, origin, canvas, featureRow, renderer, mapRotation
            )
        }
    }

    /**
     * Draw a feature on the canvas.
     * @param boundingBox Bounding box in WebMercator
     * @param origin Top left origin point of the map
     * @param canvas Map canvas
     * @param featureRow Feature to draw
     * @param renderer Renderer
     * @param mapRotation Map rotation
     */
    private fun drawFeature(
        boundingBox: mil.nga.geopackage.BoundingBox,
        origin: Point,
        canvas: Canvas,
        featureRow: FeatureRow,
        renderer: Renderer,
        mapRotation: Double
    ) {
        // Invalid rows are skipped before any geometry is read.
        if (!featureRow.isValid) return

        try {
            // Rows without geometry data, or whose data holds no geometry, are skipped silently.
            val geometryData = featureRow.geometry ?: return
            val geometry = geometryData.geometry ?: return

            renderer.drawShape(
                0.0,
                boundingBox,
                origin,
                canvas,
                featureRow,
                geometry,
                mapRotation
            )
        } catch (e: Exception) {
            // Log and skip the feature instead of failing the whole drawing
            Log.e(
                DefaultFeatureTiles::class.java.simpleName,
                "Failed to draw feature in tile. Table: " + featureRow.table.tableName, e
            )
        }
    }

    /**
     * Draw the labels of the layer according to the zoom level
     * @param boundingBox Bounding box in WGS84
     * @param zoomLevel Zoom level
     * @param canvas Map canvas
     * @param topLeftPoint Top left point
     * @param mapRotation Map rotation
     */
    fun drawLabels(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point,
        mapRotation: Double
    ) {
        // Same WGS84 to Web Mercator conversion as draw.
        val nbBoundingBox = mil.nga.geopackage.BoundingBox(
            boundingBox.minLongitude, boundingBox.minLatitude,
            boundingBox.maxLongitude, boundingBox.maxLatitude
        )
        val boundingBoxWebMercator = Geometry.wgs84ToWebMercator(nbBoundingBox)

        // Same scale filtering as draw.
        _geopackageFeatureTables.forEach {
            // Check min rendering scale
            if (
                (it.layerStyle.minScale != null && it.layerStyle.minScale > 0.0) &&
                (zoomLevel < GeopackageManager.getZoomLevel(it.layerStyle.minScale))
            ) return@forEach

            // Check max rendering scale
            if (
                (it.layerStyle.maxScale != null && it.layerStyle.maxScale > 0.0) &&
                (zoomLevel > GeopackageManager.getZoomLevel(it.layerStyle.maxScale))
            ) return@forEach

            // Draw features
            drawTileQueryIndex(it, boundingBoxWebMercator, topLeftPoint, canvas, mapRotation)
        }
    }

}
