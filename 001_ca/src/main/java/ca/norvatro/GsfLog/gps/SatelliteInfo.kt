/*
 * Holds a satellite's id, elevation, azimuth and in-use flag, and renders them as one text line.
 */
package ca.norvatro.gsflog.gps

class SatelliteInfo(val id: String, var elevation: Int, var azimuth: Int, var isUsed: Boolean) {

    fun setInUse(isInUse: Boolean) {
        this.isUsed = isInUse
    }

    override fun toString(): String {
        // Formats with the default locale, so digits may differ by device language.
        return String.format("%s -> El:%d  Az:%d  is used: %s", id, elevation, azimuth, isUsed)
    }
}
