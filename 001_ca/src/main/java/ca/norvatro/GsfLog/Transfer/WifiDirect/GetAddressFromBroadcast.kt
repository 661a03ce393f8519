/*
 * Waits up to five seconds for one UDP datagram on port 51234 and returns the sender's address, or
 * null on a timeout or any error.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflibrary.LogManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.logging.Level

internal suspend fun listenForBroadcastAddress(): String? {
    try {
        val port = 51234
        var ipAddress: String? = null
        try {
            LogManager.logMessage("Listening for udp broadcast...", Level.INFO)
            val socket = DatagramSocket(port, InetAddress.getByName("0.0.0.0"))
            // use closes the socket on every path, which frees the port for the next call.
            socket.use { socket ->
                socket.broadcast = true
                socket.soTimeout = 5000
                // Only the sender address is read; the payload is ignored, and anything past 512
                // bytes is cut off.
                val receiveBuffer = ByteArray(512)
                val packet = DatagramPacket(receiveBuffer, receiveBuffer.size)
                socket.receive(packet)

                LogManager.logMessage("Udp broadcast received. Address: ${packet.address.hostAddress}", Level.INFO)
                ipAddress = packet.address.hostAddress
            }

        }
        catch(ioex:Exception) { return null }
        return ipAddress
    } catch (e: Exception) {
        return null
    }
}
