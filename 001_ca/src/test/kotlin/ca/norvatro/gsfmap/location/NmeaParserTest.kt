/*
 * Feeds NMEA sentences to an NmeaParser bound to GsfGpsService's location provider and reads the
 * results back from LocationManager. setUp chooses the GsfGPS provider type before it builds the
 * parser. In these tests a location appears only after an RMC, which supplies the date and time,
 * is followed by a GGA that has a fix and a valid checksum. GSV, GSA and GST sentences in the same
 * epoch fill in the satellites, PDOP and EHE.
 */
package ca.norvatro.gsfmap.location

import ca.norvatro.gsfmap.MapTestSupport
import ca.norvatro.gsfmap.location.gsfgps.GsfGpsService
import ca.norvatro.gsfmap.location.gsfgps.NmeaParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NmeaParserTest {
    private lateinit var parser: NmeaParser

    /** The sentence with its "*hh" checksum. */
    private fun nmea(body: String) = "$" + body + "*%02X".format(body.fold(0) { sum, c -> sum xor c.code })

    @Before
    fun setUp() {
        MapTestSupport.initializeMap()
        LocationManager.locationProviderType = LocationProviderType.GsfGPS
        // As GsfGpsService does with each line read from the receiver.
        parser = NmeaParser(GsfGpsService.locationProvider)
    }

    @Test
    fun sentencesOfAnEpochGiveLocationSatellitesPdopAndEhe() {
        parser.parseLine(nmea("GNRMC,123519.50,A,4648.000,N,07112.000,W,0.0,0.0,170324,,,A"))
        parser.parseLine(nmea("GPGSV,1,1,02,05,45,120,40,40,30,200,35"))
        parser.parseLine(nmea("GLGSV,1,1,01,70,60,090,38"))
        parser.parseLine(nmea("GNGSA,A,3,05,,,,,,,,,,,,1.8,1.0,1.5"))
        parser.parseLine(nmea("GNGST,123519.50,1.0,1.0,1.0,0.0,3.0,4.0,5.0"))
        // The GGA comes last in the epoch and completes the location.
        parser.parseLine(nmea("GNGGA,123519.50,4648.000,N,07112.000,W,1,09,1.0,120.5,M,-30.0,M,,"))

        val location = LocationManager.currentLocation!!
        // 4648.000 N is 46° + 48/60 = 46.8, and 07112.000 W is -(71 + 12/60) = -71.2.
        assertEquals(46.8, location.latitude, 1e-9)
        assertEquals(-71.2, location.longitude, 1e-9)
        assertEquals(120.5, location.altitude, 1e-9)
        // 2024-03-17 12:35:19.500 UTC
        assertEquals(1710678919500L, location.time)
        // Nine satellites, taken from the "09" field of the GGA.
        assertEquals(9, with(LocationManager) { location.getSatelliteCount() })
        // The first of the three DOP values in the GSA, 1.8.
        assertEquals(1.8, LocationManager.currentPDOP!!, 1e-9)
        assertEquals(5.0, LocationManager.currentEHE!!, 1e-9)

        val satellites = LocationManager.currentSatellites.associateBy { it.id }
        // GPGSV ids 5 and 40 and GLGSV id 70 become 5, 127 and 6. NMEA ids 33–64 map to SBAS
        // numbers 87 higher, and 70 - 64 gives 6.
        assertEquals(setOf(5, 127, 6), satellites.keys)
        // Id 5 is listed in the GSA, so it counts as used in the fix.
        assertEquals(true, satellites[5]!!.usedInFix)
        // GPS ids above 32 are SBAS (always counted as used); GLONASS ids are shifted by 64.
        assertEquals(Constellation.SBAS, satellites[127]!!.constellation)
        assertEquals(true, satellites[127]!!.usedInFix)
        assertEquals(Constellation.GLONASS, satellites[6]!!.constellation)
    }

    @Test
    fun noLocationWithoutFixWithoutTimeOrWithABadChecksum() {
        val gga = nmea("GNGGA,123519.50,4648.000,N,07112.000,W,1,09,1.0,120.5,M,-30.0,M,,")
        // No RMC since the last GGA: the time is unknown.
        parser.parseLine(gga)
        assertNull(LocationManager.currentLocation)

        parser.parseLine(nmea("GNRMC,123519.50,A,4648.000,N,07112.000,W,0.0,0.0,170324,,,A"))
        // Fix quality 0 means no fix, so no location is made.
        parser.parseLine(nmea("GNGGA,123519.50,4648.000,N,07112.000,W,0,00,,,M,,M,,"))
        assertNull(LocationManager.currentLocation)

        parser.parseLine(nmea("GNRMC,123519.50,A,4648.000,N,07112.000,W,0.0,0.0,170324,,,A"))
        // The two hex digits are replaced with "00". The test relies on "00" not being the true
        // checksum of this sentence.
        parser.parseLine(gga.dropLast(2) + "00")
        assertNull(LocationManager.currentLocation)
    }
}
