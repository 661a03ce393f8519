/*
 * Opens a tile database read-only and serves its tiles. getVectorTile maps a map tile to the
 * stored tile, or to the covering tile of the highest stored zoom when the map is zoomed past it,
 * un-gzips and parses that tile, and caches it. decodeVectorTile walks the layers and features of
 * a tile, applies the layer, visibility, zoom and attribute filters, and emits geometry in
 * map-tile pixels through the three callback interfaces. getFeatures reuses that path with
 * callbacks that turn pixels into WGS84 features. Instances are shared per path with a reference
 * count, and the last decrementRefCount closes the database.
 */
package ca.norvatro.gsfmap.mvt

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.IFeatureDataSource
import ca.norvatro.gsfmap.alert.Alert
import ca.norvatro.gsfmap.symbology.Symbology
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mil.nga.geopackage.BoundingBox
import mil.nga.sf.LineString
import mil.nga.sf.MultiLineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.MercatorProjection
import vector_tile.VectorTile
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlin.math.log2
import kotlin.math.roundToInt

/**
 * A tile file (.basemap vector tiles, .tiles and .geopdf PNG tiles): SQLite with the tile table
 * tiles(zoom_level, tile_column, tile_row, tile_data) (rows counted from the south, as in MBTiles),
 * Metadata(name, value) with "bounds", "format" ("pbf" or "png") and "alerts" (a JSON list of Alert),
 * and the layer styles in GSF_LAYER_STYLES(LAYER_NAME, RENDERER, MIN_SCALE, MAX_SCALE, LABEL).
 * Shared by path through get() and released with decrementRefCount().
 */
open class MvtDataSource(context: Context, val databasePath: String) : IFeatureDataSource {
    enum class Format { PBF, PNG }

    /**
     * Called once for each point; a multipoint feature makes several calls that share one
     * featureId.
     */
    interface DecodePointCallback {
        fun addPoint(pixelX: Double, pixelY: Double, attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long)
    }

    /**
     * Each LINESTRING feature gets one startPolyline, then a moveTo for each part followed by
     * lineTo calls for that part, then one completePolyline.
     */
    interface DecodePolylineCallback {
        fun startPolyline()
        fun moveTo(pixelX: Double, pixelY: Double)
        fun lineTo(pixelX: Double, pixelY: Double)
        fun completePolyline(attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long)
    }

    /**
     * Each POLYGON feature gets one startPolygon, one addRing per ClosePath (in pixels, without a
     * repeated closing point), then one completePolygon.
     */
    interface DecodePolygonCallback {
        fun startPolygon()
        fun addRing(points: List<Point>)
        fun completePolygon(attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long)
    }

