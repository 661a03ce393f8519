/*
 * Converts each GnssStatus update into a list with one Satellite for each index from 0 to
 * satelliteCount - 1, and passes the list to the listener. Android constellation types outside the
 * five mapped here, such as QZSS, become UNKNOWN.
 */
package ca.norvatro.gsfmap.location

import android.location.GnssStatus

/**
 * Hands the satellites of each GNSS status update to the listener.
 */
class GnssStatusCallback(private val satellitesListener: (satellites: List<Satellite>) -> Unit) : GnssStatus.Callback() {
    override fun onSatelliteStatusChanged(status: GnssStatus) {
        satellitesListener((0 until status.satelliteCount).map { i ->
            Satellite(
                status.getSvid(i),
                when (status.getConstellationType(i)) {
                    GnssStatus.CONSTELLATION_GPS -> Constellation.GPS
                    GnssStatus.CONSTELLATION_GLONASS -> Constellation.GLONASS
                    GnssStatus.CONSTELLATION_GALILEO -> Constellation.GALILEO
                    GnssStatus.CONSTELLATION_BEIDOU -> Constellation.BEIDOU
                    GnssStatus.CONSTELLATION_SBAS -> Constellation.SBAS
                    else -> Constellation.UNKNOWN
                },
                status.usedInFix(i),
                status.getCn0DbHz(i),
                status.getElevationDegrees(i).toInt(),
                status.getAzimuthDegrees(i).toInt()
            )
        })
    }
}
