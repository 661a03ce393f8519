package ca.norvatro.gsfmap.location

import android.location.OnNmeaMessageListener
import net.samystudio.rxlocationmanager.nmea.GSA

/**
 * Reports the PDOP of each GSA sentence the internal receiver sends.
 */
class NmeaListener(private val pdopListener: (pdop: Double) -> Unit) : OnNmeaMessageListener {
    override fun onNmeaMessage(message: String, timestamp: Long) {
        if (message.length < 6 || message.substring(3, 6) != "GSA") return
        val pdop = try { GSA(message, false).positionDilutionOfPrecision } catch (_: Exception) { null }
        pdop?.let { pdopListener(it) }
    }
}
