/*
 * Builds a maps folder holding two basemaps, a basemap journal, a tiles file and a geopdf, then
 * drives DeleteMapActivity through checking one basemap and confirming. The screen lists basemaps
 * and tiles in separate ListViews, and the geopdf appears in neither. The delete button is enabled
 * only while a row is checked, and pressing it opens a confirmation dialog. Files go only after
 * that dialog's positive button and an idle of the main looper. The deleted basemap's -journal
 * file goes with it, the other files stay, and the list refreshes with the button disabled again.
 */
package ca.norvatro.gsflog.Map

import android.app.KeyguardManager
import android.content.DialogInterface
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.GsfMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DeleteMapActivityTest {
    @Test
    fun deletesTheCheckedMapWithItsJournalAndKeepsTheRest() {
        // FullScreenActivity asks to dismiss the keyguard; under Robolectric that needs a locked one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The map library reads this path, so it is set before the activity is built and lists the
        // files.
        GsfMap.mapStoragePath = StorageManager.mapsPath
        val maps = File(StorageManager.mapsPath)
        val gone = File(maps, "north.basemap").apply { writeText("1") }
        val journal = File(maps, "north.basemap-journal").apply { writeText("j") }
        val kept = File(maps, "south.basemap").apply { writeText("2") }
        val tiles = File(maps, "photo.tiles").apply { writeText("3") }
        val pdf = File(maps, "plan.geopdf").apply { writeText("4") }

        val activity = Robolectric.buildActivity(DeleteMapActivity::class.java).setup().get()
        val lstMaps = activity.findViewById<ListView>(R.id.lst_maps)
        val lstTiles = activity.findViewById<ListView>(R.id.lst_tiles)
        val btnDelete = activity.findViewById<Button>(R.id.btn_delete)
        // Both sides are sorted because listing order is not part of the check, and the journal
        // file must not appear as a map.
        assertEquals(listOf("north.basemap", "south.basemap").sorted(), (0 until lstMaps.count).map { lstMaps.getItemAtPosition(it) as String }.sorted())
        assertEquals(listOf("photo.tiles"), (0 until lstTiles.count).map { lstTiles.getItemAtPosition(it) as String })
        assertFalse(btnDelete.isEnabled)

        // The position is looked up by name because this test does not fix the list order.
        val position = (0 until lstMaps.count).first { lstMaps.getItemAtPosition(it) == "north.basemap" }
        // performItemClick needs a row view, so one is made from the adapter for that position.
        lstMaps.performItemClick(lstMaps.adapter.getView(position, null, lstMaps), position, position.toLong())
        assertTrue(btnDelete.isEnabled)

        btnDelete.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion and the list refresh are checked only after the main looper runs its pending
        // work.
        ShadowLooper.idleMainLooper()

        assertFalse(gone.exists())
        assertFalse(journal.exists())
        assertTrue(kept.exists() && tiles.exists() && pdf.exists())
        assertEquals(listOf("south.basemap"), (0 until lstMaps.count).map { lstMaps.getItemAtPosition(it) as String })
        assertFalse(btnDelete.isEnabled)
    }
}
