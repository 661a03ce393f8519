/*
 * Runs a foreground service that links the device to a USB serial module at 9600 baud and
 * exchanges framed position records with other machines. Each frame holds a machine name ended by
 * a separator byte, a fixed binary struct and a CRC16. The frame is COBS-encoded so that the
 * newline byte appears only as the frame end. onStart launches five coroutine loops on one IO
 * scope: the receive loop connects and publishes ioManager and isConnected, which the send, ping,
 * import and auto-send loops check before doing any work. Outgoing frames wait in two queues, with
 * data frames taking precedence over pings, and each loop stops at its next check of running once
 * onDestroy clears it.
 */
package ca.norvatro.gsflog.FM

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Services.ForegroundService
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Transfer.Ftp.FMModuleWindow
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.geopackage.GeopackageManager.Color
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager.Companion.GsfLogPoint
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager.Companion.GsfNavPoint
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import com.hoho.android.usbserial.util.SerialInputOutputManager.State
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Connection flags, queues and the log-point channel live in the companion and so are shared by
 * every instance, while the coroutine scope, window and serial handles belong to the instance.
 */
class FMService : ForegroundService(
    FMService::class.java.name,
    "FM transfer",
    R.drawable.baseline_cloud_upload_24
) {

    companion object {

        private const val DEBUG = false

        fun start(context: Context) {
            ForegroundService.startService(context, FMService::class.java)
        }

        fun stop(context: Context) {
            ForegroundService.stopService(context, FMService::class.java)
        }

        /**
         * Single-byte delimiters: '#' ends the machine name in log and nav frames, '%' ends the
         * name and type fields in pings, and LINE_SEPARATOR ends every COBS frame.
         */
        private val MACHINE_NAME_SEPARATOR = "#".toByteArray()[0]
        private val PING_MACHINE_NAME_SEPARATOR = "%".toByteArray()[0]
        internal val LINE_SEPARATOR = "\n".toByteArray()[0]

        /**
         * Despite its name it only logs, and only when DEBUG is true; the call still switches to
         * the main dispatcher and suspends until done.
         */
        internal suspend fun showDebugToast(message: String) = withContext(Dispatchers.Main) {
            if (DEBUG)
                Log.i("GSFLOG_FM", message)
        }

        /**
         * Launches the suspend version in the caller's scope without waiting for it, and launches
         * nothing at all when DEBUG is false.
         */
        internal fun showDebugToast(message: String, coroutineScope: CoroutineScope) {
            if (DEBUG)
                coroutineScope.launch {
                    showDebugToast(message)
                }
        }

        /**
         * Set by the receive loop while a serial manager is running and cleared on disconnect; the
         * ping, import and auto-send loops do nothing while it is false.
         */
        var isConnected = false

        /**
         * Counts decoded frames whose name separator was found; it is incremented before the
         * length and CRC checks, so rejected frames are counted too.
         */
        var count = 0

        //The bytes are sent over the serial port in the following format
        //(machine name): followed by MACHINE_NAME_SEPARATOR
        //(color id): 1 byte
        //(lat): 4 byte (float) (signed)
        //(lng): 4 byte (float) (signed)
        //(line start time): 4 byte (int) (unsigned)
        //(vertex index): 4 byte (int)
        //(crc): 2 byte (short)
        //The whole is COBS encoded, ending with LINE_SEPARATOR
        fun gsflogPointToBytes(point: GsfLogPoint): ByteArray {
            val machineName = point.machine
            // Name bytes are UTF-8 with '#' appended here; decoders split at the first '#', so a
            // '#' inside the name moves that split.
            val machineNameBytes = (machineName + "#").toByteArray().toList()
            // Unknown colors fall back to the first color
            val colorOrdinal =
                (Color.entries.firstOrNull { it.code == point.color } ?: Color.entries.first()).ordinal.toByte()
            // The ordinal, not the color code, is sent, and decoders map it back through
            // Color.entries, so both ends need the same enum order. The struct is big-endian: lat
            // and lng are narrowed to Float, and the line start is cut to whole seconds, e.g.
            // 5_000_123 ms goes out as 5_000 and comes back as 5_000_000 ms.
            val structBytes = ByteBuffer.allocate(16)
                .putFloat(point.latitude.toFloat())
                .putFloat(point.longitude.toFloat())
                .putInt((point.lineStartUtcTimeStamp / 1000).toInt())
                .putInt(point.vertexIndex.toInt())
                .array()
                .toList()
            val dataBeforeCrc = machineNameBytes + colorOrdinal + structBytes
            // The CRC covers every byte before it, name and '#' included, and is appended as two
            // big-endian bytes; readers recompute it over the decoded frame minus its last two
            // bytes.
            val crc =
                CRC16.get(dataBeforeCrc.toByteArray().toUByteArray())
            val crcBytes =
                ByteBuffer.allocate(2).putShort(crc.toShort()).array().toList()
            val dataBytes =
                machineNameBytes + colorOrdinal + structBytes + crcBytes

            // Example: machine "M1" gives 3 + 1 + 16 + 2 = 22 payload bytes; COBS adds a leading
            // code byte and the trailing newline, so 24 bytes go on the wire when no run reaches
            // 254 bytes.
            return cobsEncode(dataBytes.toByteArray())
        }

        /**
         * After the name exactly 15 bytes must remain: color 1, lat 4, lng 4, start seconds 4 and
         * CRC 2. A missing separator, wrong length, color ordinal outside Color.entries or CRC
         * mismatch yields null.
         */
        fun gsfnavPointFromBytes(bytes: ByteArray): GsfNavPoint? {
            val decoded = cobsDecode(bytes)
            val i = decoded.indexOf(MACHINE_NAME_SEPARATOR)
            if (i < 0) return null
            count++
            val machineName = String(decoded.take(i).toByteArray())
            val remainder = decoded.drop(i + 1).toByteArray()
            if (remainder.count() != 15)
                return null
            val buffer = ByteBuffer.wrap(remainder)
            val colorOrdinal = buffer.get()
            // The ordinal byte is signed, so raw values 128 to 255 read as negative and are
            // rejected by the < 0 test.
            if (colorOrdinal < 0 || colorOrdinal >= Color.entries.size) return null
            val colorId = Color.entries[colorOrdinal.toInt()].code
            val lat = buffer.getFloat().toDouble()
            val lng = buffer.getFloat().toDouble()
            // Read as unsigned seconds and scaled back to milliseconds, so a value that wrapped
            // negative when written with toInt still comes out positive.
            val lineStartUtcTimeStamp = buffer.getInt().toUInt().toLong() * 1000
            val expectedCrc = buffer.getShort().toUShort()
            val actualCrc =
                CRC16.get(decoded.copyOf(decoded.count() - 2).toUByteArray())
            if (expectedCrc != actualCrc) {
                return null
            }
            return GsfNavPoint(
                machineName,
                colorId,
                lat,
                lng,
                lineStartUtcTimeStamp
            )
        }

        /**
         * Same parse as gsfnavPointFromBytes but with a 4-byte vertex index before the CRC, hence
         * 19 trailing bytes instead of 15.
         */
        fun gsflogPointFromBytes(bytes: ByteArray): GsfLogPoint? {
            val decoded = cobsDecode(bytes)
            val i = decoded.indexOf(MACHINE_NAME_SEPARATOR)
            if (i < 0) return null
            count++
            val machineName = String(decoded.take(i).toByteArray())
            val remainder = decoded.drop(i + 1).toByteArray()
            if (remainder.count() != 19)
                return null
            val buffer = ByteBuffer.wrap(remainder)
            val colorOrdinal = buffer.get()
            if (colorOrdinal < 0 || colorOrdinal >= Color.entries.size) return null
            val colorId = Color.entries[colorOrdinal.toInt()].code
            val lat = buffer.getFloat().toDouble()
            val lng = buffer.getFloat().toDouble()
            val lineStartUtcTimeStamp = buffer.getInt().toUInt().toLong() * 1000
            val vertexIndex = buffer.getInt()
            val expectedCrc = buffer.getShort().toUShort()
            val actualCrc =
                CRC16.get(decoded.copyOf(decoded.count() - 2).toUByteArray())
            if (expectedCrc != actualCrc) {
                return null
            }
            return GsfLogPoint(
                machineName,
                colorId,
                lat,
                lng,
                lineStartUtcTimeStamp,
                vertexIndex
            )
        }

        // COBS encoding using the line separator as the byte to eliminate, ending the frame with it
        fun cobsEncode(input: ByteArray): ByteArray {
            val separator = "\n".toByteArray()[0]
            var i = 0
            // The list becomes a code slot at index 0, then the payload, then a trailing
            // separator. Each code slot is then overwritten with the distance to the next
            // separator, which removes every newline from the payload. Example: [01 0A 02] becomes
            // [02 01 02 02 0A].
            val list = input.toMutableList()
            list.add(0, 0)
            list.add(separator)
            var next: Int
            // i always points at a code slot; the loop ends once i reaches the final separator.
            while (i + 1 < list.size) {
                var code = 1
                while (true) {
                    next = i + code
                    if (list[next] == separator) {
                        break
                    }
                    // A code of 255 means 254 data bytes with no separator after them, so a fresh
                    // code slot is inserted at i + 255. Its value 42 is overwritten on the next
                    // pass, when i moves onto it.
                    if (code == 255) {
                        list.add(i + 255, 42)
                        break
                    }
                    code++
                }
                // When the separator sits exactly 255 ahead, the code is still 255, which the
                // decoder reads as "no separator follows". An extra slot is therefore inserted
                // before the separator and later gets code 1. Example: 254 non-newline bytes
                // encode as [FF, data..., 01, 0A].
                if (list[next] == separator && code == 255) {
                    list.add(i + 255, 42)
                }
                list[i] = code.toByte()
                i = next
            }
            return list.toByteArray()
        }

        /**
         * Each code byte is turned back into a separator and gives the distance to the next code
         * byte. A code byte that follows a 255 run stands for no separator and is removed instead.
         * Throws on an empty array because it reads list[0].
         */
        fun cobsDecode(input: ByteArray): ByteArray {
            val separator = "\n".toByteArray()[0]
            val list = input.toMutableList()
            // The leading code byte is removed, so later positions shift left by one and the first
            // code slot is at code - 1; a leading 02 points at index 1.
            var i = (list[0] - 1).toUByte().toInt()
            var code = list[0].toUByte().toInt()
            list.removeAt(0)
            var overflow = false
            while (i < list.size - 1) {
                if (code != 255 && !overflow) {
                    code = list[i].toUByte().toInt()
                    list[i] = separator
                    overflow = false
                } else {
                    // After a 255 run the next code byte is removed, so its jump is one shorter;
                    // overflow records whether that byte was itself FF, so the slot after it is
                    // removed too.
                    overflow = list[i] == (-1).toByte()
                    code = list[i].toUByte().toInt() - 1
                    list.removeAt(i)
                }
                i += code
            }
            // Drops the frame-ending separator left at the end of the list, if present.
            if (list.last() == separator) {
                list.removeAt(list.lastIndex)
            }
            return list.toByteArray()
        }

        /**
         * A position beacon: machine name and type, each ended by '%', then lat and lng as
         * big-endian floats, then a CRC16 over everything before it.
         */
        internal class Ping(
            val machine: String,
            val type: String,
            val latitude: Float,
            val longitude: Float
        ) {
            fun toBytes(): ByteArray {
                val machineNameBytes = (machine + "%").toByteArray().toMutableList()

                val typeBytes = (type + "%").toByteArray().toList()

                val structBytes = ByteBuffer.allocate(8)
                    .putFloat(latitude)
                    .putFloat(longitude)
                    .array()
                    .toList()

                // Example: machine "A" and type "T" give 2 + 2 + 8 = 12 bytes before the CRC and
                // 14 with it, before COBS adds two more.
                val dataBeforeCrc = machineNameBytes + typeBytes + structBytes

                val crc =
                    CRC16.get(dataBeforeCrc.toByteArray().toUByteArray())
                val crcBytes =
                    ByteBuffer.allocate(2).putShort(crc.toShort()).array().toList()
                val dataBytes = dataBeforeCrc + crcBytes

                return cobsEncode(dataBytes.toByteArray())
            }

            companion object {
                /**
                 * Splits at the first '%' twice, so a '%' inside the name or type shifts the
                 * fields. Exactly 10 bytes (two floats and the CRC) must then remain, else null.
                 */
                fun fromBytes(bytes: ByteArray): Ping? {

                    val decoded = cobsDecode(bytes)

                    //Read machine name separated by PING_MACHINE_NAME_SEPARATOR
                    val machineNameEnd = decoded.indexOf(PING_MACHINE_NAME_SEPARATOR)
                    if (machineNameEnd < 0) return null
                    val machineName = String(decoded.take(machineNameEnd).toByteArray())

                    //Read machine type separated by PING_MACHINE_NAME_SEPARATOR
                    val afterMachineName = decoded.drop(machineNameEnd + 1).toByteArray()
                    val typeEnd = afterMachineName.indexOf(PING_MACHINE_NAME_SEPARATOR)
                    if (typeEnd < 0) return null
                    val machineType = String(afterMachineName.take(typeEnd).toByteArray())

                    //Read 8 bytes for latitude and longitude as floats
                    val afterType = afterMachineName.drop(typeEnd + 1).toByteArray()
                    if (afterType.count() != 10)
                        return null
                    val buffer = ByteBuffer.wrap(afterType)
                    val lat = buffer.getFloat()
                    val lng = buffer.getFloat()

                    //Read crc
                    val expectedCrc = buffer.getShort().toUShort()
                    // Recomputed over the whole decoded frame minus the two CRC bytes, matching
                    // what toBytes hashed.
                    val actualCrc =
                        CRC16.get(
                            decoded.copyOf(decoded.count() - 2)
                                .toUByteArray()
                                .toByteArray()
                                .asUByteArray()
                        )
                    if (expectedCrc != actualCrc) {
                        return null
                    }

                    return Ping(
                        machineName,
                        machineType,
                        lat,
                        lng
                    )

                }
            }
        }

        internal val DAYS_TO_SEND = 7

        internal val SEND_AFTER_PING = true

        internal val DELAY_BETWEEN_SEND_AFTER_PING_RECEIVED_IN_MINUTES = 60

        private const val DELAY_BETWEEN_PING_IN_SECONDS = 60

        private val AUTO_SEND_ENABLED = true

        private val AUTO_SEND_INTERVAL_IN_MINUTES = 60

        internal val SEND_ONE_OUT_OF_X_POINTS = 5

        /**
         * Reset to 0 when the window timer fires; the send loop copies it into the window's
         * totalOutputCount.
         */
        internal var lineCountToSend = 0

        /**
         * Set when the companion is first loaded, so the auto-send loop waits a full
         * AUTO_SEND_INTERVAL_IN_MINUTES from then unless this value is changed.
         */
        internal var lastSendTimeStamp = SystemClock.elapsedRealtime()

        /**
         * Quiet period the send loop requires after the last received data before it writes.
         */
        private const val DELAY_AFTER_RECEIVE_BEFORE_SEND = 3_000L

        private const val DELAY_BEFORE_IMPORT_IN_MILLIS = 1000L

        private const val DELAY_BEFORE_HIDE_WINDOW_AFTER_INACTIVITY = 5_000L

        /**
         * Used both for the port and for send pacing: 9600 / 8 = 1200 bytes per second.
         */
        private const val TARGET_BAUD_RATE = 9600

        /**
         * Unbounded channel drained by the import loop through
         * OtherMachinesTracklogManager.importGsfLogPoints; because it is unlimited, sending into
         * it never suspends.
         */
        var _gsfLogPoints = Channel<GsfLogPoint>(Channel.UNLIMITED)

        /**
         * Outgoing data frames; the send loop drains this before pingToSend, and the receive loop
         * clears it on disconnect.
         */
        internal val _dataToSend = ConcurrentLinkedQueue<ByteArray>()

        /**
         * Outgoing pings; the ping loop adds one only when both queues are empty.
         */
        private val pingToSend = ConcurrentLinkedQueue<ByteArray>()
    }

    /**
     * With a supervisor job, a failing loop does not cancel the others; each loop also catches its
     * own exceptions.
     */
    private val supervisorJob = SupervisorJob()

    internal val _coroutineScope = CoroutineScope(Dispatchers.IO + supervisorJob)

    /**
     * Loop condition for all five coroutines; cleared in onDestroy.
     */
    private var running = true

    internal val _gsfnavPoints = mutableMapOf<String, MutableList<GsfNavPoint>>()

    internal val _lastPingResponseTimeStampPerMachine = mutableMapOf<String, Long>()

    internal val _pointReceivedTimer: PointReceivedTimer = PointReceivedTimer(this)

    /**
     * One-shot 5 s timer: the tick interval equals the duration and onTick does nothing. Every
     * showWindow restarts it, so the window closes 5 s after the last data frame was taken from
     * the queue, and lineCountToSend resets at that moment.
     */
    private val windowTimer =
        object : CountDownTimer(DELAY_BEFORE_HIDE_WINDOW_AFTER_INACTIVITY, DELAY_BEFORE_HIDE_WINDOW_AFTER_INACTIVITY) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                lineCountToSend = 0
                hideWindow()
            }
        }

    /**
     * Assigned only in showWindow and hideWindow, both under the service's monitor.
     */
    internal var fmModuleWindow: FMModuleWindow? = null
        private set

    /**
     * Restarts the hide timer first, then creates a window only if none exists; the window is
     * built on the caller's thread but shown through the main looper.
     */
    internal fun showWindow() {
        windowTimer.cancel()
        windowTimer.start()
        synchronized(this) {
            if (fmModuleWindow == null) {
                val window = FMModuleWindow(this)
                runOnUIThread {
                    window.show()
                }
                fmModuleWindow = window
            }
        }
    }

    private fun hideWindow() {
        synchronized(this) {
            if (fmModuleWindow == null) return
            fmModuleWindow?.closeWindow()
            fmModuleWindow = null
        }
    }

    override fun onStart() {
        startSendThread()
        startReceiveThread()
        startImportThread()
        startAutoSendThread()
        startPingThread()
    }

    private fun startSendThread() {
        _coroutineScope.launch {
            // Pacing delay applied in finally after every iteration, including those that continue
            // early; it starts at the 100 ms cap.
            var writeDelay = 100.0
            // The write buffer is not exposed, it is read to wait for enough free space before writing
            val writeBufferField =
                SerialInputOutputManager::class.java.getDeclaredField("mWriteBuffer").apply {
                    // getDeclaredField runs outside the loop's try, so if the field is not found
                    // the exception ends the send coroutine.
                    this.isAccessible = true
                }
            while (running) {
                try {
                    // start is taken before the quiet-period wait, so time spent waiting counts
                    // toward actualTime and shrinks the later pacing delay.
                    val start = SystemClock.elapsedRealtime()
                    // Wait until nothing was received for DELAY_AFTER_RECEIVE_BEFORE_SEND before sending
                    var receiving =
                        SystemClock.elapsedRealtime() - lastDataReceivedTimeStamp < DELAY_AFTER_RECEIVE_BEFORE_SEND
                    while (receiving) {
                        // Random back-off of 2 to 7 s between checks.
                        val delay = (1000 * (2 + Math.random() * 5)).toLong()
                        delay(delay)
                        receiving =
                            SystemClock.elapsedRealtime() - lastDataReceivedTimeStamp < DELAY_AFTER_RECEIVE_BEFORE_SEND
                    }

                    // With no connection this round is skipped, and finally still applies
                    // writeDelay.
                    val ioManager = ioManager ?: continue

                    // Data frames take priority over pings, and only data frames open the window
                    // or extend its timer.
                    val data = _dataToSend.poll()?.also {
                        showWindow()
                    } ?: pingToSend.poll()
                    if (data == null) {
                        delay(500)
                        continue
                    }

                    val writeBuffer = writeBufferField.get(ioManager) as ByteBuffer
                    // Waits in 500 ms steps for free space. It stops waiting when the service
                    // stops or when the receive loop has replaced or cleared ioManager, and the
                    // following check then skips the write.
                    do {
                        val remaining = writeBuffer.remaining()
                        if (remaining < data.size) {
                            Log.i(
                                "GSFLOG_FM",
                                "BUFFER FULL"
                            )
                            delay(500)
                        }
                    } while (remaining < data.size && running && this@FMService.ioManager === ioManager)
                    if (writeBuffer.remaining() < data.size) continue

                    ioManager.writeAsync(data)

                    val stop = SystemClock.elapsedRealtime()

                    // delay = (time to transmit the bytes at TARGET_BAUD_RATE) - (time elapsed since start), kept within 1..100 ms
                    val targetTime = (data.size / (TARGET_BAUD_RATE / 8.0) * 1000)
                    val actualTime = (stop - start)
                    // Example: a 24-byte frame needs 24 / 1200 * 1000 = 20 ms; with 5 ms elapsed
                    // the delay is 15 ms, and anything past 19 ms elapsed clamps to 1 ms.
                    writeDelay = ((targetTime - actualTime).coerceAtLeast(1.0)).coerceAtMost(100.0)
                    // outputCount grows for each frame written, pings included, while a window is
                    // open.
                    fmModuleWindow?.let {
                        it.outputCount = it.outputCount + 1
                        it.totalOutputCount = lineCountToSend
                    }
                } catch (ex: Exception) {
                    handleException(ex, ::startSendThread.name)
                } finally {
                    delay(writeDelay.toLong())
                }
            }
        }
    }

    private fun startPingThread() {
        _coroutineScope.launch {
            while (running) {
                try {
                    // Pings only on an idle link, that is, connected with both queues empty;
                    // without a current location nothing is queued.
                    if (isConnected && _dataToSend.isEmpty() && pingToSend.isEmpty()) {
                        LocationManager.currentLocation?.let { location ->
                            Log.i(
                                "GSFLOG_FM",
                                "sending ping"
                            )
                            val ping = Ping(
                                AppSettings.instance.machine,
                                AppSettings.instance.typeMachine,
                                location.latitude.toFloat(),
                                location.longitude.toFloat()
                            )
                            pingToSend.add(ping.toBytes())
                        }
                    }
                } catch (ex: Exception) {
                    handleException(ex, ::startPingThread.name)
                } finally {
                    // In finally, so every pass, failed ones included, waits the full 60 s.
                    delay((DELAY_BETWEEN_PING_IN_SECONDS * 1000).toLong())
                }
            }
        }
    }

    private fun startReceiveThread() {
        _coroutineScope.launch {
            while (running) {
                // Declared outside the try so the outer finally can stop it even if start or the
                // wait throws.
                var tempIoManager: SerialInputOutputManager? = null
                try {
                    tempIoManager = connectToDeviceIfExists()
                    if (tempIoManager != null) {
                        tempIoManager.start()
                        // Gives the manager 2 s; only a manager still in RUNNING state is
                        // published to the other loops.
                        delay(2000)
                        if (tempIoManager.state == State.RUNNING) {
                            this@FMService.ioManager = tempIoManager
                            tempIoManager.listener = ReceiveListener(this@FMService)
                            isConnected = true
                            try {
                                // Polls the manager state once a second; the inner finally runs on
                                // stop, on disconnect or on cancellation.
                                while (true) {
                                    if (!running) break
                                    if (tempIoManager.state != State.RUNNING) break
                                    delay(1000)
                                }
                            } finally {
                                // Hides the window and clears isConnected and the shared ioManager
                                // before stopping the manager, so the send loop's identity check
                                // sees the change.
                                hideWindow()
                                isConnected = false
                                this@FMService.ioManager = null
                                tempIoManager.stop()
                                _dataToSend.clear() // Clear data that are yet to be sent when device gets disconnected
                            }
                        }
                    }
                } catch (ex: Exception) {
                    handleException(ex, ::startReceiveThread.name)
                } finally {
                    // Runs after every attempt, connected or not, so stop may be called twice; the
                    // port is closed and forgotten before the next try 1 s later.
                    tempIoManager?.stop()
                    runCatching { serialPort?.close() }
                    serialPort = null
                    delay(1000)
                }
            }
        }
    }

    /**
     * Non-null only while connected; the send loop compares its identity to detect that the
     * connection changed.
     */
    internal var ioManager: SerialInputOutputManager? = null

    /**
     * Elapsed realtime of the last received data; at 0 the send loop's quiet-period test passes at
     * once.
     */
    internal var lastDataReceivedTimeStamp = 0L

    /**
     * Kept so the receive loop can close the port after each attempt.
     */
    private var serialPort: UsbSerialPort? = null

    /**
     * Uses only the first driver found and its first port. Returns null when nothing is attached
     * or openDevice returns null; if open or setParameters fails, it closes the connection and
     * rethrows.
     */
    private fun connectToDeviceIfExists(): SerialInputOutputManager? {
        val usbManager = this.getSystemService(Context.USB_SERVICE) as UsbManager

        // Find all available drivers from attached devices.
        val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        if (availableDrivers.isEmpty()) return null

        val driver = availableDrivers[0]
        val connection = usbManager.openDevice(driver.device) ?: return null
        val port = driver.ports[0]
        try {
            port.open(connection)
            port.setParameters(
                TARGET_BAUD_RATE,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE
            )
        } catch (ex: Exception) {
            connection.close()
            throw ex
        }
        serialPort = port
        // The manager is returned unstarted with a 200 ms read timeout and a 5 s write timeout;
        // the receive loop starts it.
        return SerialInputOutputManager(port).apply {
            this.readTimeout = 200
            this.writeTimeout = 5_000
        }
    }

    private fun startImportThread() {
        _coroutineScope.launch {
            while (running) {
                try {
                    // Imports only while connected and once the geopackage is initialized; until
                    // then, points sent to the channel stay buffered.
                    if (isConnected && GeopackageManager.isInitialized) {
                        OtherMachinesTracklogManager.importGsfLogPoints(_gsfLogPoints)
                    }
                } catch (ex: Exception) {
                    handleException(ex, ::startImportThread.name)
                } finally {
                    delay(500)
                }
            }
        }
    }

    private fun startAutoSendThread() {
        _coroutineScope.launch {
            while (running) {
                try {
                    if (isConnected && AUTO_SEND_ENABLED) {
                        val minutesSinceLastSend =
                            (SystemClock.elapsedRealtime() - lastSendTimeStamp) / 1000.0 / 60.0
                        Log.i(
                            "GSFLOG_FM",
                            "minutes since last transfer : $minutesSinceLastSend"
                        )
                        // continue still runs finally, so the check repeats once a minute.
                        // Example: 59.5 minutes since the last send skips this round, while 60 or
                        // more calls sendData.
                        if (minutesSinceLastSend < AUTO_SEND_INTERVAL_IN_MINUTES)
                            continue
                        Log.i(
                            "GSFLOG_FM",
                            "auto sending points"
                        )
                        sendData()
                    }
                } catch (ex: Exception) {
                    handleException(ex, ::startAutoSendThread.name)
                } finally {
                    delay(60 * 1000)
                }
            }
        }
    }

    /**
     * Always logs with the stack trace; the toast naming the failing loop appears only when DEBUG
     * is true.
     */
    private fun handleException(ex: Exception, callerName: String) {
        Log.e(
            "GSFLOG_FM",
            ex.message,
            ex
        )
        if (DEBUG) runOnUIThread {
            Toast.makeText(applicationContext, "error $callerName ${ex.message}", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Posts to the main looper and returns whether the post was queued; window and toast work goes
     * through it.
     */
    private fun runOnUIThread(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable)

    /**
     * Only clears running; each loop ends when it next checks the flag after its current delay.
     */
    override fun onDestroy() {
        super.onDestroy()
        running = false
    }
}
