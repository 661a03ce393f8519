/*
 * Maps stored integer codes to provider types; fromInt throws when no code matches.
 */
package ca.norvatro.gsfmap.location

enum class LocationProviderType(val value: Int) {
    Internal(0),
    GsfGPS(1);

    companion object {
        fun fromInt(value: Int) = LocationProviderType.entries.first { it.value == value }
    }
}
