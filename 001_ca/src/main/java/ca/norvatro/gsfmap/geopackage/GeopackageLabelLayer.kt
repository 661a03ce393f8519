/*
 * Draws text labels for GeoPackage feature tables onto a mapsforge canvas. At construction, each
 * table's labeling that uses a TextSymbol is copied into an override whose text and halo colours
 * come from the current theme, and only labelings with an override get drawn. Each onDraw skips
 * tables outside their scale range and converts the visible WGS84 box to web mercator. It then
 * widens that box by the pixel overlaps and queries the table's feature index. Each row's label is
 * placed at its geometry centroid, shifted by the renderer's offset and drawn with the map heading
 * as rotation.
 */
package ca.norvatro.gsfmap.geopackage

import android.graphics.Color
import android.util.Log

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.R
import ca.norvatro.gsflog.Theme
import ca.norvatro.gsfmap.symbology.ClassBreaksRenderer
import ca.norvatro.gsfmap.symbology.Labeling
import ca.norvatro.gsfmap.symbology.Renderer
import ca.norvatro.gsfmap.symbology.TextSymbol
import ca.norvatro.gsfmap.symbology.UniqueValueRenderer

import kotlin.math.max
import kotlin.math.min

import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.geopackage.tiles.features.DefaultFeatureTiles
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionConstants
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox as MapsforgeBoundingBox
import org.mapsforge.core.model.Point

