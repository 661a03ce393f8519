/*
 * Starts MainActivity in Map display mode with location permissions granted and the map library
 * initialized, then checks MapFragment's map view against AppSettings. Settings changed after the
 * screen is open reach the map view without reopening it: orientation and units here, and a broken
 * basemap that brings up an error dialog. The tiles button offers a none row plus the .tiles
 * files, and choosing one stores its file name. The documents button stays hidden while the
 * documents folder is empty and shows once a PDF is there and the button is refreshed. Its flow
 * runs from the file picker's result back into MainActivity and ends in an ACTION_VIEW intent with
 * a content URI from the app's provider authority and read permission granted.
 */
package ca.norvatro.gsflog.Map

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsflog.MainActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.DisplayUnit
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.materialfilepicker.ui.FilePickerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The map screen as MainActivity shows it (display mode Map). */
@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    @Before
    fun setUp() {
        // FullScreenActivity asks to dismiss the keyguard; under Robolectric that needs a locked one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        GsfMap.mapStoragePath = StorageManager.mapsPath
        // What GsfLogActivity does once every permission is granted.
        GsfMap.initializeAfterPermissionsReceived(app)
        // Set before open() so MainActivity shows a MapFragment.
        AppSettings.instance.displayMode = ca.norvatro.gsflog.DisplayMode.Map
    }

    private fun open(): Pair<MainActivity, MapFragment> {
        // setup() runs the lifecycle to resumed, and idling lets posted work such as fragment
        // commits finish before the single MapFragment is looked up.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<MapFragment>().single()
    }

    /** A tile database as MvtDataSource reads it: Metadata(name, value) and an empty tiles table. */
    private fun writeTiles(name: String) = SQLiteDatabase.openOrCreateDatabase(File(StorageManager.mapsPath, name), null).use {
        // Holds only a format entry and an empty tiles table, which is enough for the file to open
        // as tiles with nothing to draw.
        it.execSQL("CREATE TABLE Metadata (name TEXT, value TEXT)")
        it.execSQL("INSERT INTO Metadata (name, value) VALUES (?, ?)", arrayOf("format", "png"))
        it.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
    }

    @Test
    fun mapFollowsTheSettingsAndTheTilesButtonStoresTheChosenTiles() {
        AppSettings.instance.mapOrientation = MapOrientation.Direction
        AppSettings.instance.displayUnit = AppSettings.DisplayUnits.Imperial
        AppSettings.instance.mapZoomLevel = 15
        writeTiles("photo.tiles")
        val (activity, fragment) = open()
        // _gsfMapView is read directly so its state can be compared with the settings.
        val map: GsfMapView = fragment._gsfMapView
        assertTrue(map.rotateMapToBearing)
        assertEquals(DisplayUnit.Imperial, map.displayUnit)
        // The last zoom level comes back, and each zoom is saved.
        assertEquals(15, map.zoomLevel.toInt())
        // One step in from zoom 15 gives 16, which is written back to the setting.
        activity.findViewById<View>(R.id.btn_zoom_in).performClick()
        assertEquals(16, AppSettings.instance.mapZoomLevel.toInt())

        AppSettings.instance.mapOrientation = MapOrientation.North
        AppSettings.instance.displayUnit = AppSettings.DisplayUnits.Metric
        // Nothing is reopened or idled between the settings change and these checks, so the map
        // view takes the new values as soon as they are set.
        assertFalse(map.rotateMapToBearing)
        assertEquals(DisplayUnit.Metric, map.displayUnit)

        // The tiles button lists "none" then the .tiles files without extension.
        activity.findViewById<View>(R.id.btn_tiles).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ListView>(R.id.dialog_list_view)!!
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        assertEquals(listOf(activity.getString(R.string.aucune_image), "photo"), names)
        // The dialog count is taken before the choice, so an error dialog raised while opening the
        // tiles would show up as one more.
        val dialogsBefore = ShadowDialog.getShownDialogs().size
        // Row 1 is photo, and the stored value gets its .tiles extension back.
        list.adapter.getView(1, null, list).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("photo.tiles", AppSettings.instance.tiles)
        // The tiles opened without an error dialog.
        assertEquals(dialogsBefore, ShadowDialog.getShownDialogs().size)

        // A basemap that is no tile database is reported to the user.
        File(StorageManager.mapsPath, "broken.basemap").writeText("not a database")
        AppSettings.instance.map = "broken.basemap"
        // The failure is reported once the main looper runs, with a message starting with the
        // error_opening_map text.
        ShadowLooper.idleMainLooper()
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(error.findViewById<TextView>(android.R.id.message)!!.text.startsWith(activity.getString(R.string.error_opening_map)))
    }

    @Test
    fun documentsButtonPicksAPdfInGsfDocsAndOpensItThroughTheFileProvider() {
        val (activity, fragment) = open()
        val button = activity.findViewById<View>(R.id.btn_documents)
        // No documents exist yet, so the button starts hidden.
        assertEquals(View.GONE, button.visibility)

        val docs = File(StorageManager.documentsPath)
        val pdf = File(docs, "plan de coupe.pdf").apply { writeText("%PDF-1.4") }
        // A non-PDF file is added so the picker check below shows it is left out.
        File(docs, "notes.txt").writeText("x")
        // Rechecked explicitly after the files are written.
        fragment.refreshBtnDocuments()
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        ShadowLooper.idleMainLooper()
        val pickerIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FilePickerActivity::class.java.name, pickerIntent.component!!.className)

        // The picker lists the PDFs of GsfDocs only; choosing one returns its path.
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, pickerIntent).setup().get()
        val entries = picker.findViewById<ListView>(android.R.id.list)
        assertEquals(listOf("plan de coupe.pdf"), (0 until entries.adapter.count).map { entries.adapter.getItem(it) as String })
        // Row 0 is the only PDF listed.
        entries.performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals(pdf.absolutePath, result.getStringExtra("result_file_path"))

        // The picker's result is handed back to MainActivity the way an activity result would be
        // delivered.
        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, result)
        ShadowLooper.idleMainLooper()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("content", viewer.data!!.scheme)
        assertEquals("ca.norvatro.gsflog.provider", viewer.data!!.authority)
        // A nonzero bitwise AND shows the read-grant flag is among the intent's flags.
        assertNotEquals(0, viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
