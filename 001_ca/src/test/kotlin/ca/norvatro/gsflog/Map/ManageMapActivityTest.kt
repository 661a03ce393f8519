/*
 * Opens ManageMapActivity through its show entry point from a fragment and checks how it lists
 * local maps of one type, stores the chosen one in AppSettings and reports the outcome. The list
 * starts with a none row followed by file names without extension, basemaps newest first by
 * modification time. The row matching the current setting is checked when the screen opens. OK
 * writes the checked file name, or an empty string for the none row. It returns
 * MAP_CHANGED_RESULT_CODE only when the choice differs, otherwise the result stays
 * RESULT_CANCELED. A third test follows the cloud listing's failure path against a local port with
 * nothing listening.
 */
package ca.norvatro.gsflog.Map

import android.app.Activity
import android.app.KeyguardManager
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.GsfMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ManageMapActivityTest {
    /**
     * This test's maps folder, set again in setUp before each test.
     */
    private lateinit var maps: File

    @Before
    fun setUp() {
        // FullScreenActivity asks to dismiss the keyguard; under Robolectric that needs a locked one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // GsfMap keeps the first test's maps folder in a static; point it at this test's storage.
        GsfMap.mapStoragePath = StorageManager.mapsPath
        maps = File(StorageManager.mapsPath)
        // The cloud list connects to the map FTP setting: keep it on this machine, on a closed port.
        AppSettings.instance.ftpAddress = "127.0.0.1"
        // Port 1 on this machine is expected to refuse the connection, which produces the cloud
        // error without any network.
        AppSettings.instance.ftpPort = 1
    }

    /** Opens the screen as MapPreference does: ManageMapActivity.show from a settings fragment. */
    private fun open(mapType: MapType): ManageMapActivity {
        // show needs a fragment attached to an activity, so a bare one is committed synchronously
        // with commitNow before the call.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        host.supportFragmentManager.beginTransaction().add(fragment, "settings").commitNow()
        ManageMapActivity.show(fragment, mapType)
        // Building ManageMapActivity from the intent that show started gives it the same extras,
        // including the map type.
        val started = shadowOf(host).nextStartedActivityForResult
        return Robolectric.buildActivity(ManageMapActivity::class.java, started.intent).setup().get()
    }

    /**
     * Reads row labels through the adapter so the none row and the names without extension are
     * compared as shown.
     */
    private fun ListView.texts() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun listsBasemapsNewestFirstAndOkStoresTheCheckedOneWithTheChangedResult() {
        // The modification times fix the order, so new (2,000,000,000 ms) must list before old
        // (1,000,000,000 ms).
        File(maps, "old.basemap").apply { writeText("1"); setLastModified(1_000_000_000L) }
        File(maps, "new.basemap").apply { writeText("2"); setLastModified(2_000_000_000L) }
        File(maps, "area.tiles").writeText("3")
        AppSettings.instance.map = "old.basemap"

        val activity = open(MapType.Basemap)
        val list = activity.findViewById<ListView>(R.id.lst_gsflog)
        assertEquals(listOf(activity.getString(R.string.aucune_carte), "new", "old"), list.texts())
        // The rows are none, new and old, so the current setting old.basemap sits at row 2.
        assertEquals(2, list.checkedItemPosition)

        // Row 1 is new, and pressing OK stores new.basemap with its extension restored.
        list.setItemChecked(1, true)
        activity.findViewById<Button>(R.id.btn_ok).performClick()

        assertEquals("new.basemap", AppSettings.instance.map)
        assertEquals(ManageMapActivity.MAP_CHANGED_RESULT_CODE, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unchangedChoiceGivesNoResultAndTheNoneRowStoresEmpty() {
        File(maps, "area.tiles").writeText("3")
        AppSettings.instance.tiles = ""

        val activity = open(MapType.Tiles)
        val list = activity.findViewById<ListView>(R.id.lst_gsflog)
        assertEquals(listOf(activity.getString(R.string.aucune_image), "area"), list.texts())
        // An empty tiles setting checks the none row at position 0.
        assertEquals(0, list.checkedItemPosition)
        activity.findViewById<Button>(R.id.btn_ok).performClick()
        assertEquals("", AppSettings.instance.tiles)
        // The choice is unchanged, so no changed result is set and the default canceled code
        // remains.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun unreachableCloudShowsTheCloudErrorAndHidesTheSpinner() {
        val activity = open(MapType.Basemap)
        // The cloud listing runs on the IO dispatcher; wait for it to fail and come back to Main.
        val deadline = System.currentTimeMillis() + 60_000
        // The loop ends when the spinner hides or after 60 s, and if it timed out the asserts
        // below fail.
        while (activity.findViewById<android.view.View>(R.id.progress_maps_cloud).visibility != android.view.View.GONE
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.lbl_maps_cloud_error).visibility)
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.progress_maps_cloud).visibility)
    }
}
