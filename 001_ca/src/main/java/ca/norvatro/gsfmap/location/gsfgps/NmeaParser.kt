/*
 * Turns NMEA sentences, fed one line at a time, into location, satellite, PDOP and
 * horizontal-error callbacks on the location provider. RMC sentences set the fix time. GSV and GSA
 * sentences add to the lists of satellites in view and satellite IDs used for the fix. A GGA
 * sentence then sends those satellites to the listener, clears both lists and reports a location.
 * For a location to be reported, an RMC must come before the GGA in the same cycle, because every
 * GGA clears the stored time.
 */
package ca.norvatro.gsfmap.location.gsfgps

import android.location.Location
import android.os.Bundle
import android.util.Log

import ca.norvatro.gsfmap.location.Constellation
import ca.norvatro.gsfmap.location.Satellite

import java.util.Calendar
import java.util.TimeZone
import java.time.ZoneId

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

import net.samystudio.rxlocationmanager.nmea.GGA
import net.samystudio.rxlocationmanager.nmea.GSA
import net.samystudio.rxlocationmanager.nmea.RMC

class NmeaParser(internal val locationProvider: GsfGpsService.Companion.GsfGpsLocationProvider) {
    private var epoch: Long? = null
    private val satellitesInView = mutableListOf<GSV.Satellite>()
    private val satelliteIdsUsedForFix = mutableListOf<Int>()

    fun parseLine(line: String) {
        try {
            when {
                line.startsWith("\$GNGGA") -> {
                    parseGGA(line)
                }
                // This matches GSV from any talker prefix, while the other sentences are accepted
                // only with the GN prefix.
                line.contains("GSV") -> {
                    parseGSV(line)
                }
                line.startsWith("\$GNGSA") -> {
                    parseGSA(line)
                }
                line.startsWith("\$GNRMC") -> {
                    parseRMC(line)
                }
                line.startsWith("\$GNGST") -> {
                    parseGST(line)
                }
            }
        } catch (e: Exception) {
            // A line that fails to parse is logged and dropped, and the satellite lists and time
            // built so far are kept.
            Log.e("GSFMAP", e.message, e)
        }
    }

    private fun parseGGA(line: String) {
        try {
            val mappedSatellites = satellitesInView.map { s ->
                val isFix = satelliteIdsUsedForFix.contains(s.id) || s.constellation == Constellation.SBAS
                return@map Satellite(s.id, s.constellation, isFix, s.snr?.toFloat() ?: 0f, s.elevationInDegrees, s.azimuthInDegrees)
            }
            // When several satellites share an ID, even across constellations, distinctBy keeps
            // only the first one.
            locationProvider._satellitesListener?.invoke(mappedSatellites.distinctBy { s -> s.id })
            // The lists are cleared before the fix check, so each GGA ends one cycle whether or
            // not a location follows.
            satellitesInView.clear()
            satelliteIdsUsedForFix.clear()
            val gga = GGA(line)
            if (gga.quality == GGA.Quality.FIX_NOT_AVAILABLE) {
                return
            }
            val latitude = gga.latitude
            val longitude = gga.longitude
            val epoch = epoch
            // epoch is null here when no RMC was parsed since the last GGA.
            if (latitude == null || longitude == null || epoch == null) {
                return
            }
            val location = Location("GSFGPS")
            location.latitude = latitude
            location.longitude = longitude
            location.time = epoch
            location.extras = Bundle().apply {
                putInt("satellites", gga.satelliteCount)
            }
            gga.altitude?.let { location.altitude = it }
            locationProvider._locationListener?.onLocationChanged(location)
        } finally {
            // This runs on every exit, including the early returns and exceptions, so a time is
            // never reused for a later GGA.
            this.epoch = null
        }
    }

    private fun parseGSV(line: String) {
        satellitesInView += GSV(line).satellites
    }

    private fun parseGSA(line: String) {
        val gsa = GSA(line)

        satelliteIdsUsedForFix.addAll(listOfNotNull(
            gsa.satellite1, gsa.satellite2, gsa.satellite3, gsa.satellite4,
            gsa.satellite5, gsa.satellite6, gsa.satellite7, gsa.satellite8,
            gsa.satellite9, gsa.satellite10, gsa.satellite11, gsa.satellite12
        ))

        gsa.positionDilutionOfPrecision?.let { locationProvider._pdopListener?.invoke(it) }
    }

    private fun parseRMC(line: String) {
        val rmc = RMC(line)

        // For a time of "123519.45" this gives 12:35:19, with second 19 and millisecond 450.
        val hour = rmc.time.substring(0, 2).toInt()
        val minute = rmc.time.substring(2, 4).toInt()
        val second = rmc.time.substring(4).toDouble().toInt()
        val millisecond = ((rmc.time.substring(4).toDouble() - second) * 1000.0).roundToInt()

        val day = rmc.date.substring(0, 2).toInt()
        val month = rmc.date.substring(2, 4).toInt()
        // The two-digit year is taken as 20yy, so a date of "230394" becomes 23 March 2094.
        val year = rmc.date.substring(4, 6).toInt() + 2000

        // GPS reports in UTC
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of("UTC")))
        calendar[Calendar.YEAR] = year
        // Calendar months start at zero.
        calendar[Calendar.MONTH] = month - 1
        calendar[Calendar.DAY_OF_MONTH] = day
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        calendar[Calendar.SECOND] = second
        calendar[Calendar.MILLISECOND] = millisecond

        epoch = calendar.timeInMillis
    }

    private fun parseGST(line: String) {
        val gst = GST(line)
        // The horizontal error is the root of the summed squared latitude and longitude
        // deviations, so 3 and 4 give 5.
        val ehe = sqrt(gst.stdLat.pow(2.0) + gst.stdLong.pow(2.0))
        locationProvider._eheListener?.invoke(ehe)
    }
}
