/*
 * Runs the app's SFTP transfers against an SftpTestServer and checks the files on both sides.
 * Before each test, the server is made and the settings are pointed at it. The activities are
 * prepared and the app's log file is written, and the server is closed after. Remote files are set
 * up and read through server.file, and local ones through local under StorageManager.storagePath.
 * Transfers run either from screens and services or from CloudSftpTransfer directly. The test
 * waits with waitUntil or runPumpingMainLooper while main-looper work goes on.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsflog.MachinesBasemapManager
import ca.norvatro.gsflog.MainActivity
import ca.norvatro.gsflog.Map.ManageMapActivity
import ca.norvatro.gsflog.Map.MapType
import ca.norvatro.gsflog.PortailMetadataManager
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Settings.SettingsActivity
import ca.norvatro.gsflog.Settings.Validation.FtpConfigValidationPreference
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer.Companion.prepareActivities
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer.Companion.runPumpingMainLooper
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer.Companion.waitUntil
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer.Companion.writeMetadata
import ca.norvatro.gsfmap.GsfMap
import ipworkssftp.DirEntry
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CloudTransferTest {
    private lateinit var server: SftpTestServer
    /**
     * Same yyyy_MM_dd prefix as the tracklog file names below, so one named this way is today's.
     */
    private val today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd"))

    @Before
    fun setUp() {
        server = SftpTestServer()
        server.pointSettingsHere("/")
        prepareActivities()
        // The manual transfer sends this log, named after the machine and device ID.
        File(LogManager.logFilePath).writeText("the app's log")
    }

    @After
    fun tearDown() = server.close()

    /**
     * Creates the parent folders but not the file.
     */
    private fun local(path: String) = File(StorageManager.storagePath, path).also { it.parentFile!!.mkdirs() }

    @Test
    fun manualTransferUploadsNewOrGrownFilesDownloadsMachinesBasemapAndNewestMap() {
        // Today's tracklog is not on the server yet, so it must be uploaded.
        local("GsfLog/${today}_Skidder_dev.gsflogdb").writeBytes(ByteArray(2048) { 7 })
        local("GsfLog/2020_01_01_Skidder_dev.gsflogdb").writeBytes(ByteArray(100))
        server.file("2020_01_01_Skidder_dev.gsflogdb").writeBytes(ByteArray(100) { 1 }) // same size: not sent again
        local("GsfLog/2020_01_02_Skidder_dev.gsflogdb").writeBytes(ByteArray(300))
        server.file("2020_01_02_Skidder_dev.gsflogdb").writeBytes(ByteArray(100) { 1 }) // grown locally: sent
        server.file("machines.basemap").writeText("machines of the cloud")
        // The metadata lists one basemap, Nord, with 1 and 1, and no machines.
        writeMetadata(server.file("portail.metadata"), listOf(Triple("Nord", 1, 1)), machines = emptyList(), 1, 1)
        server.file("Cartes/Nord.basemap").writeText("new north map")
        local("GsfMaps/Nord.basemap").writeText("old north map")
        AppSettings.instance.map = "Nord.basemap"
        val changedSettings = mutableListOf<String?>()
        // Records each changed setting key, so the map screen's reload can be checked at the end.
        val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> changedSettings.add(key) }
        AppSettings.instance.registerSettingsChangedListener(settingsListener)
        AppSettings.instance.autoUpdateMap = true
        // The map screen needs GsfMap as GsfLogActivity leaves it once location is granted.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        GsfMap.initializeAfterPermissionsReceived(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_transfer).performClick()
        // The automatic map download is awaited before the files are checked.
        waitUntil { AppSettings.instance.lastAutoDownloadedMap != null }

        assertArrayEquals(ByteArray(2048) { 7 }, server.file("${today}_Skidder_dev.gsflogdb").readBytes())
        // Same size, so it is not resent, and the server still holds its own bytes.
        assertArrayEquals(ByteArray(100) { 1 }, server.file("2020_01_01_Skidder_dev.gsflogdb").readBytes())
        assertEquals(300L, server.file("2020_01_02_Skidder_dev.gsflogdb").length())
        assertTrue(server.file("${AppSettings.instance.machine}_${DeviceID.deviceID}.log").exists())
        assertNotNull(AppSettings.instance.lastTransferTimeStamp)
        assertEquals("machines of the cloud", File(MachinesBasemapManager.getFilePath()).readText())
        assertEquals("new north map", local("GsfMaps/Nord.basemap").readText())
        // The replaced map is moved to the archive folder, which ends up holding exactly one file.
        assertEquals(listOf("old north map"), File(StorageManager.mapsArchivePath).listFiles()!!.map { it.readText() })
        assertEquals("Nord.basemap", AppSettings.instance.map)
        // The new map has the current map's name, and the map screen still reloads it.
        waitUntil { "Map" in changedSettings }
    }

    @Test
    fun aManualTransferThatCannotLogInSaysSo() {
        server.pointSettingsHere("/", password = "wrong")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        GsfMap.initializeAfterPermissionsReceived(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_transfer).performClick()
        // A wrong password ends in the ftp_unable_login message in a dialog.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == activity.getString(R.string.ftp_unable_login) }
    }

    @Test
    fun automaticTransferUploadsOnlyWhenTheFrequencyIsDue() {
        val tracklog = local("GsfLog/${today}_Skidder_dev.gsflogdb").apply { writeBytes(ByteArray(500)) }
        server.file("machines.basemap").writeText("machines of the cloud")
        AppSettings.instance.ftpAutoTransferFrequency = AppSettings.AutoTransferFrequency.TWO_HOURS
        val service = Robolectric.buildService(AutoTransferService::class.java).create().get()

        // On the first run the tracklog, machines.basemap and the transfer timestamp are all
        // handled.
        runPumpingMainLooper { service.autoTransferAsync() }
        assertEquals(500L, server.file(tracklog.name).length())
        assertNotNull(AppSettings.instance.lastAutoTransferTimeStampInMillis)
        assertEquals("machines of the cloud", File(MachinesBasemapManager.getFilePath()).readText())
        // The stored timestamp is the server's fileTime for machines.basemap.
        assertEquals(CloudSftpTransfer(CloudSftpTransfer.DataType.General).use { runPumpingMainLooper { it.getFiles() } }
            .single { it.fileName == "machines.basemap" }.fileTime, AppSettings.instance.lastTransferMachinesBasemapTimeStamp)

        // Two hours have not passed: the grown tracklog waits.
        tracklog.writeBytes(ByteArray(900))
        runPumpingMainLooper { service.autoTransferAsync() }
        assertEquals(500L, server.file(tracklog.name).length())

        // Daily: the last upload was yesterday, so it is due again.
        AppSettings.instance.ftpAutoTransferFrequency = AppSettings.AutoTransferFrequency.DAILY
        // The last upload is moved one day back, so the daily frequency is due.
        AppSettings.instance.lastAutoTransferTimeStampInMillis = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis
        runPumpingMainLooper { service.autoTransferAsync() }
        assertEquals(900L, server.file(tracklog.name).length())
    }

    @Test
    fun automaticTransferFailureShowsItsWindowWhoseRetryRunsAnotherAttempt() {
        // machines.basemap is listed in FtpFolder but fetched from the root, where it is missing at first.
        server.pointSettingsHere("/Donnees")
        server.file("Donnees/machines.basemap").writeText("machines of the cloud")
        val service = Robolectric.buildService(AutoTransferService::class.java).create().get()
        // Captures the views the service adds through WindowManager.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        // This is null when no window is shown, or when more than one is.
        fun retryButton() = windows.views.singleOrNull()?.findViewById<View>(R.id.btn_retry)

        // Runs on IO, so the test thread can watch for the retry window in the meantime.
        val transfer = CoroutineScope(Dispatchers.IO).async { service.autoTransferAsync() }
        waitUntil { retryButton()?.visibility == View.VISIBLE }
        // The retry can only succeed once the file is at the root.
        server.file("machines.basemap").writeText("machines of the cloud")
        retryButton()!!.performClick()
        waitUntil { transfer.isCompleted }

        assertEquals("machines of the cloud", File(MachinesBasemapManager.getFilePath()).readText())
        // Once the retry has worked, the window is removed.
        assertEquals(emptyList<View>(), windows.views)
    }

    @Test
    fun cloudMapsAreListedNewestFirstAndTheChosenOneDownloaded() {
        server.file("Cartes/Est.basemap").apply { writeText("east map"); setLastModified(1_000_000_000_000L) }
        // Ouest's time, 1.1e12 ms, is later than Est's, 1.0e12 ms.
        server.file("Cartes/Ouest.basemap").apply { writeText("west map"); setLastModified(1_100_000_000_000L) }
        GsfMap.mapStoragePath = StorageManager.mapsPath
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // An empty fragment hosts show, which starts ManageMapActivity for a result. Its intent
        // then builds the screen.
        val fragment = Fragment().also { host.supportFragmentManager.beginTransaction().add(it, "settings").commitNow() }
        ManageMapActivity.show(fragment, MapType.Basemap)
        val activity = Robolectric.buildActivity(ManageMapActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        val cloud = activity.findViewById<ListView>(R.id.lst_cloud)
        waitUntil { activity.findViewById<View>(R.id.progress_maps_cloud).visibility == View.GONE }
        assertEquals(listOf("Ouest.basemap", "Est.basemap"), (0 until cloud.adapter.count).map { (cloud.adapter.getItem(it) as DirEntry).fileName })

        // Position 1 is Est, the older map.
        cloud.performItemClick(null, 1, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 8 bytes is the length of "east map", so the wait ends once the download is complete.
        waitUntil { local("GsfMaps/Est.basemap").length() == 8L }

        assertEquals("east map", local("GsfMaps/Est.basemap").readText())
    }

    @Test
    fun theNewestCloudMapIsTakenByDateAcrossYears() {
        server.file("Cartes/Lac-Vert.basemap").apply { writeText("Lac-Vert"); setLastModified(SimpleDateFormat("MM/dd/yyyy").parse("11/20/2025")!!.time) }
        // Mont-Blanc's date falls in the following year but earlier in the year than Lac-Vert's,
        // and it must still count as newer.
        server.file("Cartes/Mont-Blanc.basemap").apply { writeText("Mont-Blanc"); setLastModified(SimpleDateFormat("MM/dd/yyyy").parse("02/03/2026")!!.time) }
        writeMetadata(server.file("portail.metadata"), emptyList(), machines = emptyList(), 1, 1)

        // Only the newest map's name is checked.
        val map = CloudSftpTransfer(CloudSftpTransfer.DataType.Map).use { runPumpingMainLooper { it.getMapToAutoUpdateIfNeeded() } }

        assertEquals("Mont-Blanc.basemap", map?.fileName)
    }

    @Test
    fun connectionTestPassesWithTheRightPasswordAndFailsWithAWrongOne() {
        val context = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        AppSettings.instance.pwdClientName = "depot"
        // Each new preference runs its own connection test, and its summary stays null until the
        // test is done.
        fun summaryOfANewTest() = FtpConfigValidationPreference(context).run {
            waitUntil { summary != null }
            summary.toString()
        }

        // The result is followed by " - " and pwdClientName.
        assertEquals(context.getString(R.string.valid) + " - depot", summaryOfANewTest())
        server.pointSettingsHere("/", password = "wrong")
        assertEquals(context.getString(R.string.unable_to_connect) + " - depot", summaryOfANewTest())
    }

    @Test
    fun basemapsAreFilteredByTheMachineCategoryAndSector() {
        listOf("A", "B", "C", "D").forEach { server.file("Cartes/$it.basemap").writeText(it) }
        // The .tiles file is never offered as a basemap.
        server.file("Cartes/E.tiles").writeText("E")
        // One name is lowercase, and A.basemap is still matched to it.
        val basemaps = listOf(Triple("a", 1, 1), Triple("B", 1, 2), Triple("C", 2, 1))
        fun cloudBasemaps() = CloudSftpTransfer(CloudSftpTransfer.DataType.Map).use { transfer ->
            runPumpingMainLooper { transfer.getMaps(MapType.Basemap) }.map { it.fileName }.sorted()
        }

        writeMetadata(server.file("portail.metadata"), basemaps, listOf(AppSettings.instance.machine to DeviceID.deviceID), 1, 1)
        // With this machine and device listed, only A.basemap matches the 1 and 1 given to
        // writeMetadata. D.basemap is not in the metadata.
        assertEquals(listOf("A.basemap"), cloudBasemaps())

        writeMetadata(server.file("portail.metadata"), basemaps, listOf("Other machine" to DeviceID.deviceID), 1, 1)
        // When the listed machine is another one, no basemap is offered.
        assertEquals(emptyList<String>(), cloudBasemaps())

        // No metadata on the cloud any more: the local copy goes and every basemap is offered.
        server.file("portail.metadata").delete()
        assertEquals(listOf("A.basemap", "B.basemap", "C.basemap", "D.basemap"), cloudBasemaps())
        // The local copy of the metadata is deleted as well.
        assertFalse(File(PortailMetadataManager.LOCAL_PATH).exists())
    }
}
