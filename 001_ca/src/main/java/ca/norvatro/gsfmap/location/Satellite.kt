/*
 * One satellite's state; snr holds the C/N0 in dB-Hz from GnssStatus.
 */
package ca.norvatro.gsfmap.location

data class Satellite(
    val id: Int,
    val constellation: Constellation,
    val usedInFix: Boolean,
    val snr: Float,
    val elevation: Int,
    val azimuth: Int
)
