package ca.norvatro.gsflog.Transfer.WifiDirect

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.FtpPeer
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.Ftp.AndroidFtpTransfer
import ca.norvatro.gsflog.Transfer.TransferManager
import ca.norvatro.gsflog.runMainLooperUntil
import ca.norvatro.gsfmap.GsfMap
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/**
 * Robolectric's Wi-Fi P2P radio lacks the local services and peer discovery that WifiDirectHost asks for: here they
 * succeed, their answers coming on the main looper as the framework's do.
 */
@Implements(WifiP2pManager::class)
class ShadowWifiP2pManagerWithServices : ShadowWifiP2pManager() {
    /**
     * The callback is posted, not called directly, so code under test sees success only when the
     * main looper is run; a null listener is skipped.
     */
    private fun succeed(listener: WifiP2pManager.ActionListener?) {
        Handler(Looper.getMainLooper()).post { listener?.onSuccess() }
    }

    /**
     * This override and the three below ignore the channel and the service info and only report
     * success.
     */
    @Implementation
    protected fun clearLocalServices(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = succeed(listener)

    @Implementation
    protected fun addLocalService(channel: WifiP2pManager.Channel, info: WifiP2pServiceInfo, listener: WifiP2pManager.ActionListener?) =
        succeed(listener)

    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = succeed(listener)

    @Implementation
    protected fun stopPeerDiscovery(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = succeed(listener)
}

/**
 * The shadow applies to every test in this class, so WifiDirectService's host gets these
 * succeeding P2P calls instead of Robolectric's own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiP2pManagerWithServices::class])
class WifiDirectServiceTest {
    /**
     * Gives each test fresh folders for peerHolding, deleted after the test.
     */
    @get:Rule
    val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Starts WifiDirectService, reports a formed Wi-Fi Direct group as its host does, and broadcasts on UDP 51234 from
     * 127.0.0.1 as the GSF device does, until the device (its FTP on 127.0.0.1) has received [lastCommand].
     */
    private fun sessionWith(peer: FtpPeer, lastCommand: String) {
        // Set before the service starts, so the service's FTP connections go to this peer's port.
        AndroidFtpTransfer.port = peer.port
        // Statics set by an earlier test may name a storage folder gone since.
        File(GsfMap.mapStoragePath).mkdirs()
        // create() runs the service's onCreate; the listener may appear only after main-looper
        // work, so the next line pumps until it is set, and invoking it stands for the group
        // having formed.
        val service = Robolectric.buildService(WifiDirectService::class.java).create().get()
        runMainLooperUntil { service._wifiDirectHost.clientConnectedListener != null }
        service._wifiDirectHost.clientConnectedListener!!.invoke()
        // use closes the socket whether the session ends or the wait throws.
        DatagramSocket().use { udp ->
            runMainLooperUntil(60_000) {
                // A packet is sent on each poll only while the peer has received no command, so
                // broadcasts stop once the device has started its session.
                if (peer.siteCommands.isEmpty())
                    udp.send(DatagramPacket(ByteArray(4), 4, InetAddress.getByName("127.0.0.1"), 51234))
                // A session that failed shows why.
                check(lastCommand == "TRANSFERERROR" || peer.siteCommands.none { it.startsWith("TRANSFERERROR") }) { peer.siteCommands.last() }
                // The wait ends at the first command starting with lastCommand, so any commands
                // after it are not awaited.
                peer.siteCommands.any { it.startsWith(lastCommand) }
            }
        }
    }

    /**
     * Returns a new temporary folder holding one file per pair, name to text, used as the peer's
     * FTP home.
     */
    private fun peerHolding(vararg files: Pair<String, String>) =
        temp.newFolder().apply { files.forEach { (name, text) -> File(this, name).writeText(text) } }

    @Test
    fun filesOfADeviceNotExpectingFilesAreDownloadedRoutedAndRecordedThenCompletionSent() {
        // One file of each kind the device routes: a basemap, a PDF, a .wifi network, a .list
        // worksite list split on '|', and an APK.
        val peerHome = peerHolding(
            "Lot12.basemap" to "map", "consignes.pdf" to "pdf", "chantier.wifi" to "WIFI:S:Chantier;T:WPA;P:secret1234",
            "chantier_Nord.list" to "Lot 12|Lot 14", "GsfLog 2.6.0.apk" to "apk"
        )
        // The device's own data.gpkg, which the last asserts show reaching the peer.
        File(StorageManager.mapsPath, "data.gpkg").writeText("tracks of this machine")

        FtpPeer(peerHome).use { peer ->
            sessionWith(peer, "TRANSFERCOMPLETED")

            // Exactly these two commands arrive, in this order, and no TRANSFERERROR.
            assertEquals(listOf("EXPECTINGFILES", "TRANSFERCOMPLETED"), peer.siteCommands)
            assertEquals("map", File(GsfMap.mapStoragePath, "Lot12.basemap").readText())
            assertEquals("pdf", File(StorageManager.documentsPath, "consignes.pdf").readText())
            assertEquals("apk", File(StorageManager.storagePath, "GsfLog 2.6.0.apk").readText())
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The SSID comes back in quotes, as WifiConfiguration holds it.
            assertEquals("\"Chantier\"", wifiManager.configuredNetworks.single().SSID)
            assertEquals(listOf("Lot 12", "Lot 14"), AppSettings.instance.worksiteList)
            // The lookup passes with the name upper-cased and size 3, which is "pdf".length, so
            // the download record matches names regardless of case.
            assertTrue(TransferManager.hasFileAlreadyBeenDownloaded("CONSIGNES.PDF", 3))
            assertEquals("tracks of this machine", File(peer.received, "data.gpkg").readText())
            // The received APK's install starts once the session is over.
            runMainLooperUntil { shadowOf(context).peekNextStartedActivity() != null }
            // The install URI encodes the space in the APK's name as %20.
            assertTrue(shadowOf(context).nextStartedActivity.data.toString().endsWith("GsfLog%202.6.0.apk"))
        }
    }

    @Test
    fun deviceExpectingFilesGetsTheRecentLogsAndDataGpkgThenItsDataGpkgIsDownloaded() {
        File(StorageManager.mapsPath, "data.gpkg").writeText("tracks of this machine")
        // The app's log, as a running app has it (LogManager opens its file once per process, in an earlier test's
        // storage here).
        File(LogManager.logFilePath).appendText("log\n")
        // With expectingFiles, only the peer's data.gpkg comes down; its basemap must stay on the
        // peer.
        val peerHome = peerHolding("data.gpkg" to "tracks of the other machines", "Lot12.basemap" to "map")

        FtpPeer(peerHome, expectingFiles = true).use { peer ->
            sessionWith(peer, "TRANSFERCOMPLETED")

            // The uploaded log is named machine_deviceID.log.
            val log = "${AppSettings.instance.machine}_${ca.norvatro.gsflog.DeviceID.deviceID}.log"
            // data.gpkg goes up first, kept apart from the device's, whose own comes down; the maps stay on the device.
            assertEquals("tracks of the other machines", File(StorageManager.importPath, "data.gpkg").readText())
            assertTrue(File(peer.received, log).exists())
            assertEquals("tracks of this machine", File(peer.received, "data.gpkg").readText())
            assertTrue(!File(StorageManager.importPath, "Lot12.basemap").exists())
            // The record is keyed by name and byte length, here the length of the gpkg's text.
            assertTrue(TransferManager.hasFileAlreadyBeenDownloaded("data.gpkg", "tracks of the other machines".length.toLong()))
            assertTrue(AppSettings.instance.lastTransferTimeStamp != null)
        }
    }

    @Test
    fun aFileTheDeviceCannotSendFailsTheSessionWithTheErrorCommand() {
        // unreadable makes the peer refuse this file, so the device's download of it fails.
        val peerHome = peerHolding("abimee.pdf" to "pdf")

        FtpPeer(peerHome, unreadable = "abimee.pdf").use { peer ->
            sessionWith(peer, "TRANSFERERROR")

            val error = peer.siteCommands.last()
            // The error command carries the exception's class, a dash, then its message.
            assertTrue(error, error.startsWith("TRANSFERERROR java.io.IOException-"))
            // The message holds the FTP reply code 550 given for the refused file.
            assertTrue(error, error.contains("550"))
            // A failed download leaves no file in the documents folder.
            assertTrue(!File(StorageManager.documentsPath, "abimee.pdf").exists())
        }
    }
}
