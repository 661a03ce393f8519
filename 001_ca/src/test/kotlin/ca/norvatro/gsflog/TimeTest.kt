/*
 * Checks the Time helpers against GPS fixes built with a chosen position and time. The zone comes
 * from the position. A spot outside the covered region gets the device's default zone instead. The
 * device clock is valid while it stays within two hours of the fix time. Each test changes the JVM
 * default zone, and every test restores it afterwards.
 */
package ca.norvatro.gsflog

import android.location.Location
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeTest {
    /**
     * Read when the instance is built, which JUnit does for each test.
     */
    private val savedDefault = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(savedDefault)

    private fun location(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis()) =
        Location("gps").apply { this.latitude = latitude; this.longitude = longitude; this.time = time }

    @Test
    fun timeZoneComesFromThePositionAndFallsBackToTheDeviceZoneOutsideTheMap() {
        // Paris is made the default so that the fallback can be told apart from the zones of the
        // positions.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        assertEquals("America/Vancouver", Time.getTimeZone(location(49.28, -123.12)).id)
        assertEquals("America/Toronto", Time.getTimeZone(location(45.50, -73.57)).id)
        // Paris lies outside the region the map is built for.
        assertEquals("Europe/Paris", Time.getTimeZone(location(48.85, 2.35)).id)
    }

    @Test
    fun deviceTimeIsValidUntilTwoWholeHoursFromTheGpsTimeInTheZoneOfThePosition() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"))
        val now = System.currentTimeMillis()
        val minute = 60_000L
        // 119 minutes behind is within the limit.
        assertTrue(Time.validateDeviceTimeWithGpsTime(location(45.50, -73.57, now - 119 * minute)))
        // 121 minutes ahead is past it, so the limit holds in both directions.
        assertFalse(Time.validateDeviceTimeWithGpsTime(location(45.50, -73.57, now + 121 * minute)))
        // Same instant, but the device's zone is three hours off the position's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Vancouver"))
        // The instant is the same, yet a device zone three hours off the position's zone makes the
        // time invalid.
        assertFalse(Time.validateDeviceTimeWithGpsTime(location(45.50, -73.57, now)))
    }
}
