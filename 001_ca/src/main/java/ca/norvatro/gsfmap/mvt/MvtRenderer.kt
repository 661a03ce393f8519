/*
 * Draws one tile of an MvtDataSource onto a mapsforge canvas, either as vector features decoded
 * from a protobuf tile or as PNG images, and separately draws point labels across all tiles of a
 * bounding box. For vector tiles, drawPBF builds callback objects that turn decoded coordinates
 * into canvas drawing through each layer's style renderer. It then hands them to decodeVectorTile,
 * which drives them feature by feature. The two Path fields are shared by every call, so one
 * instance should draw one tile at a time. PNG tiles are split into sub-tiles when the map tile is
 * larger than the stored image tile.
 */
package ca.norvatro.gsfmap.mvt

import ca.norvatro.gsfmap.symbology.Symbology
import ca.norvatro.gsfmap.symbology.drawText
import ca.norvatro.gsfmap.symbology.xyOutsideClip
import mil.nga.sf.Point
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.FillRule
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.TilePosition
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.util.LayerUtil
import java.io.ByteArrayInputStream
import kotlin.math.log10

open class MvtRenderer(internal val mvtDataSource: MvtDataSource) {

    /** Reusable Paths to avoid allocations during polygon/polyline drawing */
    private val _polylinePath = AndroidGraphicFactory.INSTANCE.createPath();
    /**
     * With NON_ZERO fill, an inner ring cuts a hole only when it winds opposite to the outer ring.
     */
    private val _polygonPath = AndroidGraphicFactory.INSTANCE.createPath().also {
        it.setFillRule(FillRule.NON_ZERO);
    };

    /**
     * For a canvas that holds just this tile, so features are drawn with no pixel offset. Any
     * format other than PBF or PNG draws nothing.
     */
    fun draw(tile: Tile, mapRotation: Double, canvas: Canvas)
    {
        if(mvtDataSource.format == MvtDataSource.Format.PBF)
        {
            drawPBF(tile, 0, 0, mapRotation, canvas);
        }else if(mvtDataSource.format == MvtDataSource.Format.PNG)
        {
            drawPNG(tile, 0, 0, canvas);
        }
    }
    /**
     * Same dispatch, but every drawn pixel is shifted by the tile's position point, truncated to
     * whole pixels, for a canvas that covers many tiles.
     */
    fun draw(tilePosition: TilePosition, mapRotation: Double, canvas: Canvas)
    {
        if(mvtDataSource.format == MvtDataSource.Format.PBF) {
            drawPBF(tilePosition.tile, tilePosition.point.x.toInt(), tilePosition.point.y.toInt(), mapRotation, canvas);
        }else if(mvtDataSource.format == MvtDataSource.Format.PNG)
        {
            drawPNG(tilePosition.tile, tilePosition.point.x.toInt(), tilePosition.point.y.toInt(), canvas);
        }
    }

