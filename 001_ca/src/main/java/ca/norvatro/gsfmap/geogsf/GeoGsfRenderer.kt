package ca.norvatro.gsfmap.geogsf

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.symbology.SimpleLineSymbol
import ca.norvatro.gsfmap.symbology.SimpleMarkerSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import mil.nga.proj.ProjectionConstants
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox

/**
 * Draws the tracklog points of the imported geogsf files (GeoGsfManager.importedFolder) as dots.
 * Coordinates are X_coord, Y_coord in the row's gsf_prj_wkid projection (0 means EPSG 2953).
 */
class GeoGsfRenderer(context: Context) {
    private val _renderer = SimpleRenderer(
        SimpleMarkerSymbol(0.0, intArrayOf(0, 90, 200, 255), SimpleLineSymbol(intArrayOf(0, 0, 0, 255), "", 1.0), 6.0, "esriSMSCircle", 0.0, 0.0)
    ).also { it.initialize(context) }

    fun draw(boundingBox: BoundingBox, canvas: Canvas, origin: org.mapsforge.core.model.Point, mapRotation: Double) {
        val webMercatorBoundingBox = Geometry.wgs84ToWebMercator(
            mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude)
        )
        for (path in GeoGsfManager.getImportedGeogsfPaths()) {
            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT X_coord, Y_coord, gsf_prj_wkid FROM tracklog", arrayOf()).use { cursor ->
                    val transforms = mutableMapOf<Long, GeometryTransform>()
                    while (cursor.moveToNext()) {
                        val wkid = cursor.getLong(2).takeIf { it != 0L } ?: 2953L
                        val transform = transforms.getOrPut(wkid) { GeometryTransform.create(wkid, ProjectionConstants.EPSG_WEB_MERCATOR.toLong()) }
                        val point = transform.transform(Point(cursor.getDouble(0), cursor.getDouble(1)))
                        if (point.x < webMercatorBoundingBox.minLongitude || point.x > webMercatorBoundingBox.maxLongitude ||
                            point.y < webMercatorBoundingBox.minLatitude || point.y > webMercatorBoundingBox.maxLatitude) continue
                        _renderer.drawShape(0.0, webMercatorBoundingBox, origin, canvas, mapOf(), point, mapRotation)
                    }
                }
            }
        }
    }

    fun destroy() {
        _renderer.destroy()
    }
}
