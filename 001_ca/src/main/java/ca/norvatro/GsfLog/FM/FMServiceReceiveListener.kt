/*
 * Splits bytes from a USB serial connection into lines ending in a separator byte, and handles
 * each complete line. A line that parses as a ping updates that machine's location. If
 * SEND_AFTER_PING is on and the per-machine delay has passed, it also starts FMService.sendData on
 * the service's coroutine scope. When receiving is enabled, any other line is tried as a gsflog
 * point and then as a gsfnav point. Gsflog points go to the _gsfLogPoints channel. Gsfnav points
 * are held per machine in the service's map until the service's point timer flushes them.
 */
package ca.norvatro.gsflog.FM

import android.os.SystemClock
import android.util.Log
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.FM.FMService.Companion.DELAY_BETWEEN_SEND_AFTER_PING_RECEIVED_IN_MINUTES
import ca.norvatro.gsflog.FM.FMService.Companion.LINE_SEPARATOR
import ca.norvatro.gsflog.FM.FMService.Companion.SEND_AFTER_PING
import ca.norvatro.gsflog.FM.FMService.Companion._gsfLogPoints
import ca.norvatro.gsflog.FM.FMService.Companion.gsflogPointFromBytes
import ca.norvatro.gsflog.FM.FMService.Companion.gsfnavPointFromBytes
import ca.norvatro.gsflog.FM.FMService.Companion.showDebugToast
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.tracklog.OtherMachinesLocationManager
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.launch

class ReceiveListener(private val service: FMService) : SerialInputOutputManager.Listener {
    /**
     * Holds each received byte not yet consumed, including a partial line that waits for later
     * data. _lineBytes collects the current line without its separator.
     */
    private val _currentBytes = ConcurrentLinkedQueue<Byte>()
    private val _lineBytes: MutableList<Byte> = mutableListOf()

    override fun onNewData(data: ByteArray) {
        try {
            // This is set before parsing, so any incoming bytes count as activity, even when they
            // form no complete line or parsing throws.
            service.lastDataReceivedTimeStamp = SystemClock.elapsedRealtime()

            _currentBytes.addAll(data.toTypedArray())

            // each complete line is a ping or a point packet
            while (_currentBytes.contains(LINE_SEPARATOR)) {
                // The loop runs only while a separator is queued, so remove() never meets an empty
                // queue. For example, data A B sep C handles the line A B and leaves C queued.
                val b = _currentBytes.remove()
                if (b == LINE_SEPARATOR) {
                    // process data
                    val bytes = _lineBytes.toByteArray()
                    _lineBytes.clear()
                    // Ping parsing comes first, so only lines that are not pings are treated as
                    // points.
                    val pingPacket = FMService.Companion.Ping.fromBytes(bytes)
                    if (pingPacket != null) {
                        Log.i("GSFLOG_FM", "received ping from ${pingPacket.machine}")
                        OtherMachinesLocationManager.onOtherMachineLocationReceived(pingPacket.machine, pingPacket.type, pingPacket.latitude, pingPacket.longitude)

                        // got a ping packet
                        val now = SystemClock.elapsedRealtime()
                        val lastPointsSentForPing =
                            service._lastPingResponseTimeStampPerMachine[pingPacket.machine]
                        if (SEND_AFTER_PING) {
                            // The delay is converted from minutes to milliseconds. For example, a
                            // delay of 5 gives 300000 ms, so a second ping from the same machine
                            // within five minutes sends nothing. A machine with no recorded
                            // timestamp always gets a response.
                            if (lastPointsSentForPing != null && now - lastPointsSentForPing <= DELAY_BETWEEN_SEND_AFTER_PING_RECEIVED_IN_MINUTES * 60 * 1000) {
                                showDebugToast(
                                    "not sending points in response to ping from ${pingPacket.machine}, not enough time since last transfer",
                                    service._coroutineScope
                                )
                                Log.i(
                                    "GSFLOG_FM",
                                    "not sending points in response to ping from ${pingPacket.machine}, not enough time since last transfer"
                                )
                            } else {
                                showDebugToast(
                                    "sending points in response to ping from ${pingPacket.machine}",
                                    service._coroutineScope
                                )
                                Log.i(
                                    "GSFLOG_FM",
                                    "sending points in response to ping from ${pingPacket.machine}"
                                )
                                // The timestamp is stored before the send coroutine runs, so pings
                                // that arrive meanwhile are throttled too.
                                service._lastPingResponseTimeStampPerMachine[pingPacket.machine] =
                                    now

                                Log.i(
                                    "GSFLOG_FM",
                                    "ping received: ${pingPacket.machine}, sending points"
                                )

                                service._coroutineScope.launch {
                                    FMService.sendData()
                                }
                            }
                        }
                    } else {
                        if (AppSettings.instance.FMTransferReceive) {
                            val gsflogPoint = gsflogPointFromBytes(bytes)
                            val gsfnavPoint =
                                if (gsflogPoint == null) gsfnavPointFromBytes(bytes) else null

                            if (gsflogPoint == null && gsfnavPoint == null) {
                                service.fmModuleWindow?.let {
                                    it.errorCount++
                                }
                            } else {
                                service.showWindow()
                                // Cancelling and then starting restarts the one-second countdown.
                                // Buffered gsfnav points are therefore flushed only after a second
                                // passes without a parsed point.
                                service._pointReceivedTimer.cancel()
                                service._pointReceivedTimer.start()
                                service.fmModuleWindow?.let {
                                    it.inputCount++
                                }
                            }
                            if (gsflogPoint != null) {
                                service.fmModuleWindow?.let {
                                    it.machineName = gsflogPoint.machine
                                }
                                service._coroutineScope.launch {
                                    _gsfLogPoints.send(gsflogPoint)
                                }
                            } else if (gsfnavPoint != null) {
                                // This locks the same map that PointReceivedTimer copies and
                                // clears, so an add cannot interleave with that copy and clear.
                                synchronized(service._gsfnavPoints) {
                                    if (!service._gsfnavPoints.containsKey(gsfnavPoint.machine)) {
                                        service._gsfnavPoints[gsfnavPoint.machine] = mutableListOf()
                                    }
                                    val list = service._gsfnavPoints[gsfnavPoint.machine]
                                    list!!.add(gsfnavPoint)
                                }
                                service.fmModuleWindow?.let {
                                    it.machineName = gsfnavPoint.machine
                                }
                            }
                        }
                    }
                } else {
                    _lineBytes.add(b)
                }
            }
        } catch (ex: Exception) {
            // An exception stops the rest of this call. Bytes still queued and the partial line
            // are kept for the next call.
            Log.e("GSFLOG_FM", ex.message, ex)
        }
    }

    override fun onRunError(e: java.lang.Exception) {
        // Errors from the serial I/O manager's run loop are only logged here.
        LogManager.logException(e)
    }
}
