// Stand-in for usb-serial-for-android's SerialInputOutputManager (not served by any registry): a thread that reads
// the port and hands each chunk to the listener, and writes what writeAsync queued in mWriteBuffer (FMService reads
// that buffer's free space through reflection).
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.nio.ByteBuffer

class SerialInputOutputManager(private val port: UsbSerialPort) {
    enum class State { STOPPED, STARTING, RUNNING, STOPPING }

    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    var readTimeout = 0
    var writeTimeout = 0

    @Volatile
    var listener: Listener? = null

    @Volatile
    var state = State.STOPPED
        private set

    private val mReadBuffer = ByteArray(4096)
    private val mWriteBuffer: ByteBuffer = ByteBuffer.allocate(4096)

    fun writeAsync(data: ByteArray) {
        synchronized(mWriteBuffer) { mWriteBuffer.put(data) }
    }

    fun start() {
        check(state == State.STOPPED) { "already started" }
        state = State.STARTING
        Thread(::run, "SerialInputOutputManager").start()
    }

    fun stop() {
        if (state == State.RUNNING) state = State.STOPPING
    }

    private fun run() {
        state = State.RUNNING
        try {
            while (state == State.RUNNING) {
                val length = port.read(mReadBuffer, readTimeout)
                if (length > 0) listener?.onNewData(mReadBuffer.copyOf(length))
                val toWrite = synchronized(mWriteBuffer) {
                    mWriteBuffer.flip()
                    ByteArray(mWriteBuffer.remaining()).also { mWriteBuffer.get(it); mWriteBuffer.clear() }
                }
                if (toWrite.isNotEmpty()) port.write(toWrite, writeTimeout)
            }
        } catch (e: Exception) {
            listener?.onRunError(e)
        } finally {
            state = State.STOPPED
        }
    }
}
