package ca.norvatro.gsflog.FM

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.fmTransferSend
import ca.norvatro.gsflog.runMainLooperUntil
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesLocationManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager.Companion.GsfLogPoint
import ca.norvatro.gsfmap.tracklog.TracklogManager
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import mil.nga.sf.LineString
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FMServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private var service: ServiceController<FMService>? = null
    private val sent = ByteArrayOutputStream()

    /** Attaches the FM module's USB serial adapter and starts FMService, which connects to it. */
    private fun startWithModule(): UsbSerialPort {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FM module", "1.0", arrayOf(), "FM1",
            false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        val port = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).single().ports.single()
        service = Robolectric.buildService(FMService::class.java).create()
        // Connected once the service publishes its serial manager (a test may have set isConnected beforehand).
        runMainLooperUntil { service!!.get().ioManager != null }
        assertEquals(9600, port.baudRate)
        return port
    }

    @Before
    fun startMap() = GsfMap.initializeAfterPermissionsReceived(context)

    @After
    fun stopService() {
        service?.destroy()
        // The connection loop notices within a second and lets the module go.
        runMainLooperUntil { service?.get()?.ioManager == null }
        // The import loop waits on the received points' channel for good: end it, or it takes the next test's points.
        service?.get()?._coroutineScope?.cancel()
    }

    /** The first [count] frames written to the module that decode to text starting with [prefix]. */
    private fun framesSent(port: UsbSerialPort, prefix: String, count: Int): List<ByteArray> {
        var frames = listOf<ByteArray>()
        runMainLooperUntil {
            sent.write(port.takeSent())
            frames = split(sent.toByteArray()).filter { String(FMService.cobsDecode(it + 0x0A)).startsWith(prefix) }
            frames.size >= count
        }
        sent.reset()
        return frames.take(count)
    }

    private fun split(bytes: ByteArray): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        var start = 0
        bytes.forEachIndexed { i, b -> if (b == 0x0A.toByte()) { frames += bytes.copyOfRange(start, i); start = i + 1 } }
        return frames
    }

    /** CRC-16/XMODEM (poly 0x1021, init 0), computed here, apart from the app's CRC16. */
    private fun crc(bytes: ByteArray): Int {
        var crc = 0
        for (b in bytes) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return crc and 0xFFFF
    }

    /** Decodes a point frame: checks its CRC, returns machine, lat, lng, line start (s) and vertex index. */
    private fun pointOf(frame: ByteArray): List<Any> {
        val data = FMService.cobsDecode(frame + 0x0A)
        val body = data.copyOf(data.size - 2)
        assertEquals(crc(body), ByteBuffer.wrap(data, data.size - 2, 2).short.toInt() and 0xFFFF)
        val name = body.indexOf('#'.code.toByte())
        val fields = ByteBuffer.wrap(body, name + 2, 16)
        return listOf(String(body, 0, name), fields.float, fields.float, fields.int, fields.int)
    }

    /**
     * A time (s) at or before [around] whose frames hold no 0x0A but their last byte: the COBS form can put one inside
     * (a code byte of 10), where the receiver would cut the frame.
     */
    private fun cleanTime(around: Long, frames: (Long) -> List<ByteArray>): Long =
        generateSequence(around) { it - 1 }.first { t -> frames(t).all { it.indexOf(0x0A) == it.size - 1 } }

    private fun location(lat: Double, time: Long) = Location("gps").apply {
        latitude = lat
        longitude = -71.2
        this.time = time
    }

    @Test
    fun aStoppedLinkToTheModuleIsOpenedAgain() {
        startWithModule()
        val first = service!!.get().ioManager!!
        first.stop()
        runMainLooperUntil { service!!.get().ioManager.let { it != null && it !== first } }
    }

    @Test
    fun tracklogPointsGoOutAsCobsFramesWithCrcOnAutoSendAndOnTheButton() {
        AppSettings.instance.machine = "Abatteuse-7"
        // A fix far away, then a saved line of 12 points (11 m apart), then a jump of 11 km that starts the current
        // line of 3 points.
        TracklogManager.removeAllTracks()
        TracklogManager.addPoint(location(10.0, 0))
        (0..11).forEach { TracklogManager.addPoint(location(46.8 + it * 0.0001, 1000L + it * 1000)) }
        (0..2).forEach { TracklogManager.addPoint(location(46.9 + it * 0.0001, 20_000L + it * 1000)) }
        // The once-a-minute loops (auto-send, ping) read this flag on their first pass, at start: set, they act now
        // rather than a minute later; the frames they queue go out once the module is connected.
        FMService.isConnected = true
        // The last send (or the app's start) was over an hour ago, so the auto-send acts on its first pass.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(65))

        val port = startWithModule()

        // The saved line goes as its first, last and every fifth point, the current line whole.
        val autoSent = framesSent(port, "Abatteuse-7#", 7).map { pointOf(it) }
        assertEquals(listOf(0, 5, 10, 11, 0, 1, 2), autoSent.map { it[4] })
        assertTrue(autoSent.all { it[0] == "Abatteuse-7" })
        // Both lines go out in degrees.
        autoSent.zip(listOf(46.8, 46.8005, 46.801, 46.8011, 46.9, 46.9001, 46.9002)).forEach { (point, latitude) ->
            assertEquals(latitude, (point[1] as Float).toDouble(), 1e-4)
            assertEquals(-71.2, (point[2] as Float).toDouble(), 1e-4)
        }

        // MainActivity's FM button sends the same points again.
        runBlocking { fmTransferSend() }
        assertEquals(autoSent, framesSent(port, "Abatteuse-7#", 7).map { pointOf(it) })
    }

    @Test
    fun pingsGoOutAndFramesFromAnotherMachineReachItsLocationAndTracksABadCrcCountsAnError() {
        AppSettings.instance.machine = "Abatteuse-7"
        // Nothing received for over 3 s, so the send loop may write.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // A GPS fix, as the location provider hands it to LocationManager's listener.
        (LocationManager::class.java.getDeclaredField("_locationListener").apply { isAccessible = true }.get(null)
            as LocationListener).onLocationChanged(location(46.81, 0))
        // The once-a-minute loops (auto-send, ping) read this flag on their first pass, at start: set, they act now
        // rather than a minute later; the frames they queue go out once the module is connected.
        FMService.isConnected = true
        val port = startWithModule()

        val ping = FMService.cobsDecode(framesSent(port, "Abatteuse-7%", 1).single() + 0x0A)
        assertTrue(String(ping).startsWith("Abatteuse-7%${AppSettings.instance.typeMachine}%"))
        assertEquals(crc(ping.copyOf(ping.size - 2)), ByteBuffer.wrap(ping, ping.size - 2, 2).short.toInt() and 0xFFFF)

        // Another machine's ping, two lines of points (the first is drawn once the second begins), GsfNav points,
        // and a point whose last byte was garbled on the air.
        port.receive(FMService.Companion.Ping("Porteur-2", "Porteur", 46.82f, -71.21f).toBytes())
        fun point(start: Long, vertex: Int, lat: Double) =
            GsfLogPoint("Porteur-2", GeopackageManager.Color.entries[1].code, lat, -71.21, start * 1000, vertex)
        fun navFrame(time: Long, i: Int): ByteArray {
            val body = "Navire-3#".toByteArray() + ByteBuffer.allocate(13).put(0).putFloat(46.7f + i * 0.0001f)
                .putFloat(-71.3f).putInt(time.toInt()).array()
            return FMService.cobsEncode(body + ByteBuffer.allocate(2).putShort(crc(body).toShort()).array())
        }
        val now = System.currentTimeMillis() / 1000
        val start = cleanTime(now - 600) { t -> (0..2).map { FMService.gsflogPointToBytes(point(t, it, 46.82 + it * 0.0001)) } }
        val points = (0..2).map { point(start, it, 46.82 + it * 0.0001) } + point(cleanTime(now - 60) { t -> listOf(FMService.gsflogPointToBytes(point(t, 0, 46.83))) }, 0, 46.83)
        // Each point is handed to the importer by a coroutine of its own: the next goes once this one is saved, in order.
        fun saved() = GeopackageManager.otherTracklineFeatureTable.featureDao.db
            .rawQuery("SELECT COUNT(*) FROM OTHER_TRACKPOINT WHERE MACHINE=?", arrayOf("Porteur-2")).use { it.moveToNext(); it.getInt(0) }
        points.forEach { point ->
            val before = saved()
            port.receive(FMService.gsflogPointToBytes(point))
            runMainLooperUntil { saved() == before + 1 }
        }
        val navStart = cleanTime(now - 30) { t -> (0..2).map { navFrame(t + it * 10, it) } }
        (0..2).forEach { port.receive(navFrame(navStart + it * 10, it)) }
        val garbled = FMService.gsflogPointToBytes(points[0].copy(vertexIndex = 7))
        garbled[garbled.size - 2] = (garbled[garbled.size - 2] + 1).toByte()
        port.receive(garbled)

        runMainLooperUntil { OtherMachinesLocationManager.otherMachinesLocation.any { it.machine == "Porteur-2" } }
        val pinged = OtherMachinesLocationManager.otherMachinesLocation.single { it.machine == "Porteur-2" }
        assertEquals(46.82, pinged.latitude, 1e-4)
        runMainLooperUntil { service!!.get().fmModuleWindow?.errorCount == 1 }
        assertEquals(7, service!!.get().fmModuleWindow!!.inputCount)
        // The line is redrawn as its points are saved: it ends with the first line's 3 points.
        runMainLooperUntil { GeopackageManager.otherTracklineFeatureTable.getFeatures("MACHINE=?", arrayOf("Porteur-2"))
            .singleOrNull()?.let { (it.geometry as LineString).numPoints() == 3 } == true }
        // GsfNav points are saved one second after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        runMainLooperUntil { GeopackageManager.otherTracklineFeatureTable.getFeatures("MACHINE=?", arrayOf("Navire-3")).isNotEmpty() }
    }
}
