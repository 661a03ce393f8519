// Stand-in for RxLocationManager's RMC sentence (see Nmea.kt): UTC time and date fields as sent.
package net.samystudio.rxlocationmanager.nmea

class RMC(message: String, throwIfContentInvalid: Boolean = true) : Nmea(message, throwIfContentInvalid) {
    /** hhmmss(.ss) */
    val time: String get() = data[1]
    /** ddmmyy */
    val date: String get() = data[9]

    override fun getTokenValidators(): Array<TokenValidator> = arrayOf(
        typeValidator("RMC"), number, oneOf("A", "V"), number, oneOf("N", "S"), number, oneOf("E", "W"),
        number, number, any
    )
}
