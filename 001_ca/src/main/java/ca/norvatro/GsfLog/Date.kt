/*
 * Turns Calendar instants into text labels. The date-only and date-time labels use the device's
 * default zone. The UTC and ISO labels are fixed to UTC.
 */
package ca.norvatro.gsflog

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.GregorianCalendar

class Date {
    companion object {
        const val DATE_PATTERN = "yyyy-MM-dd"
        const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
        /**
         * T and Z are quoted literals, so the trailing Z is accurate only because formatting uses
         * the UTC zone.
         */
        const val DATE_TIME_ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"

        fun getDateDisplayLabel(calendar: Calendar): String {
            // Converts to the default zone before formatting, so 23:30 UTC on a device at UTC+2
            // shows the following day's date.
            return DateTimeFormatter.ofPattern(DATE_PATTERN).withZone(ZoneId.systemDefault()).format(calendar.toInstant())
        }

        fun getDateTimeDisplayLabel(gregorianCalendar: GregorianCalendar): String {
            return DateTimeFormatter.ofPattern(DATE_TIME_PATTERN).withZone(ZoneId.systemDefault()).format(gregorianCalendar.toInstant())
        }

        fun getDateTimeDisplayLabelUTC(gregorianCalendar: GregorianCalendar): String {
            // Uses the same pattern as the local label, but a device at UTC+2 showing 14:00 gets
            // 12:00 here.
            return DateTimeFormatter.ofPattern(DATE_TIME_PATTERN).withZone(ZoneId.of("UTC"))
                .format(gregorianCalendar.toInstant())
        }

        fun getDateTimeDisplayLabelISO(gregorianCalendar: GregorianCalendar): String {
            return DateTimeFormatter.ofPattern(DATE_TIME_ISO_PATTERN)
                .withZone(ZoneId.of("UTC"))
                .format(gregorianCalendar.toInstant())
        }
    }
}
