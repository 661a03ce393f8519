/*
 * Finds a location's time zone with an offline zone map and uses it to compare GPS time with the
 * device clock. It also detects the device clock being set back by storing the last seen time in
 * AppSettings. Both checks use a two-hour threshold in whole hours.
 */
package ca.norvatro.gsflog

import android.location.Location
import android.util.Log
import ca.norvatro.gsflog.Settings.AppSettings
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.TimeZone
import kotlin.LazyThreadSafetyMode
import kotlin.math.abs
import us.dustinj.timezonemap.TimeZoneMap

class Time {
    companion object {
        const val MINIMUM_TIME_SHIFT_IN_HOURS_BEFORE_ERROR = 2

        /**
         * Built once on first use and guarded against concurrent first access. It covers only the
         * given latitude/longitude box, and lookups that find no zone fall back to the device
         * zone.
         */
        private val _map by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TimeZoneMap.forRegion(22.0, -145.0, 75.0, -50.0) }

        fun initialize() {
            // Reading timeZones forces the lazy map to load here rather than on the first location
            // lookup.
            Log.i("GSFLOG_TIME", _map.timeZones.joinToString { it.zoneId })
        }

        fun getTimeZone(location: Location): TimeZone {
            return try {
                val zoneId = _map.getOverlappingTimeZone(location.latitude, location.longitude)?.zoneId

                if (zoneId == null) {
                    TimeZone.getDefault()
                } else {
                    TimeZone.getTimeZone(zoneId)
                }
            } catch (ignored : Exception) {
                TimeZone.getDefault()
            }
        }

        fun getLocalTimeFromLocation(location: Location): LocalDateTime {
            val timeZone = getTimeZone(location)
            val utcTime = Calendar.getInstance()
            utcTime.timeInMillis = location.time
            return LocalDateTime.from(utcTime.toInstant().atZone(timeZone.toZoneId()))
        }

        fun validateDeviceTimeWithGpsTime(location: Location): Boolean {
            val gpsTime = getLocalTimeFromLocation(location)
            val deviceTime = LocalDateTime.now()

            // toHours truncates, so a gap of 1 h 59 min gives 1 and passes, while 2 h 0 min gives
            // 2 and fails.
            val deltaInHours = abs(Duration.between(gpsTime, deviceTime).toHours())

            return deltaInHours < MINIMUM_TIME_SHIFT_IN_HOURS_BEFORE_ERROR
        }

        fun deviceTimeBackwardsShiftDetected(): Boolean {
            try {
                val deviceTime = LocalDateTime.now()
                val lastLocalTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(AppSettings.instance.lastLocalTime), ZoneId.systemDefault())
                // The delta is positive only when the stored time is later than now. A clock moved
                // back 3 h gives 3 > 2 (true), but exactly 2 h is not reported.
                val deltaInHours = Duration.between(deviceTime, lastLocalTime).toHours()
                Log.i("GSFLOG_TEST", "time delta = $deltaInHours")

                return deltaInHours > MINIMUM_TIME_SHIFT_IN_HOURS_BEFORE_ERROR
            }
            finally {
                // Because this runs in finally, the current time is stored on every call, even if
                // the check throws.
                AppSettings.instance.lastLocalTime = Calendar.getInstance().timeInMillis
            }
        }
    }
}
