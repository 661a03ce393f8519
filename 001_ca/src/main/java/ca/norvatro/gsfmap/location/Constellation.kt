package ca.norvatro.gsfmap.location

enum class Constellation {
    GPS,
    GLONASS,
    GALILEO,
    BEIDOU,
    SBAS,
    UNKNOWN;

    companion object {
        /**
         * Reads the talker ID, the first two letters of an NMEA sentence type such as "GPGSV".
         */
        fun fromTalkerId(type: String): Constellation = when (type.take(2)) {
            "GP" -> GPS
            "GL" -> GLONASS
            "GA" -> GALILEO
            "GB", "BD" -> BEIDOU
            else -> UNKNOWN
        }
    }
}
