// Stand-in for the NMEA sentence classes of RxLocationManager (net.samystudio.rxlocationmanager:rxlocationmanager-nmea,
// not served by any registry): splits a "$...*hh" sentence into its fields, checks its XOR checksum and the
// subclass's field validators.
package net.samystudio.rxlocationmanager.nmea

class NmeaException(message: String) : Exception(message)

abstract class Nmea(message: String, throwIfContentInvalid: Boolean = true) {
    /** Fields between '$' and '*': data[0] is the talker and sentence type, e.g. "GPGGA". */
    val data: List<String>

    init {
        val line = message.trim()
        val star = line.lastIndexOf('*')
        if (!line.startsWith("$") || star < 0 || star + 3 > line.length)
            throw NmeaException("Not an NMEA sentence: $message")
        val body = line.substring(1, star)
        val expected = line.substring(star + 1, star + 3).toIntOrNull(16)
        val actual = body.fold(0) { sum, c -> sum xor c.code }
        if (expected != actual)
            throw NmeaException("Bad checksum in: $message")
        data = body.split(',')
        if (throwIfContentInvalid) {
            getTokenValidators().forEachIndexed { i, validator ->
                if (!validator.validate(data.getOrElse(i) { "" }))
                    throw NmeaException("Invalid field $i in: $message")
            }
        }
    }

    /** One validator per field, from data[0] on. */
    protected abstract fun getTokenValidators(): Array<TokenValidator>

    companion object {
        internal fun typeValidator(type: String) = object : TokenValidator {
            override fun validate(token: String) = token.length == 5 && token.endsWith(type)
        }
        internal val any = object : TokenValidator {
            override fun validate(token: String) = true
        }
        internal val number = object : TokenValidator {
            override fun validate(token: String) = token.isEmpty() || token.toDoubleOrNull() != null
        }
        internal fun oneOf(vararg values: String) = object : TokenValidator {
            override fun validate(token: String) = token.isEmpty() || token in values
        }

        /** "ddmm.mmmm" / "dddmm.mmmm" with hemisphere to signed decimal degrees. */
        internal fun degrees(value: String, hemisphere: String): Double? {
            val v = value.toDoubleOrNull() ?: return null
            val deg = (v / 100).toInt()
            val decimal = deg + (v - deg * 100) / 60.0
            return if (hemisphere == "S" || hemisphere == "W") -decimal else decimal
        }
    }
}
