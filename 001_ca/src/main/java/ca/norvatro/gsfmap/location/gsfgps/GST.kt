/*
 * Reads two fields of a GST sentence, data indices 6 and 7, as doubles; the empty validator array
 * skips token checks.
 */
package ca.norvatro.gsfmap.location.gsfgps

import net.samystudio.rxlocationmanager.nmea.Nmea
import net.samystudio.rxlocationmanager.nmea.TokenValidator

class GST(message: String, throwIfContentInvalid: Boolean = true) : Nmea(message, throwIfContentInvalid) {
    /**
     * Because the value is lazy, a missing or non-numeric field throws only on first read.
     */
    val stdLat by lazy { data[6].toDouble() }

    val stdLong by lazy { data[7].toDouble() }

    override fun getTokenValidators(): Array<TokenValidator> {
        return arrayOf()
    }
}
