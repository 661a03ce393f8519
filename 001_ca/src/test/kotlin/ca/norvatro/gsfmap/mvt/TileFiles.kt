/*
 * Writes SQLite tile files in the layout the app reads, and builds the MVT vector tile and PNG
 * bytes stored in them. A test builds features with square or line, groups them with layer,
 * serialises them with tile (or makes a raster with png), then passes the bytes keyed by (x, y, z)
 * to create, along with metadata and optional layer styles such as those from fillRenderer.
 */
package ca.norvatro.gsfmap.mvt

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import vector_tile.VectorTile
import java.io.ByteArrayOutputStream
import java.io.File

/** Builds tile files as the app reads them: SQLite with Metadata, tiles and GSF_LAYER_STYLES. */
object TileFiles {
    fun create(file: File, metadata: Map<String, String>, tiles: Map<Triple<Int, Int, Int>, ByteArray>, styles: Map<String, String> = mapOf()): String {
        // Any earlier file is removed first, since the CREATE TABLE statements below fail if the
        // tables already exist.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            db.execSQL("CREATE TABLE GSF_LAYER_STYLES (LAYER_NAME TEXT, RENDERER TEXT, MIN_SCALE INTEGER, MAX_SCALE INTEGER, LABEL TEXT)")
            metadata.forEach { (name, value) -> db.insert("Metadata", null, ContentValues().apply { put("name", name); put("value", value) }) }
            tiles.forEach { (xyz, data) ->
                val (x, y, z) = xyz
                db.insert("tiles", null, ContentValues().apply {
                    // Rows are stored flipped: with z = 2 and y = 0, tile_row is 4 - 1 - 0 = 3.
                    put("zoom_level", z); put("tile_column", x); put("tile_row", (1 shl z) - 1 - y); put("tile_data", data)
                })
            }
            // Only LAYER_NAME and RENDERER are written; MIN_SCALE, MAX_SCALE and LABEL stay null.
            styles.forEach { (layer, renderer) -> db.insert("GSF_LAYER_STYLES", null, ContentValues().apply { put("LAYER_NAME", layer); put("RENDERER", renderer) }) }
        }
        return file.absolutePath
    }

    /**
     * ArcGIS simple renderer JSON with a solid fill of the given RGB and alpha 255.
     */
    fun fillRenderer(r: Int, g: Int, b: Int) =
        """{"type":"simple","symbol":{"type":"esriSFS","style":"esriSFSSolid","color":[$r,$g,$b,255]}}"""

    /**
     * Zigzag encoding maps signed deltas to non-negative ints (0 to 0, -1 to 1, 1 to 2). square
     * and line put these deltas after MVT command integers: 9 is MoveTo of one point, 26 LineTo of
     * three, 10 LineTo of one and 15 ClosePath.
     */
    private fun zigzag(n: Int) = (n shl 1) xor (n shr 31)

    /** A square polygon feature from (x0, y0) to (x1, y1) in tile units (extent 4096). */
    fun square(id: Long, x0: Int, y0: Int, x1: Int, y1: Int, tags: List<Int> = listOf()): VectorTile.Tile.Feature =
        VectorTile.Tile.Feature.newBuilder().setId(id).setType(VectorTile.Tile.GeomType.POLYGON).addAllTags(tags)
            .addAllGeometry(listOf(9, zigzag(x0), zigzag(y0), 26, zigzag(x1 - x0), 0, 0, zigzag(y1 - y0), zigzag(x0 - x1), 0, 15))
            .build()

    /** A line feature from (x0, y0) to (x1, y1). */
    fun line(id: Long, x0: Int, y0: Int, x1: Int, y1: Int, tags: List<Int>): VectorTile.Tile.Feature =
        VectorTile.Tile.Feature.newBuilder().setId(id).setType(VectorTile.Tile.GeomType.LINESTRING).addAllTags(tags)
            .addAllGeometry(listOf(9, zigzag(x0), zigzag(y0), 10, zigzag(x1 - x0), zigzag(y1 - y0)))
            .build()

    fun layer(name: String, features: List<VectorTile.Tile.Feature>, keys: List<String> = listOf(), values: List<VectorTile.Tile.Value> = listOf()): VectorTile.Tile.Layer =
        VectorTile.Tile.Layer.newBuilder().setVersion(2).setName(name).setExtent(4096)
            .addAllKeys(keys).addAllValues(values).addAllFeatures(features).build()

    fun tile(vararg layers: VectorTile.Tile.Layer): ByteArray = VectorTile.Tile.newBuilder().addAllLayers(layers.toList()).build().toByteArray()

    fun png(color: Int, leftHalfOnly: Boolean = false): ByteArray {
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        // With leftHalfOnly, only columns 0 to 127 are painted; the rest keep the new bitmap's
        // transparent pixels.
        for (x in 0 until (if (leftHalfOnly) 128 else 256)) for (y in 0 until 256) bitmap.setPixel(x, y, color)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
