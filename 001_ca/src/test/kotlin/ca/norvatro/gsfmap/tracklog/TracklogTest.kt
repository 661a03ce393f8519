/*
 * Drives TracklogManager with test fixes and checks what lands in the tracklog table. Fixes are
 * taken only at PDOP 4 or less, and points closer than 5 m to the last one are dropped. A line is
 * saved once it passes 100 points, after a jump of over 100 m, or when the driver changes. Rows
 * older than 120 days are pruned at the next start. setUp reinitialises the map and sets the
 * machine, driver and colour that saved rows carry.
 */
package ca.norvatro.gsfmap.tracklog

import ca.norvatro.gsfmap.MapTestSupport
import ca.norvatro.gsfmap.MapTestSupport.location
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmap.location.gsfgps.GsfGpsService
import mil.nga.sf.LineString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TracklogTest {
    private lateinit var folder: java.io.File

    @Before
    fun setUp() {
        folder = MapTestSupport.initializeMap()
        TracklogManager.useTracklog = true
        TracklogManager.machineName = "M1"
        TracklogManager.driverName = "Driver"
        TracklogManager.tracklogColor = GeopackageManager.Color.BLUE.code
    }

    /**
     * Polls every 10 ms for up to 60 s and returns either way, leaving the failure to the
     * assertion that follows.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun serviceRecordsFixesOnlyWhilePdopIsAtMostFour() {
        Robolectric.buildService(TracklogService::class.java).create()
        LocationManager.locationProviderType = LocationProviderType.GsfGPS
        val provider = GsfGpsService.locationProvider
        // A PDOP of 2.0 is within the limit of 4, so the fixes below are recorded.
        provider._pdopListener!!(2.0)
        for (i in 0..2) {
            provider._locationListener!!.onLocationChanged(location(i * 10.0, 0.0, i.toLong()))
            // Each fix is handled on a worker thread: the next one is sent once it is taken.
            if (i == 0) waitFor { TracklogManager.currentTracklineStartTimestamp != null }
            else waitFor { TracklogManager.currentPoints.size == i }
            Thread.sleep(200)
        }
        // The first fix only seeds the reference, so three fixes give two points.
        assertEquals(2, TracklogManager.currentPoints.size)

        // A PDOP of 4.5 is over the limit, so the fix at 30 is ignored and the count stays at 2.
        provider._pdopListener!!(4.5)
        provider._locationListener!!.onLocationChanged(location(30.0, 0.0, 3))
        Thread.sleep(300)
        assertEquals(2, TracklogManager.currentPoints.size)
    }

    @Test
    fun pointsFiveMetresApartAreSavedAsLinesSplitOnGapsWithTheirAttributes() {
        var t = 0L
        TracklogManager.addPoint(location(0.0, 0.0, t++))
        TracklogManager.addPoint(location(3.0, 0.0, t++)) // closer than 5 m: dropped
        // The fix at 0 seeded the reference, so the fixes at 10 to 1010 give 101 points.
        for (i in 1..101) TracklogManager.addPoint(location(i * 10.0, 0.0, t++))
        assertEquals(101, TracklogManager.currentPoints.size)

        // The 102nd point saves the line (more than 100 points) and opens the next segment.
        TracklogManager.addPoint(location(1020.0, 0.0, t++))
        val rows = GeopackageManager.tracklogFeatureTable.features
        assertEquals(1, rows.size)
        // The saved line has 102 points and ends at 1020. That point also starts the next segment,
        // and it is the one point left.
        assertEquals(102, (rows[0].geometry as LineString).numPoints())
        assertEquals("M1", rows[0].attributes["MACHINE"])
        assertEquals("Driver", rows[0].attributes["OPERATOR"])
        assertEquals(GeopackageManager.Color.BLUE, rows[0].color)
        assertTrue(rows[0].attributes["START_TIMESTAMP"] is Date)
        // Features are handed out in WGS84; the first fix only seeded the reference.
        assertEquals(location(10.0, 0.0, 0).latitude, (rows[0].geometry as LineString).startPoint().y, 1e-6)
        assertEquals(1, TracklogManager.currentPoints.size)

        // A 150 m jump (over 100 m) closes the line without the far point.
        TracklogManager.addPoint(location(1030.0, 0.0, t++))
        // The far point, 150 from 1030 and a minute later, closes the line [1020, 1030] and starts
        // the next segment on its own.
        TracklogManager.addPoint(location(1180.0, 0.0, t++ + 60))
        val lines = GeopackageManager.tracklogFeatureTable.features.map { it.geometry as LineString }
        assertEquals(2, lines.size)
        assertEquals(2, lines[1].numPoints())
        assertEquals(1, TracklogManager.currentPoints.size)
    }

    @Test
    fun aLineClosedByADriverChangeKeepsTheDriverWhoDroveIt() {
        var t = 0L
        // The fixes at 0 to 30 are taken under Driver, and the fix after the change closes that
        // line.
        for (i in 0..3) TracklogManager.addPoint(location(i * 10.0, 0.0, t++))
        TracklogManager.driverName = "Other"
        TracklogManager.addPoint(location(40.0, 0.0, t++))
        assertEquals("Driver", GeopackageManager.tracklogFeatureTable.features.single().attributes["OPERATOR"])
    }

    @Test
    fun rowsOlderThan120DaysArePrunedAtTheNextStart() {
        val table = GeopackageManager.tracklogFeatureTable
        fun row(daysAgo: Long) = table.createFeature(
            LineString(listOf(mil.nga.sf.Point(0.0, 0.0), mil.nga.sf.Point(10.0, 10.0))),
            mapOf(
                "START_TIMESTAMP" to Date.from(LocalDateTime.now().minusDays(daysAgo).atZone(ZoneId.systemDefault()).toInstant()),
                "MACHINE" to "M1"
            )
        )
        // One row is 200 days old, past 120 days, and one is 10 days old, which is kept.
        table.addFeatures(listOf(row(200), row(10)))

        // The next start of the app saves any pending segment, which runs the daily pruning.
        MapTestSupport.initializeMap(folder)
        assertEquals(1, GeopackageManager.tracklogFeatureTable.features.size)
    }
}
