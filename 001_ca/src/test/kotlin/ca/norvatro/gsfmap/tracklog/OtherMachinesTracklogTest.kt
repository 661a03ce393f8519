/*
 * Checks how the tracks of other machines are imported. Points read from a channel become one
 * stored line per machine and colour, with duplicates and points over 30 days old left out.
 * Importing the same received geopackage twice adds no second row.
 */
package ca.norvatro.gsfmap.tracklog

import ca.norvatro.gsfmap.MapTestSupport
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager.Companion.GsfLogPoint
import kotlinx.coroutines.channels.Channel
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import mil.nga.sf.LineString
import mil.nga.sf.Point
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtherMachinesTracklogTest {
    @Test
    fun pointsOfAnotherMachineAreStoredAsLinesAndPrunedAfter30Days() = runBlocking {
        MapTestSupport.initializeMap()
        // This machine is M1, so the M2 points count as another machine's.
        TracklogManager.machineName = "M1"
        val recent = System.currentTimeMillis() - 3_600_000L
        val old = System.currentTimeMillis() - 40L * 24 * 3_600_000L

        // UNLIMITED lets every send below return at once; a rendezvous channel would suspend the
        // first send forever, since nothing receives until the import runs.
        val points = Channel<GsfLogPoint>(Channel.UNLIMITED)
        for (i in 0..2) points.send(GsfLogPoint("M2", "RED", 46.8 + i * 0.0001, -71.2, recent, i))
        points.send(GsfLogPoint("M2", "RED", 46.8, -71.2, recent, 0)) // received twice: stored once
        for (i in 0..1) points.send(GsfLogPoint("M2", "RED", 46.9 + i * 0.0001, -71.2, old, i))
        // Closing the channel lets the import finish once it has read every point.
        points.close()
        OtherMachinesTracklogManager.importGsfLogPoints(points)

        val db = GeopackageManager.otherTracklineFeatureTable.featureDao.db
        val stored = db.rawQuery("SELECT COUNT(*) FROM OTHER_TRACKPOINT", arrayOf()).use { it.moveToFirst(); it.getInt(0) }
        // Three, because the repeated first point and the two 40-day-old points are not kept.
        assertEquals(3, stored)
        val line = GeopackageManager.otherTracklineFeatureTable.features.single()
        assertEquals("M2", line.attributes["MACHINE"])
        assertEquals(GeopackageManager.Color.RED, line.color)
        assertEquals(3, (line.geometry as LineString).numPoints())
        // The line starts at the first point's latitude, since y is latitude.
        assertEquals(46.8, (line.geometry as LineString).startPoint().y, 1e-6)

        val entry = OtherMachinesTracklogManager.getMachineEntries().single()
        assertEquals("M2", entry.name)
        assertEquals(GeopackageManager.Color.RED.hex, entry.color)
    }

    @Test
    fun importingTheSameGeopackageTwiceKeepsOneRowPerLine() = runBlocking {
        val maps = MapTestSupport.initializeMap()
        TracklogManager.machineName = "M1"
        val lines = GeopackageManager.otherTracklineFeatureTable
        lines.addFeature(lines.createFeature(LineString(listOf(Point(0.0, 0.0), Point(10.0, 10.0))), mapOf("MACHINE" to "Porteur-5", "START_TIMESTAMP" to Date())))
        // A data.gpkg received from a device, holding the line as this machine does.
        val received = File(maps, "data.gpkg").copyTo(File(maps, "GsfImport/data.gpkg"))

        repeat(2) { OtherMachinesTracklogManager.importGeopackage(received.absolutePath) }

        assertEquals(1, lines.features.size)
    }
}