class GeopackageLabelLayer(
    val gsfMapView: GsfMapView,
    val geopackageFeatureTables: List<GeopackageFeatureTable>
) : ExceptionHandlingLayer() {

    /**
     * Source projection of the mapsforge bounding box handed to onDraw, reused for every draw.
     */
    private val _wgs84Projection =
        ProjectionFactory.getProjection(ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM.toLong())
    /**
     * Keyed by the table's own Labeling and looked up again in drawLabel through
     * renderer.labeling; a labeling missing here, because it had no TextSymbol, produces no
     * labels.
     */
    private val _labelingOverrides = mutableMapOf<Labeling, Labeling>()

    /**
     * Pixel margins added beyond the canvas edges in expandBoundingBox; while both are 0, the
     * expanded box matches the visible box before clamping.
     */
    private var heightOverlap: Float = 0f
    private var widthOverlap: Float = 0f

    /**
     * Keeps the RGB channels and forces alpha to 255, so theme transparency is dropped; for
     * example, 0x80FF0000 becomes [255, 0, 0, 255].
     */
    private fun intColorToIntArray(color: Int): IntArray {
        return intArrayOf(
            Color.red(color),
            Color.green(color),
            Color.blue(color),
            255,
        )
    }

    init {
        geopackageFeatureTables.forEach {
            // Tables with no renderer, no labeling, or a non-text label symbol get no override.
            val labeling = it.layerStyle.renderer?.labeling ?: return@forEach
            val baseTextSymbol = labeling.symbol as? TextSymbol ?: return@forEach

            // Copy of the base symbol, with text and halo colors taken from the current theme.
            val captureTextSymbol = TextSymbol(
                angle = baseTextSymbol.angle,
                backgroundColor = baseTextSymbol.backgroundColor,
                borderLineColor = baseTextSymbol.borderLineColor,
                borderLineSize = baseTextSymbol.borderLineSize,
                color = intColorToIntArray(
                    Theme.getColorFromAttr(
                        gsfMapView.context,
                        R.attr.colorOnSurface
                    )
                ),
                font = baseTextSymbol.font,
                haloColor = intColorToIntArray(
                    Theme.getColorFromAttr(
                        gsfMapView.context,
                        R.attr.colorSurface
                    )
                ),
                haloSize = 2.0,
                horizontalAlignment = baseTextSymbol.horizontalAlignment,
                kerning = baseTextSymbol.kerning,
                verticalAlignment = baseTextSymbol.verticalAlignment,
                xoffset = baseTextSymbol.xoffset,
                yoffset = baseTextSymbol.yoffset,
                rightToLeft = baseTextSymbol.rightToLeft,
            )
            // The label expression and scale limits are kept from the original; only the symbol is
            // replaced.
            val captureLabeling =
                Labeling(
                    labeling.labelExpression,
                    labeling.maxScale,
                    labeling.minScale,
                    captureTextSymbol
                )
            // Each override is initialized once, here, rather than on every draw.
            captureLabeling.initialize(gsfMapView.context)
            _labelingOverrides[labeling] = captureLabeling
        }
    }

    override fun onDraw(
        boundingBox: MapsforgeBoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point
    ) {
        geopackageFeatureTables.forEach {
            // A minScale or maxScale that is null or not positive imposes no limit. Otherwise the
            // table is drawn only between the zoom levels GeopackageManager derives from them,
            // inclusive at both ends.
            if (it.layerStyle.minScale != null &&
                it.layerStyle.minScale > 0.0 &&
                zoomLevel < GeopackageManager.getZoomLevel(it.layerStyle.minScale)
            ) {
                return@forEach
            }

            if (it.layerStyle.maxScale != null &&
                it.layerStyle.maxScale > 0.0 &&
                zoomLevel > GeopackageManager.getZoomLevel(it.layerStyle.maxScale)
            ) {
                return@forEach
            }

            // The mapsforge box is in WGS84 degrees; it is moved into web mercator, the space the
            // pixel conversions in expandBoundingBox and drawLabel are given.
            val wgs84ToWebMercatorTransform = getProjectionToWebMercatorTransform(_wgs84Projection)
            val projectedBoundingBox = BoundingBox(
                boundingBox.minLongitude,
                boundingBox.minLatitude,
                boundingBox.maxLongitude,
                boundingBox.maxLatitude
            )
                .transform(wgs84ToWebMercatorTransform)

            // The unexpanded box drives the index query and pixel placement; the expanded one only
            // filters rows in drawLabel.
            val expandedBoundingBox = expandBoundingBox(projectedBoundingBox, canvas)

            //Draws the labels using the feature index
            drawTileQueryIndex(
                projectedBoundingBox,
                expandedBoundingBox,
                canvas,
                it,
                gsfMapView.heading.toDouble(),
            )
        }
    }

    /**
     * Get the transformation of the feature projection to the web mercator projection
     *
     * @param projection feature projection
     * @return transformation
     */
    private fun getProjectionToWebMercatorTransform(projection: Projection): GeometryTransform {
        return GeometryTransform.create(
            projection,
            ProjectionConstants.EPSG_WEB_MERCATOR.toLong()
        )
    }

    /**
     * Expand the bounding box to also cover previous and next tiles if features
     * are potentially drawn partially
     *
     * @param webMercatorBoundingBox tile bounding box in web mercator
     * @param canvas canvas
     * @return expanded bounding box
     */
    private fun expandBoundingBox(
        webMercatorBoundingBox: BoundingBox,
        canvas: Canvas
    ): BoundingBox {

        // Passes the same box as both the drawn area and the tile, so pixel 0 and the canvas width
        // land on that box's own west and east edges.
        return expandBoundingBox(webMercatorBoundingBox, webMercatorBoundingBox, canvas)
    }

    /**
     * Expand the bounding box to also cover previous and next tiles if features
     * are potentially drawn partially
     *
     * @param webMercatorBoundingBox tile bounding box in web mercator
     * @param tileWebMercatorBoundingBox tile bounding box in web mercator
     * @param canvas canvas
     * @return expanded bounding box
     */
    private fun expandBoundingBox(
        webMercatorBoundingBox: BoundingBox,
        tileWebMercatorBoundingBox: BoundingBox,
        canvas: Canvas
    ): BoundingBox {

        // Pixel positions outside the canvas reach past the box. Pixel 0 is the top edge, so it
        // yields maxLatitude, and the canvas height yields minLatitude.
        val minLongitude = TileBoundingBoxUtils.getLongitudeFromPixel(
            canvas.width.toLong(), webMercatorBoundingBox, tileWebMercatorBoundingBox,
            (0 - widthOverlap)
        )
        val maxLongitude = TileBoundingBoxUtils.getLongitudeFromPixel(
            canvas.width.toLong(), webMercatorBoundingBox, tileWebMercatorBoundingBox,
            (canvas.width + widthOverlap)
        )
        val maxLatitude = TileBoundingBoxUtils.getLatitudeFromPixel(
            canvas.height.toLong(), webMercatorBoundingBox, tileWebMercatorBoundingBox,
            (0 - heightOverlap)
        )
        val minLatitude = TileBoundingBoxUtils.getLatitudeFromPixel(
            canvas.height.toLong(), webMercatorBoundingBox, tileWebMercatorBoundingBox,
            (canvas.height + heightOverlap)
        )

        // Taking min and max against the original keeps the result from ever being smaller than
        // the input box.
        val expandedBoundingBox = BoundingBox(
            min(
                minLongitude,
                webMercatorBoundingBox.minLongitude
            ),
            min(
                minLatitude,
                webMercatorBoundingBox.minLatitude
            ),
            max(
                maxLongitude,
                webMercatorBoundingBox.maxLongitude
            ),
            max(
                maxLatitude,
                webMercatorBoundingBox.maxLatitude
            )
        )

        // Clamps the widened box to the valid web mercator extent.
        return TileBoundingBoxUtils.boundWebMercatorBoundingBox(expandedBoundingBox)
    }

    /**
     * Draws the labels in the given bounding box using the feature index
     *
     * @param webMercatorBoundingBox bounding box
     * @param expandedBoundingBox expanded bounding box
     * @param canvas canvas
     * @param geopackageFeatureTable table
     * @param mapRotation map rotation
     */
    private fun drawTileQueryIndex(
        webMercatorBoundingBox: BoundingBox,
        expandedBoundingBox: BoundingBox,
        canvas: Canvas,
        geopackageFeatureTable: GeopackageFeatureTable,
        mapRotation: Double
    ) {
        // Tables without a renderer have nothing to label.
        geopackageFeatureTable.layerStyle.renderer ?: return
        // Fetches the geometry, the label field when one is set, and the renderer's classification
        // field, so those values are present on the returned rows.
        val colNames =
            listOf("GEOM", geopackageFeatureTable.layerStyle.renderer.labeling?.field)
                .filterNotNull()
                .toMutableList()

        if (geopackageFeatureTable.layerStyle.renderer is UniqueValueRenderer) {
            colNames.add(geopackageFeatureTable.layerStyle.renderer.field1)
        } else if (geopackageFeatureTable.layerStyle.renderer is ClassBreaksRenderer) {
            colNames.add(geopackageFeatureTable.layerStyle.renderer.field)
        }

        // The index is queried with the unexpanded box; use closes the result set once every row
        // is drawn or an exception escapes.
        geopackageFeatureTable.featureTableIndex.queryFeatures(
            colNames.toTypedArray(),
            webMercatorBoundingBox
        ).use { results ->
            drawLabels(
                webMercatorBoundingBox,
                expandedBoundingBox,
                canvas,
                results,
                geopackageFeatureTable.layerStyle.renderer,
                mapRotation
            )
        }
    }

    /**
     * Draw the labels
     *
     * @param webMercatorBoundingBox bounding box
     * @param expandedBoundingBox expanded bounding box
     * @param canvas canvas
     * @param results results
     * @param renderer feature renderer
     * @param mapRotation map rotation
     */
    private fun drawLabels(
        webMercatorBoundingBox: BoundingBox,
        expandedBoundingBox: BoundingBox,
        canvas: Canvas,
        results: Iterable<FeatureRow>,
        renderer: Renderer,
        mapRotation: Double
    ) {
        // Each row is handled on its own, since drawLabel catches its own failures.
        for (featureRow in results) {

            drawLabel(
                webMercatorBoundingBox,
                expandedBoundingBox,
                canvas,
                featureRow,
                renderer,
                mapRotation
            )
        }
    }

    /**
     * Draw the label
     *
     * @param webMercatorBoundingBox bounding box
     * @param expandedBoundingBox expanded bounding box
     * @param canvas canvas
     * @param featureRow feature row
     * @param renderer feature renderer
     * @param mapRotation map rotation
     */
    private fun drawLabel(
        webMercatorBoundingBox: BoundingBox,
        expandedBoundingBox: BoundingBox,
        canvas: Canvas,
        featureRow: FeatureRow,
        renderer: Renderer,
        mapRotation: Double
    ) {

        // Invalid rows are skipped without logging.
        if (!featureRow.isValid) {
            return
        }

        try {
            // Rows without geometry data or a parsed geometry are skipped silently.
            val geometryData = featureRow.geometry ?: return

            val geometry = geometryData.geometry ?: return

            // Passing true makes boxes that only touch the expanded box count as intersecting.
            if (!expandedBoundingBox.intersects(geometryData.orBuildBoundingBox, true)) {
                return
            }

            // Null when this renderer's labeling had no TextSymbol override; the safe call below
            // then draws nothing for the row.
            val override = _labelingOverrides[renderer.labeling]

            val centroid = geometry.centroid
            // Get the label location in the canvas
            val x = TileBoundingBoxUtils.getXPixel(
                canvas.width.toLong(), webMercatorBoundingBox,
                centroid.x
            )
            // Both pixel values are relative to the unexpanded box, so centroids in the widened
            // margin fall below 0 or beyond the canvas size.
            val y = TileBoundingBoxUtils.getYPixel(
                canvas.height.toLong(),
                webMercatorBoundingBox, centroid.y
            )

            // The offset moves the label right and up by the same amount; for example, an offset
            // of 4 turns (100, 50) into (104, 46), and the conversion to Int drops any fraction.
            val labelOffset: Float = renderer.getPointLabelOffset(featureRow).toFloat()
            val adjustedX: Float = x + labelOffset
            val adjustedY: Float = y - labelOffset
            override?.drawLabelIfNeeded(
                canvas,
                featureRow,
                adjustedX.toInt(),
                adjustedY.toInt(),
                mapRotation
            )
        } catch (e: Exception) {
            // A failing row is logged with its table name, and the loop carries on with the next
            // row.
            Log.e(
                DefaultFeatureTiles::class.java.simpleName,
                "Failed to draw feature in tile. Table: " + featureRow.table.tableName,
                e
            )
        }
    }
}