    /**
     * Fetches the tile's vector data, then lets decodeVectorTile call the callbacks below. Every
     * coordinate gets the absolute offset added before it reaches the canvas. Features whose layer
     * style has no renderer are decoded but not drawn.
     */
    protected open fun drawPBF(tile: Tile, absoluteOffsetX: Int, absoluteOffsetY: Int, mapRotation: Double, canvas: Canvas)
    {
        val vectorTile = mvtDataSource.getVectorTile(tile.tileX, tile.tileY, tile.zoomLevel);

        val decodePointCallback = object : MvtDataSource.DecodePointCallback {
            override fun addPoint(pixelX: Double, pixelY: Double, attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                layerStyle.renderer?.apply {
                    drawPoint(pixelX.toFloat() + absoluteOffsetX, pixelY.toFloat() + absoluteOffsetY, canvas, attributes);
                }
            }
        }
        val decodePolylineCallback = object : MvtDataSource.DecodePolylineCallback {
            // A polyline is built in the order startPolyline, moveTo, lineTo, completePolyline.
            // Clearing here drops the previous feature's path.
            override fun startPolyline() {
                _polylinePath.clear();
            }
            override fun moveTo(pixelX: Double, pixelY: Double) {
                _polylinePath.moveTo(pixelX.toFloat() + absoluteOffsetX, pixelY.toFloat() + absoluteOffsetY);
            }
            override fun lineTo(pixelX: Double, pixelY: Double) {
                _polylinePath.lineTo(pixelX.toFloat() + absoluteOffsetX, pixelY.toFloat() + absoluteOffsetY)
            }
            override fun completePolyline(attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                layerStyle.renderer?.apply {
                    drawPolyline(_polylinePath, canvas, attributes);
                }
            }

        }
        val decodePolygonCallback = object : MvtDataSource.DecodePolygonCallback{
            // Cleared once per polygon, not per ring, so every ring of one polygon becomes a
            // subpath of the same Path and is filled together.
            override fun startPolygon() {
                _polygonPath.clear();
            }
            // Starts each ring with moveTo, joins the remaining points, then adds one more segment
            // back to the first point to close the ring. For points A, B, C, D this gives moveTo
            // A, lineTo B, C and D, then lineTo A. A one-point ring yields only a moveTo, because
            // the first-point branch is checked first.
            override fun addRing(points: List<Point>) {
                var i = 0;
                for (point in points) {
                    if (i == 0)
                        _polygonPath.moveTo(point.x.toFloat() + absoluteOffsetX, point.y.toFloat() + absoluteOffsetY);
                    else if (i == points.size - 1) {
                        // TODO: Can this be removed
                        _polygonPath.lineTo(point.x.toFloat() + absoluteOffsetX, point.y.toFloat() + absoluteOffsetY);
                        _polygonPath.lineTo(
                            points[0].x.toFloat() + absoluteOffsetX,
                            points[0].y.toFloat() + absoluteOffsetY,
                        );
                    }
                    else
                        _polygonPath.lineTo(point.x.toFloat() + absoluteOffsetX, point.y.toFloat() + absoluteOffsetY);
                    i++;
                }
            }
            override fun completePolygon(attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                layerStyle.renderer?.apply {
                    drawPolygon(_polygonPath, canvas, attributes, tile.origin);
                }
            }
        }

        // Keeps only filter entries with a non-null value and wraps each value in a one-element
        // list, so {class=road, kind=null} becomes {class=[road]}. The call below passes null as
        // the layer-name list, unlike drawLabels, and uses the source's layer zoom ranges.
        val attributeFilterForRendering: MutableMap<String, List<String>> = LinkedHashMap()
        for(entry in mvtDataSource.getAttributeFilterForRendering().entries)
        {
            attributeFilterForRendering[entry.key] = entry.value?.let { _ ->
                listOf(entry.value!!)
            } ?: continue;
        }

        mvtDataSource.decodeVectorTile(vectorTile, tile, decodePointCallback, decodePolylineCallback, decodePolygonCallback, null, attributeFilterForRendering, mvtDataSource.layerMinZoomLevels, mvtDataSource.layerMaxZoomLevels);

    }

    /**
     * Draws text labels only for point features, only for PBF sources, across every tile that
     * covers the bounding box. A feature seen in several tiles is labelled once, because drawn
     * features are remembered by layer name plus feature id for the whole call.
     */
    open fun drawLabels(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: org.mapsforge.core.model.Point, displayModel: DisplayModel, mapRotation: Double)
    {
        //Never draw labels for PNGs
        if(mvtDataSource.format != MvtDataSource.Format.PBF)
        {
            return;
        }
        val layerStyles = mvtDataSource.getLayerStyles();
        val layerLabelStyles = LinkedHashMap<String, Symbology.GsfLayerStyle>();
        // Keeps a layer only if its renderer exists and has labeling whose field is a non-empty
        // string. The names of these layers become the layer list passed to decodeVectorTile
        // below.
        for(entry in layerStyles.entries)
        {
            if(entry.value.renderer?.labeling.let { labeling ->
                labeling?.field.let { field ->
                    labeling != null && field != null && field.isNotEmpty();
                }
            }) {
                layerLabelStyles[entry.key] = entry.value;
            }
        }

        val layerNames = layerLabelStyles.keys.toList();
        val pointsDrawn = LinkedHashMap<String, Any>();
        // Each tile position supplies the pixel point used as the offset for that tile's labels.
        for(tilePosition in LayerUtil.getTilePositions(boundingBox, zoomLevel, topLeftPoint, displayModel.tileSize))
        {
            val vectorTile = mvtDataSource.getVectorTile(tilePosition.tile.tileX, tilePosition.tile.tileY, zoomLevel);

            val absoluteOffsetX = tilePosition.point.x.toInt();
            val absoluteOffsetY =  tilePosition.point.y.toInt();

            val decodePointCallback = object : MvtDataSource.DecodePointCallback {
                override fun addPoint(pixelX: Double, pixelY: Double, attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                    layerStyle.renderer?.apply {
                        labeling?.apply {
                            val finalX = pixelX + absoluteOffsetX.toFloat();
                            val finalY = pixelY + absoluteOffsetY.toFloat();
                            // A point outside the canvas clip is skipped without being recorded,
                            // so the same feature can still be labelled from another tile where it
                            // falls inside. A recorded feature is never drawn again.
                            if(pointsDrawn.containsKey("$layerName$featureId") || canvas.xyOutsideClip(finalX, finalY))
                            {
                                return;
                            }
                            canvas.drawText(getLabelString(attributes), finalX, finalY, labelBackgroundFill, labelFont, labelFill);
                            pointsDrawn["$layerName$featureId"] = Any();
                        }
                    }
                }
            }
            // Lines and polygons produce no labels, so these callbacks ignore everything
            // decodeVectorTile gives them.
            val decodePolylineCallback = object : MvtDataSource.DecodePolylineCallback{
                override fun startPolyline() {
                    //Not drawing for Polylines. Only for points
                }
                override fun moveTo(pixelX: Double, pixelY: Double) {
                    //Not drawing for Polylines. Only for points
                }
                override fun lineTo(pixelX: Double, pixelY: Double) {
                    //Not drawing for Polylines. Only for points
                }
                override fun completePolyline(attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                    //Not drawing for Polylines. Only for points
                }
            }
            val decodePolygonCallback = object : MvtDataSource.DecodePolygonCallback{
                override fun startPolygon() {
                    //Not drawing for Polygons. Only for points
                }
                override fun addRing(points: List<Point>) {
                    //Not drawing for Polygons. Only for points
                }
                override fun completePolygon(attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                    //Not drawing for Polygons. Only for points
                }

            }

            // Built the same way as the rendering filter, but from the labeling filter, and
            // rebuilt for each tile. Decoding then uses the label zoom ranges instead of the layer
            // ones.
            val attributeFilterForLabels = LinkedHashMap<String, List<String>>();
            for(entry in mvtDataSource.getAttributeFilterForLabeling().entries)
            {
                attributeFilterForLabels[entry.key] = entry.value?.let { _ ->
                    listOf(entry.value!!)
                } ?: continue;
            }

            mvtDataSource.decodeVectorTile(vectorTile, tilePosition.tile, decodePointCallback, decodePolylineCallback, decodePolygonCallback, layerNames, attributeFilterForLabels, mvtDataSource.labelMinZoomLevels, mvtDataSource.labelMaxZoomLevels);
        }
    }

