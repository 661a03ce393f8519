// Stand-in for RxLocationManager's GSA sentence (see Nmea.kt): ids of the satellites used and the dilutions.
package net.samystudio.rxlocationmanager.nmea

class GSA(message: String, throwIfContentInvalid: Boolean = true) : Nmea(message, throwIfContentInvalid) {
    private fun id(n: Int) = data.getOrNull(2 + n)?.toIntOrNull()

    val satellite1 get() = id(1)
    val satellite2 get() = id(2)
    val satellite3 get() = id(3)
    val satellite4 get() = id(4)
    val satellite5 get() = id(5)
    val satellite6 get() = id(6)
    val satellite7 get() = id(7)
    val satellite8 get() = id(8)
    val satellite9 get() = id(9)
    val satellite10 get() = id(10)
    val satellite11 get() = id(11)
    val satellite12 get() = id(12)
    val positionDilutionOfPrecision: Double? get() = data.getOrNull(15)?.toDoubleOrNull()

    override fun getTokenValidators(): Array<TokenValidator> = arrayOf(
        typeValidator("GSA"), oneOf("A", "M"), oneOf("1", "2", "3"),
        number, number, number, number, number, number, number, number, number, number, number, number,
        number, number
    )
}
