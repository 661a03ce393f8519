// Stand-in for RxLocationManager's GGA sentence (see Nmea.kt): fix quality, position, satellites, altitude.
package net.samystudio.rxlocationmanager.nmea

class GGA(message: String, throwIfContentInvalid: Boolean = true) : Nmea(message, throwIfContentInvalid) {
    enum class Quality {
        FIX_NOT_AVAILABLE, GPS_FIX, DIFFERENTIAL_GPS_FIX, PPS_FIX, REAL_TIME_KINEMATIC,
        FLOAT_RTK, ESTIMATED_DEAD_RECKONING, MANUAL_INPUT_MODE, SIMULATION_MODE
    }

    val quality: Quality get() = Quality.entries.getOrElse(data[6].toIntOrNull() ?: 0) { Quality.FIX_NOT_AVAILABLE }
    val latitude: Double? get() = degrees(data[2], data[3])
    val longitude: Double? get() = degrees(data[4], data[5])
    val satelliteCount: Int get() = data[7].toIntOrNull() ?: 0
    val altitude: Double? get() = data.getOrNull(9)?.toDoubleOrNull()

    override fun getTokenValidators(): Array<TokenValidator> = arrayOf(
        typeValidator("GGA"), number, number, oneOf("N", "S"), number, oneOf("E", "W"), number, number, number, number
    )
}
