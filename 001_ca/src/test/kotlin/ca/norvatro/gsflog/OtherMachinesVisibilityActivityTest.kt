/*
 * Robolectric tests of OtherMachinesVisibilityActivity, which lists other machines from two
 * sources and saves the unchecked ones as hidden IDs in AppSettings. Cloud machines come from a
 * Machines table in the SQLite file at MachinesBasemapManager.getFilePath(). FM machines come from
 * line features in GeopackageManager.otherTracklineFeatureTable. Each test seeds these sources and
 * hiddenMachineUniqueIDs before calling open(), because the activity reads them when it starts.
 * The back button writes the hidden list, so a second open() sees the saved state.
 */
package ca.norvatro.gsflog

import android.app.KeyguardManager
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import mil.nga.sf.LineString
import mil.nga.sf.Point
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OtherMachinesVisibilityActivityTest {
    /**
     * Runs before each test. The geopackage must be initialised before its feature table can be
     * emptied. The machines file is deleted so writeCloudMachines can create its table again,
     * since a plain CREATE TABLE fails on an existing table.
     */
    @Before
    fun setUp() {
        // FullScreenActivity asks to dismiss the keyguard; under Robolectric that needs a locked one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        GeopackageManager.initialize(StorageManager.mapsPath, RuntimeEnvironment.getApplication())
        GeopackageManager.otherTracklineFeatureTable.featureDao.deleteAll()
        java.io.File(MachinesBasemapManager.getFilePath()).delete()
    }

    /**
     * Writes each machine as a row of name, ID and colour, bound as SQL arguments. Call it at most
     * once per test, after setUp.
     */
    private fun writeCloudMachines(vararg machines: Triple<String, String, String>) {
        SQLiteDatabase.openOrCreateDatabase(MachinesBasemapManager.getFilePath(), null).use { db ->
            db.execSQL("CREATE TABLE Machines (Name TEXT, ID TEXT, Color TEXT)")
            for ((name, id, color) in machines)
                db.execSQL("INSERT INTO Machines (Name, ID, Color) VALUES (?, ?, ?)", arrayOf(name, id, color))
        }
    }

    /** The lists are read on the IO dispatcher; the layout is set once they are back on Main. */
    private fun open(): OtherMachinesVisibilityActivity {
        // setup() runs create through resume. The loop then sleeps 20 ms and drains the main
        // looper until the back button exists, for at most 60 seconds. It returns the activity
        // even if the button never appears.
        val activity = Robolectric.buildActivity(OtherMachinesVisibilityActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 60_000
        while (activity.findViewById<View>(R.id.btn_back) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        return activity
    }

    /**
     * Builds a new row view for each position, with no view to reuse, and pairs its txt_name text
     * with the list's checked state. Checked means shown and unchecked means hidden.
     */
    private fun ListView.rows() = (0 until adapter.count).map {
        val row = adapter.getView(it, null, this)
        row.findViewById<TextView>(R.id.txt_name).text.toString() to isItemChecked(it)
    }

    @Test
    fun cloudMachinesAreListedByNameWithHiddenOnesUncheckedAndBackSavesTheUnchecked() {
        // Beta is inserted before alpha, yet alpha is listed first. A plain string sort would put
        // uppercase B first, so the order ignores case.
        writeCloudMachines(Triple("Beta", "B2", "#00FF00"), Triple("alpha", "A1", "#FF0000"))
        // A hidden ID is the machine name followed by its ID: Beta then B2.
        AppSettings.instance.hiddenMachineUniqueIDs = listOf("BetaB2")

        val activity = open()
        val list = activity.findViewById<ListView>(R.id.lst_machines)
        assertEquals(listOf("alpha" to true, "Beta" to false), list.rows())

        activity.findViewById<Button>(R.id.btn_select_all).performClick()
        activity.findViewById<Button>(R.id.btn_back).performClick()
        assertEquals(emptyList<String>(), AppSettings.instance.hiddenMachineUniqueIDs)

        // Reopened with the empty list saved by the first back. Select none then back hides both,
        // stored in list order.
        val again = open()
        again.findViewById<Button>(R.id.btn_select_none).performClick()
        again.findViewById<Button>(R.id.btn_back).performClick()
        assertEquals(listOf("alphaA1", "BetaB2"), AppSettings.instance.hiddenMachineUniqueIDs)
    }

    @Test
    fun cloudAndFmMachinesGetTwoListsAndNoMachinesShowTheEmptyLabel() {
        val empty = open()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.lbl_no_other_machines).visibility)

        writeCloudMachines(Triple("Gamma", "G7", "#0000FF"))
        val table = GeopackageManager.otherTracklineFeatureTable
        // An FM machine is a line feature whose MACHINE attribute names it and whose COLOR
        // attribute gives its colour.
        table.addFeature(table.createFeature(LineString(listOf(Point(0.0, 0.0), Point(10.0, 10.0))), mapOf("MACHINE" to "Skidder", "COLOR" to "RED")))

        val activity = open()
        val fm = activity.findViewById<ListView>(R.id.lst_machines_fm)
        // With both sources present, the activity shows lst_machines_cloud and lst_machines_fm in
        // place of the single lst_machines.
        assertEquals(listOf("Gamma" to true), activity.findViewById<ListView>(R.id.lst_machines_cloud).rows())
        assertEquals(listOf("Skidder" to true), fm.rows())
        // FM rows carry no ID line.
        assertEquals(View.GONE, fm.adapter.getView(0, null, fm).findViewById<View>(R.id.txt_id).visibility)

        // Only Skidder is unchecked, so the saved list holds its ID alone. An FM ID repeats the
        // machine name and ends with '#' and the COLOR value.
        fm.setItemChecked(0, false)
        activity.findViewById<Button>(R.id.btn_back).performClick()
        assertEquals(listOf("SkidderSkidder#RED"), AppSettings.instance.hiddenMachineUniqueIDs)
    }
}
