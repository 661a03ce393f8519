/*
 * Parses a GSV sentence into up to four satellite records, each built from a four-field block
 * starting at data index 4. A block without an ID, elevation or azimuth yields null and is dropped
 * by satellites. GPS IDs above 32 are retagged as SBAS and renumbered, and GLONASS IDs are shifted
 * down by 64.
 */
package ca.norvatro.gsfmap.location.gsfgps

import ca.norvatro.gsfmap.location.Constellation
import net.samystudio.rxlocationmanager.nmea.Nmea
import net.samystudio.rxlocationmanager.nmea.TokenValidator

class GSV(message: String, throwIfContentInvalid: Boolean = true) : Nmea(message, throwIfContentInvalid) {
    val time: String = data[1]

    /**
     * When a block runs past the end of data, this returns four nulls, so fromIntValues can still
     * read positions 0 through 3 and then returns null; non-numeric fields also become null.
     */
    private val getList = { range: IntRange ->
        if (data.size <= range.last)
            listOf(null, null, null, null)
        else
            data.slice(range).map { it.toIntOrNull() }
    }

    val messageId by lazy { data[2].toInt() }

    val totalMessage by lazy { data[1].toInt() }

    val totalVisibleSv by lazy { data[3].toIntOrNull() }

    val constellation by lazy { Constellation.fromTalkerId(data[0]) }

    val satellite1 by lazy { Satellite.fromIntValues(constellation, getList(4..7)) }

    val satellite2 by lazy { Satellite.fromIntValues(constellation, getList(8..11)) }

    val satellite3 by lazy { Satellite.fromIntValues(constellation, getList(12..15)) }

    val satellite4 by lazy { Satellite.fromIntValues(constellation, getList(16..19)) }

    val satellites get() = listOfNotNull(satellite1, satellite2, satellite3, satellite4)

    data class Satellite(val constellation: Constellation,
                         val id: Int,
                         val elevationInDegrees: Int,
                         val azimuthInDegrees: Int,
                         val snr: Int?) {
        companion object {
            /**
             * Values are read as ID, elevation, azimuth and SNR in that order; a null SNR keeps
             * the satellite, with snr left null.
             */
            fun fromIntValues(constellation: Constellation, values: List<Int?>): Satellite? {
                if (values[0] == null || values[1] == null || values[2] == null)
                    return null

                var id = values[0]!!

                var cons = constellation

                when (constellation) {
                    Constellation.GPS -> {
                        // Example: GPS ID 33 becomes 120 and is tagged SBAS.
                        if (id > 32) {
                            id += 87
                            cons = Constellation.SBAS
                        }
                    }
                    Constellation.GLONASS -> {
                        // Example: GLONASS ID 65 becomes 1.
                        id -= 64
                    }
                    else -> {}
                }

                val elevationInDegrees = values[1]!!

                val azimuthInDegrees = values[2]!!

                val snr = values[3]

                return Satellite(cons, id, elevationInDegrees, azimuthInDegrees, snr)
            }

        }
    }


    override fun getTokenValidators(): Array<TokenValidator> {
        return arrayOf()
    }
}