    private val _context = context.applicationContext
    /**
     * The initializers below all query this database, so it must stay declared before them.
     */
    private val _database: SQLiteDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY)
    private val _tileCache = MvtTileCache()
    private val _refreshListeners = mutableListOf<() -> Unit>()
    /**
     * The count starts at 1, for the get() call that creates the instance.
     */
    private var _refCount = 1
    private val _metadata: Map<String, String> = readMetadata()
    /**
     * This is 0 when the tiles table is empty.
     */
    private val _maxZoom: Byte = (queryLong("SELECT MAX(zoom_level) FROM tiles") ?: 0L).toByte()
    /**
     * Keys are upper-case layer names; getOrCreateLayerStyle adds entries after construction.
     */
    private val _layerStyles: MutableMap<String, Symbology.GsfLayerStyle> = ConcurrentHashMap(readLayerStyles())
    /**
     * Without an "alerts" entry the list is empty; malformed JSON makes the constructor throw.
     */
    private val _alerts: List<Alert> = _metadata["alerts"]?.let { Json.decodeFromString<List<Alert>>(it) } ?: listOf()

    /** Returning false drops the feature while decoding. */
    var decodeFilter: ((layer: VectorTile.Tile.Layer, feature: VectorTile.Tile.Feature) -> Boolean)? = null

    /**
     * The metadata value is compared in lower case; when it is missing or unknown, the format is
     * decided from the first tile's bytes.
     */
    val format: Format = when (_metadata["format"]?.lowercase()) {
        "png" -> Format.PNG
        "pbf" -> Format.PBF
        else -> if (firstTileIsPng()) Format.PNG else Format.PBF
    }

    /** Width of the PNG tiles, read from the first tile's header. */
    val pngTileSize: Int by lazy {
        val blob = queryBlob("SELECT tile_data FROM tiles LIMIT 1", arrayOf())
        // A PNG's IHDR width is stored big-endian at bytes 16 to 19, so 00 00 02 00 gives 512;
        // with no tile, or one under 24 bytes, the size is 256.
        if (blob != null && blob.size >= 24) ByteArrayInputStream(blob, 16, 4).readBytes().fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) } else 256
    }

    /**
     * Each maps an upper-case layer name to the zoom level converted from one scale of its style;
     * layers without that scale are omitted.
     */
    val layerMinZoomLevels: Map<String, Byte> get() = zoomLevels { it.minScale }
    val layerMaxZoomLevels: Map<String, Byte> get() = zoomLevels { it.maxScale }
    val labelMinZoomLevels: Map<String, Byte> get() = zoomLevels { it.renderer?.labeling?.minScale }
    val labelMaxZoomLevels: Map<String, Byte> get() = zoomLevels { it.renderer?.labeling?.maxScale }

    companion object {
        /**
         * Guarded by the companion's monitor, which both get and decrementRefCount lock.
         */
        private val _dataSources = mutableMapOf<String, MvtDataSource>()

        @Synchronized
        fun get(context: Context, path: String): MvtDataSource {
            // An existing instance is reused and its count is raised; the context argument is then
            // unused.
            val existing = _dataSources[path]
            if (existing != null) {
                existing._refCount++
                return existing
            }
            return MvtDataSource(context, path).also { _dataSources[path] = it }
        }

        /** Web map scale (256 px tiles at 96 dpi: 1:591,657,527 at zoom 0) to zoom level. */
        fun getZoomLevelFromScale(context: Context, scale: Int): Number {
            // Example: scale 1000 gives log2(591657.5), about 19.17, which rounds to 19; results
            // are clamped to 0..22.
            return log2(591657527.591555 / scale).roundToInt().coerceIn(0, 22)
        }

        private fun layersVisibilityPreferences() =
            ca.norvatro.gsfmap.GsfMap.applicationContext.getSharedPreferences("MvtLayersVisibility", Context.MODE_PRIVATE)

        fun getLayersVisibility(path: String): Map<String, Boolean> {
            // Entries are keyed by file name only, so files of the same name in different folders
            // share one entry; with none, the map is empty.
            val value = layersVisibilityPreferences().getString(java.io.File(path).name, null) ?: return mapOf()
            return Json.decodeFromString<Map<String, Boolean>>(value)
        }

        fun setLayersVisibility(path: String, layersVisibility: Map<String, Boolean>) {
            layersVisibilityPreferences().edit().putString(java.io.File(path).name, Json.encodeToString(layersVisibility)).apply()
        }
    }

    fun decrementRefCount() {
        synchronized(MvtDataSource) {
            // The database stays open while other holders remain.
            if (--_refCount > 0) return
            // The entry is removed only if the path still maps to this instance.
            if (_dataSources[databasePath] === this) _dataSources.remove(databasePath)
        }
        // After this the database is closed, and the instance can no longer query tiles.
        onDestroy()
    }

    open fun onDestroy() {
        _tileCache.evictAll()
        _database.close()
    }

    fun registerRefreshListener(listener: () -> Unit) {
        _refreshListeners.add(listener)
    }

    fun unregisterRefreshListener(listener: () -> Unit) {
        _refreshListeners.remove(listener)
    }

    protected fun triggerRefreshListeners() {
        // The loop runs over a copy, so a listener may unregister itself during the loop.
        _refreshListeners.toList().forEach { it() }
    }

    /**
     * Returns the live map, which includes the default styles created later for unknown layers.
     */
    fun getLayerStyles(): Map<String, Symbology.GsfLayerStyle> = _layerStyles

    fun getAlerts(): List<Alert> = _alerts

    open fun getAttributeFilterForRendering(): Map<String, String?> = mapOf()

    open fun getAttributeFilterForLabeling(): Map<String, String?> = mapOf()

    /** Above the file's highest zoom the covering tile of that zoom is used. */
    fun getAdjustedTilePosition(x: Int, y: Int, zoom: Byte): VectorTilePosition {
        val shift = zoom - _maxZoom
        if (shift <= 0) return VectorTilePosition(x, y, zoom)
        // Example: with _maxZoom 14, tile x = 1001 at zoom 16 shifts by 2 to x = 250 at zoom 14.
        return VectorTilePosition(x shr shift, y shr shift, _maxZoom)
    }

    /** How many tiles of this zoom fit along one side of the adjusted tile. */
    fun getZoomAdjustment(zoom: Byte): Int = 1 shl (zoom - _maxZoom).coerceAtLeast(0)

    /** Offset (negative) of the adjusted tile's corner from this tile's corner, in pixels of tileSize. */
    fun getTileOffset(x: Int, y: Int, zoom: Byte, tileSize: Int): Pair<Int, Int> {
        val adjustment = getZoomAdjustment(zoom)
        // Example: adjustment 4, x = 1001, tileSize 256 gives -(1 * 256 / 4) = -64.
        return Pair(-(x % adjustment) * tileSize / adjustment, -(y % adjustment) * tileSize / adjustment)
    }

    fun getBlob(x: Int, y: Int, zoom: Byte): ByteArray? {
        // Rows are counted from the south, so at zoom 2 the map's y = 0 is row 3.
        val row = (1 shl zoom.toInt()) - 1 - y
        return queryBlob(
            "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
            arrayOf(zoom.toString(), x.toString(), row.toString())
        )
    }

    fun getVectorTile(x: Int, y: Int, zoom: Byte): VectorTile.Tile? {
        val position = getAdjustedTilePosition(x, y, zoom)
        // The cache key is the adjusted position, so the 16 map tiles at _maxZoom + 2 share one
        // entry.
        _tileCache.get(position)?.let { return it }
        var blob = getBlob(position.x, position.y, position.zoom) ?: return null
        // The gzip magic bytes 1f 8b mark compressed data; anything else is parsed as raw
        // protobuf.
        if (blob.size > 2 && blob[0] == 0x1f.toByte() && blob[1] == 0x8b.toByte()) {
            blob = GZIPInputStream(ByteArrayInputStream(blob)).use { it.readBytes() }
        }
        return VectorTile.Tile.parseFrom(blob).also { _tileCache.put(position, it) }
    }

    /**
     * Hands each feature of the tile to the callbacks in pixels of mapTile (0..tileSize).
     * layerNames (upper case) limits the layers; a feature is kept when each filtered attribute has
     * one of the listed values; a layer is skipped outside its zoom limits.
     */
    fun decodeVectorTile(
        tile: VectorTile.Tile?,
        mapTile: Tile,
        point: DecodePointCallback,
        polyline: DecodePolylineCallback,
        polygon: DecodePolygonCallback,
        layerNames: List<String>?,
        attributeFilter: Map<String, List<String>>,
        minZoom: Map<String, Byte>,
        maxZoom: Map<String, Byte>,
    ) {
        tile ?: return
        // The zoom adjustment and pixel offset are recomputed from mapTile, so the tile passed in
        // must be the one getVectorTile returned for that map tile.
        val position = getAdjustedTilePosition(mapTile.tileX, mapTile.tileY, mapTile.zoomLevel)
        val adjustment = getZoomAdjustment(mapTile.zoomLevel)
        // Example: tileX 1001, position.x 250 and adjustment 4 give (1001 - 1000) * 256 = 256
        // pixels.
        val offsetX = (mapTile.tileX - position.x * adjustment) * mapTile.tileSize.toDouble()
        val offsetY = (mapTile.tileY - position.y * adjustment) * mapTile.tileSize.toDouble()
        // Saved visibility is read only when MvtManager.useLayersVisibility is set.
        val visibility = if (MvtManager.useLayersVisibility) getLayersVisibility(databasePath) else mapOf()

        for (layer in tile.layersList) {
            val name = layer.name.uppercase()
            // layerNames must be upper case, since they are compared with the upper-cased layer
            // name.
            if (layerNames != null && name !in layerNames) continue
            // Visibility is keyed by the layer's own case, and only an explicit false hides a
            // layer.
            if (visibility[layer.name] == false) continue
            // Zoom limits are keyed by the upper-case name; a missing limit allows zooms 0 to 127.
            if (mapTile.zoomLevel < (minZoom[name]?.toInt() ?: 0) || mapTile.zoomLevel > (maxZoom[name]?.toInt() ?: Byte.MAX_VALUE.toInt())) continue
            val style = getOrCreateLayerStyle(name)
            // Example: 256 * 4 / 4096 = 0.25, so extent coordinate 1024 becomes 256 - 256 = 0
            // after the offset above, the left edge of this map tile.
            val scale = mapTile.tileSize.toDouble() * adjustment / layer.extent

            for (feature in layer.featuresList) {
                // A null filter keeps every feature.
                if (decodeFilter?.invoke(layer, feature) == false) continue
                val attributes = getAttributes(layer, feature)
                // A feature is dropped when a filtered attribute is missing or its text is not
                // listed; an empty filter keeps all features.
                if (attributeFilter.any { (key, values) -> attributes[key]?.toString() !in values }) continue
                decodeGeometry(feature, scale, offsetX, offsetY, attributes, style, layer.name, point, polyline, polygon)
            }
        }
    }

    /** Features of every layer in a WGS84 box, from the file's most detailed tiles. */
    override fun getFeatures(boundingBox: BoundingBox): List<Feature> = getFeatures(boundingBox, _maxZoom, null)

    /** Features of the layers (any case) in a WGS84 box, from the file's most detailed tiles. */
    fun getFeatures(boundingBox: BoundingBox, layers: List<String>): List<Feature> =
        getFeatures(boundingBox, _maxZoom, layers)

    fun getFeatures(boundingBox: BoundingBox, zoomLevel: Byte, layers: List<String>?): List<Feature> {
        // PNG files hold no features, so they always give an empty list.
        if (format != Format.PBF) return listOf()
        // Zooms past the file's highest zoom use its highest tiles.
        val zoom = minOf(zoomLevel, _maxZoom)
        val tileSize = 256
        val mapSize = MercatorProjection.getMapSize(zoom, tileSize)
        val layerNames = layers?.map { it.uppercase() }
        val features = mutableListOf<Feature>()
        val minX = MercatorProjection.longitudeToTileX(boundingBox.minLongitude, zoom)
        val maxX = MercatorProjection.longitudeToTileX(boundingBox.maxLongitude, zoom)
        // Tile rows grow southward, so the northern edge gives the smallest y; both ranges are
        // inclusive.
        val minY = MercatorProjection.latitudeToTileY(boundingBox.maxLatitude, zoom)
        val maxY = MercatorProjection.latitudeToTileY(boundingBox.minLatitude, zoom)

        for (x in minX..maxX) for (y in minY..maxY) {
            val mapTile = Tile(x, y, zoom, tileSize)
            // Pixels of tile (x, y) become WGS84 through the map's total pixel size at this zoom.
            fun toWgs84(pixelX: Double, pixelY: Double) = Point(
                MercatorProjection.pixelXToLongitude(x * tileSize + pixelX, mapSize),
                MercatorProjection.pixelYToLatitude(y * tileSize + pixelY, mapSize)
            )
            // Both lists are reused for every feature of the tile and cleared by the start
            // callbacks.
            val lines = mutableListOf<LineString>()
            val rings = mutableListOf<LineString>()
            decodeVectorTile(getVectorTile(x, y, zoom), mapTile,
                object : DecodePointCallback {
                    override fun addPoint(pixelX: Double, pixelY: Double, attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                        features += MvtFeature(layerName, toWgs84(pixelX, pixelY), attributes)
                    }
                },
                object : DecodePolylineCallback {
                    override fun startPolyline() = lines.clear()
                    override fun moveTo(pixelX: Double, pixelY: Double) {
                        lines += LineString().apply { addPoint(toWgs84(pixelX, pixelY)) }
                    }
                    override fun lineTo(pixelX: Double, pixelY: Double) = lines.last().addPoint(toWgs84(pixelX, pixelY))
                    override fun completePolyline(attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                        // A single part becomes a LineString; several parts become a
                        // MultiLineString built from a copy of the list.
                        features += MvtFeature(layerName, if (lines.size == 1) lines[0] else MultiLineString(lines.toList()), attributes)
                    }
                },
                object : DecodePolygonCallback {
                    override fun startPolygon() = rings.clear()
                    override fun addRing(points: List<Point>) {
                        // Closed by repeating the first point.
                        rings += LineString((points + points.first()).map { toWgs84(it.x, it.y) })
                    }
                    override fun completePolygon(attributes: Map<String, Any>?, layerStyle: Symbology.GsfLayerStyle, layerName: String, featureId: Long) {
                        // A ring wound clockwise (counter-clockwise in latitude) starts a new polygon; the others are its holes.
                        var current: Polygon? = null
                        for (ring in rings) {
                            // The first ring always starts a polygon, whatever its winding.
                            if (current == null || signedArea(ring) < 0) {
                                current = Polygon(ring)
                                features += MvtFeature(layerName, current, attributes)
                            } else {
                                current.addRing(ring)
                            }
                        }
                    }
                },
                layerNames, mapOf(), mapOf(), mapOf())
        }
        return features
    }

    /**
     * Twice the signed area by the shoelace sum, with longitude as x and latitude as y; only the
     * sign is used. Example: the clockwise square (0,0),(0,1),(1,1),(1,0),(0,0) sums to -2; the
     * repeated closing point adds a zero term.
     */
    private fun signedArea(ring: LineString): Double {
        val points = ring.points
        return points.indices.sumOf { i ->
            val a = points[i]
            val b = points[(i + 1) % points.size]
            a.x * b.y - b.x * a.y
        }
    }

    private fun decodeGeometry(
        feature: VectorTile.Tile.Feature, scale: Double, offsetX: Double, offsetY: Double,
        attributes: Map<String, Any>, style: Symbology.GsfLayerStyle, layerName: String,
        point: DecodePointCallback, polyline: DecodePolylineCallback, polygon: DecodePolygonCallback,
    ) {
        val type = feature.type
        // The coordinate cursor carries over between commands and parts, because each parameter is
        // a delta from the previous point.
        var x = 0
        var y = 0
        var ring = mutableListOf<Point>()
        when (type) {
            VectorTile.Tile.GeomType.LINESTRING -> polyline.startPolyline()
            VectorTile.Tile.GeomType.POLYGON -> polygon.startPolygon()
            else -> {}
        }
        var i = 0
        while (i < feature.geometryCount) {
            val command = feature.getGeometry(i++)
            // The low 3 bits are the command and the rest is the repeat count: 9 is MoveTo once,
            // 15 is ClosePath once.
            val id = command and 0x7
            val count = command ushr 3
            // ClosePath has no parameters; it hands the ring to the polygon callback and starts an
            // empty ring.
            if (id == 7) {
                if (type == VectorTile.Tile.GeomType.POLYGON) polygon.addRing(ring)
                ring = mutableListOf()
                continue
            }
            repeat(count) {
                x += zigzag(feature.getGeometry(i++))
                y += zigzag(feature.getGeometry(i++))
                val pixelX = x * scale - offsetX
                val pixelY = y * scale - offsetY
                when (type) {
                    VectorTile.Tile.GeomType.POINT -> point.addPoint(pixelX, pixelY, attributes, style, layerName, feature.id)
                    VectorTile.Tile.GeomType.LINESTRING ->
                        if (id == 1) polyline.moveTo(pixelX, pixelY) else polyline.lineTo(pixelX, pixelY)
                    // Polygon points are collected until the next ClosePath.
                    VectorTile.Tile.GeomType.POLYGON -> ring.add(Point(pixelX, pixelY))
                    else -> {}
                }
            }
        }
        when (type) {
            VectorTile.Tile.GeomType.LINESTRING -> polyline.completePolyline(attributes, style, layerName, feature.id)
            VectorTile.Tile.GeomType.POLYGON -> polygon.completePolygon(attributes, style, layerName, feature.id)
            else -> {}
        }
    }

    /**
     * Zigzag decoding gives 0 → 0, 1 → -1, 2 → 1, 3 → -2, 4 → 2.
     */
    private fun zigzag(value: Int) = (value ushr 1) xor -(value and 1)

    private fun getAttributes(layer: VectorTile.Tile.Layer, feature: VectorTile.Tile.Feature): Map<String, Any> {
        val attributes = LinkedHashMap<String, Any>()
        // Tags are pairs of key and value indexes; if the count is odd, the last tag is ignored.
        for (i in 0 until feature.tagsCount / 2) {
            val value = layer.getValues(feature.getTags(2 * i + 1))
            // The first value kind present is used, in this order; a value with none set falls
            // through to boolValue, which is false by protobuf default.
            attributes[layer.getKeys(feature.getTags(2 * i))] = when {
                value.hasStringValue() -> value.stringValue
                value.hasFloatValue() -> value.floatValue
                value.hasDoubleValue() -> value.doubleValue
                value.hasIntValue() -> value.intValue
                value.hasUintValue() -> value.uintValue
                value.hasSintValue() -> value.sintValue
                else -> value.boolValue
            }
        }
        return attributes
    }

    /**
     * The scale is truncated to an Int before conversion.
     */
    private fun zoomLevels(scale: (Symbology.GsfLayerStyle) -> Double?): Map<String, Byte> =
        _layerStyles.mapNotNull { (name, style) ->
            scale(style)?.let { name to getZoomLevelFromScale(_context, it.toInt()).toByte() }
        }.toMap()

    /** Layers without a style row are drawn with the default style, as geopackage tables are. */
    private fun getOrCreateLayerStyle(name: String): Symbology.GsfLayerStyle = synchronized(_layerStyles) {
        // Each unknown layer name gets one default style, which is cached and shared afterwards.
        _layerStyles.getOrPut(name) { Symbology.loadGsfLayerStyle(_context, null, null, null, null) }
    }

    private fun readLayerStyles(): MutableMap<String, Symbology.GsfLayerStyle> {
        val styles = LinkedHashMap<String, Symbology.GsfLayerStyle>()
        // Without a styles table the map is empty, and every layer gets the default style on first
        // use.
        if (queryLong("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", arrayOf("GSF_LAYER_STYLES")) == 0L) return styles
        _database.rawQuery("SELECT LAYER_NAME, RENDERER, MIN_SCALE, MAX_SCALE, LABEL FROM GSF_LAYER_STYLES", arrayOf()).use { cursor ->
            while (cursor.moveToNext()) {
                // Names are upper-cased, so a later row whose name differs only in case replaces
                // an earlier one.
                styles[cursor.getString(0).uppercase()] = Symbology.loadGsfLayerStyle(
                    _context,
                    cursor.getString(1),
                    if (cursor.isNull(2)) null else cursor.getLong(2),
                    if (cursor.isNull(3)) null else cursor.getLong(3),
                    cursor.getString(4)
                )
            }
        }
        return styles
    }

    private fun readMetadata(): Map<String, String> {
        val metadata = mutableMapOf<String, String>()
        // A repeated name keeps its last value; a file without a Metadata table makes rawQuery
        // throw.
        _database.rawQuery("SELECT name, value FROM Metadata", arrayOf()).use { cursor ->
            while (cursor.moveToNext()) metadata[cursor.getString(0)] = cursor.getString(1)
        }
        return metadata
    }

    private fun firstTileIsPng(): Boolean {
        val blob = queryBlob("SELECT tile_data FROM tiles LIMIT 1", arrayOf()) ?: return false
        // This checks the first two bytes of the PNG signature.
        return blob.size > 4 && blob[0] == 0x89.toByte() && blob[1] == 'P'.code.toByte()
    }

    /**
     * Gives null when no row is returned or the value is NULL.
     */
    private fun queryLong(sql: String, args: Array<String> = arrayOf()): Long? =
        _database.rawQuery(sql, args).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }

    /**
     * Gives null when no row is returned.
     */
    private fun queryBlob(sql: String, args: Array<String>): ByteArray? =
        _database.rawQuery(sql, args).use { if (it.moveToFirst()) it.getBlob(0) else null }
}
