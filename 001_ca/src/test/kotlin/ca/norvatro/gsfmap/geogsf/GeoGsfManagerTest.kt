/*
 * Tests GeoGSF exchange files, which are SQLite databases. Importing a tracklog database turns
 * each machine in it into an other-machine entry and keeps a copy under the imported folder until
 * it is deleted. Exporting writes the waypoints saved since the last transfer into a Waypoint
 * table, and returns null when there are none. setUp points GeopackageManager and GeoGsfManager at
 * the same GsfMaps folder before any test uses them.
 */
package ca.norvatro.gsfmap.geogsf

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.WaypointManager
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import kotlinx.coroutines.runBlocking
import mil.nga.sf.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class GeoGsfManagerTest {
    /**
     * Getters, so the application and folder are looked up on each access rather than once.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val maps get() = File(app.filesDir, "GsfMaps")
    /**
     * Collects every progress value that the import reports.
     */
    private val progressSeen = mutableListOf<Int>()

    @Before
    fun setUp() {
        GeopackageManager.initialize(maps.absolutePath, app)
        GeoGsfManager.initialize(maps.absolutePath)
    }

    @Test
    fun importedTracklogBecomesAnOtherMachineTrackAndTheFileIsKeptUntilDeleted() {
        // Deleted first so that openOrCreateDatabase starts empty, with no table from an earlier
        // run.
        val file = File(app.filesDir, "skidder.geogsf").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tracklog (Machine TEXT, X_coord REAL, Y_coord REAL, gsf_prj_wkid INTEGER, Time_ TEXT)")
            val start = LocalDateTime.now().minusHours(2)
            for (i in 0 until 5) db.insert("tracklog", null, ContentValues().apply {
                put("Machine", "Skidder 7;GSF-12")
                put("X_coord", -71.2 + i * 0.0001)  // about 7.6 m apart at 10 s intervals
                put("Y_coord", 46.8)
                put("gsf_prj_wkid", 4326)
                put("Time_", start.plusSeconds(10L * i).format(DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss")))
            })
            // Another machine, parked 3.8 m either side of the first one's last point.
            for (i in 0 until 2) db.insert("tracklog", null, ContentValues().apply {
                put("Machine", "Skidder 8;GSF-13")
                put("X_coord", -71.1996 - 0.00005 + i * 0.0001)
                put("Y_coord", 46.8)
                put("gsf_prj_wkid", 4326)
                put("Time_", start.plusSeconds(60L + 10L * i).format(DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss")))
            })
        }
        assertTrue(GeoGsfManager.isGeoGsfCompatible(file.absolutePath))

        GeoGsfManager.import(file.absolutePath, object : OtherMachinesTracklogManager.Companion.ProgressCallback {
            override fun onProgress(progress: Int, maxProgress: Int): Boolean {
                progressSeen += progress
                return true
            }
        })
        // Seven rows (5 + 2) give progress 1 to 7, one step per row.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), progressSeen)
        assertTrue(OtherMachinesTracklogManager.getMachineEntries().any { it.name == "Skidder 7" })
        assertTrue(OtherMachinesTracklogManager.getMachineEntries().any { it.name == "Skidder 8" })
        // The imported file keeps its name inside importedFolder.
        assertEquals(listOf(File(GeoGsfManager.importedFolder, "skidder.geogsf").absolutePath), GeoGsfManager.getImportedGeogsfPaths())

        GeoGsfManager.deleteImportedGeogsf()
        assertEquals(emptyList<String>(), GeoGsfManager.getImportedGeogsfPaths())
    }

    @Test
    fun waypointsAreExportedToAGeoGsfWaypointTable() {
        val table = GeopackageManager.waypointFeatureTable
        // Cleared so that the export finds only this waypoint.
        table.deleteAllFeatures()
        // Stored in Web Mercator, converted from a WGS84 point with longitude as x. The export
        // must bring it back to -71.2, 46.8 within 1e-9.
        table.addFeature(table.createFeature(Geometry.wgs84ToWebMercator(Point(-71.2, 46.8)), mapOf("Label" to "Cache", "Operator" to "Tremblay", "TimeStamp" to "2026-12-17T10:00:00Z")))
        // Exported as machine_name.
        AppSettings.instance.machine = "Abatteuse"

        // The export is a suspend function, hence runBlocking. The path is null only when nothing
        // is exported, as the last test shows.
        val path = runBlocking { WaypointManager.exportWaypointsSinceLastTransferToGeoGsf(app, 0, null) }!!

        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT Ident, machine_name, X_Coord, Y_Coord, Dtime, Operator, gsf_prj_wkid FROM Waypoint", arrayOf()).use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals("Cache", it.getString(0))
                assertEquals("Abatteuse", it.getString(1))
                assertEquals(-71.2, it.getDouble(2), 1e-9)
                assertEquals(46.8, it.getDouble(3), 1e-9)
                // The stored "2026-12-17T10:00:00Z" comes out space-separated, without the Z, at
                // the same hour.
                assertEquals("2026-12-17 10:00:00", it.getString(4))
                assertEquals("Tremblay", it.getString(5))
                // The projection column carries the waypoint table's own wkid.
                assertEquals(table.wkid.toLong(), it.getLong(6))
            }
        }
    }

    @Test
    fun waypointsSentAtTheLastTransferAreNotExportedAgainInQuebec() {
        val zone = TimeZone.getDefault()
        // The default zone is global, so it is restored in finally to keep it from leaking into
        // other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"))
        try {
            val table = GeopackageManager.waypointFeatureTable
            table.deleteAllFeatures()
            table.addFeature(table.createFeature(Geometry.wgs84ToWebMercator(Point(-71.2, 46.8)), mapOf("Label" to "Cache", "TimeStamp" to "2026-12-17T10:00:00Z")))
            // 6:00 in Quebec is 11:00 UTC, after the waypoint.
            AppSettings.instance.lastTransferTimeStamp = LocalDateTime.parse("2026-12-17T06:00:00")

            // The waypoint is older than the last transfer, so there is nothing to export and the
            // result is null.
            assertNull(runBlocking { WaypointManager.exportWaypointsSinceLastTransferToGeoGsf(app, 0, null) })
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
