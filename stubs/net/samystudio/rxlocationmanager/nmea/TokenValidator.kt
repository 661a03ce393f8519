// Stand-in for RxLocationManager's NMEA field validator (see Nmea.kt).
package net.samystudio.rxlocationmanager.nmea

interface TokenValidator {
    fun validate(token: String): Boolean
}