    /**
     * Covers one map tile with zoomFactor × zoomFactor stored PNG tiles taken zoomAdjustment
     * levels deeper. Integer division makes zoomFactor 0 when the map tile is smaller than
     * pngTileSize, and then nothing is drawn. zoomAdjustment is log base 2 of the factor,
     * truncated to an integer: 512 / 256 gives a factor of 2 and an adjustment of 1.
     */
    private fun drawPNG(tile: Tile, absoluteOffsetX: Int, absoluteOffsetY: Int, canvas: Canvas)
    {
        val zoomFactor = tile.tileSize / mvtDataSource.pngTileSize;
        val zoomAdjustment = (log10(zoomFactor.toDouble()) / log10(2.0)).toInt().toByte();

        for(i in 0 until zoomFactor)
        {
            for(j in 0 until zoomFactor)
            {
                // With factor 2 and tile (3, 5) at zoom 10, i and j run over 0..1 and give
                // sub-tiles x 6..7, y 10..11 at zoom 11. Each is drawn into a pngTileSize square
                // offset by i * pngTileSize and j * pngTileSize from the tile's corner.
                val x = tile.tileX * zoomFactor + i;
                val y = tile.tileY * zoomFactor + j;
                val zoom = (tile.zoomLevel + zoomAdjustment).toByte();
                drawPNGSubtile(x, y, zoom, canvas, absoluteOffsetX + (i * mvtDataSource.pngTileSize), absoluteOffsetY + (j * mvtDataSource.pngTileSize), absoluteOffsetX + ((i + 1) * mvtDataSource.pngTileSize), absoluteOffsetY + ((j + 1) * mvtDataSource.pngTileSize));
            }
        }
    }

    /**
     * Fetches the blob at the position that getAdjustedTilePosition returns; a missing blob leaves
     * the square empty. The bitmap is decoded with a tile size of 256. A square of 256 /
     * tileSizeAdjustment pixels, starting at (-offsetX, -offsetY) in the bitmap, is scaled into
     * the destination rectangle; an adjustment of 2 gives a 128-pixel square.
     */
    private fun drawPNGSubtile(x: Int, y: Int, zoom: Byte, canvas: Canvas, dstLeft: Int, dstTop: Int, dstRight: Int, dstBottom: Int)
    {
        val adjustedPosition = mvtDataSource.getAdjustedTilePosition(x, y, zoom);
        val pngBlob = mvtDataSource.getBlob(adjustedPosition.x, adjustedPosition.y, adjustedPosition.zoom) ?: return;
        ByteArrayInputStream(pngBlob).use { bytesStream ->
            //TODO: Handle other sized tiles, not assume they are 256
            val tileBitmap = AndroidGraphicFactory.INSTANCE.createTileBitmap(bytesStream, 256, true)
            try{
                val (offsetX, offsetY) = mvtDataSource.getTileOffset(x, y, zoom, 256);
                val tileSizeAdjustment = mvtDataSource.getZoomAdjustment(zoom);
                val left = -offsetX;
                val top = -offsetY;
                canvas.drawBitmap(tileBitmap, left, top, left + (256 / tileSizeAdjustment), top + (256/tileSizeAdjustment), dstLeft, dstTop, dstRight, dstBottom);
            }
            finally
            {
                // Sits in finally, so this call's reference to the bitmap is released even if
                // drawing throws.
                tileBitmap.decrementRefCount();
            }
        }
    }

}
