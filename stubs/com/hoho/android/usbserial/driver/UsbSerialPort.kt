// Stand-in for usb-serial-for-android's UsbSerialPort (not served by any registry). The line to the device is kept in
// memory: write() holds what the app sends to the device (takeSent() hands it over), receive() hands in what the
// device sends (read() gives it to the app).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class UsbSerialPort(val device: UsbDevice) {
    private val received = LinkedBlockingQueue<Byte>()
    private val sent = ByteArrayOutputStream()
    private var connection: UsbDeviceConnection? = null

    var baudRate = 0
        private set

    fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Already open")
        this.connection = connection
    }

    /** Lets the device go: closes the connection that open() was given. */
    fun close() {
        val connection = connection ?: throw IOException("Already closed")
        this.connection = null
        connection.close()
    }

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        if (connection == null) throw IOException("Not open")
        if (dataBits != DATABITS_8 || stopBits != STOPBITS_1 || parity != PARITY_NONE)
            throw UnsupportedOperationException("Only 8N1")
        this.baudRate = baudRate
    }

    /** Waits up to timeout ms for the first byte, then takes what is there, up to dest's size. */
    fun read(dest: ByteArray, timeout: Int): Int {
        if (connection == null) throw IOException("Not open")
        dest[0] = received.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        var count = 1
        while (count < dest.size) {
            dest[count] = received.poll() ?: break
            count++
        }
        return count
    }

    fun write(src: ByteArray, timeout: Int) {
        if (connection == null) throw IOException("Not open")
        synchronized(sent) { sent.write(src) }
    }

    /** Bytes the device sends to the app. */
    fun receive(bytes: ByteArray) = bytes.forEach { received.put(it) }

    /** Bytes the app has written to the device since the last call. */
    fun takeSent(): ByteArray = synchronized(sent) { sent.toByteArray().also { sent.reset() } }

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
