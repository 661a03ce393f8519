package ca.norvatro.gsfmap.gsflog

import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmap.Geometry
import mil.nga.sf.Point

/**
 * Reads the positions logged in a GsfLog database (table Shakes).
 */
class GsfLogDbManager {
    companion object {
        /**
         * Every logged position of the file, in Web Mercator.
         */
        fun getPoints(path: String): List<Point> {
            val points = mutableListOf<Point>()
            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT Longitude, Latitude FROM Shakes WHERE Longitude IS NOT NULL AND Latitude IS NOT NULL", null).use {
                    while (it.moveToNext())
                        points.add(Geometry.wgs84ToWebMercator(Point(it.getDouble(0), it.getDouble(1))))
                }
            }
            return points
        }
    }
}
