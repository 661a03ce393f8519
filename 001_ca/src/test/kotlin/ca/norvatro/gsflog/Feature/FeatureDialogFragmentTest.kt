/*
 * Exercises the waypoint dialog in its two modes against a real geopackage. New mode saves a fresh
 * capture through SaveFeatureCallback, while Edit mode calls whatever confirm and delete listeners
 * the test attaches; here those are lambdas that change or remove the stored feature. setUp
 * empties the waypoint table before each test, so single() and the feature counts are exact.
 * Deleting goes through a second AlertDialog, and both of its buttons are tried, cancel first, to
 * show that only the positive one removes the feature. A last test checks the colour chooser
 * activity's result extras against the Color entry at the tapped grid position.
 */
package ca.norvatro.gsflog.Feature

import android.app.Activity
import android.app.KeyguardManager
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsflog.ChooseColorActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.SaveFeatureCallback
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.geopackage.GeopackageManager.Color
import org.junit.Assert.assertEquals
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

/**
 * The feature dialog wired as the app wires it: MainActivity hands a new capture to
 * SaveFeatureCallback; MapFragment's identify action updates or deletes the tapped feature.
 */
@RunWith(RobolectricTestRunner::class)
class FeatureDialogFragmentTest {
    /**
     * Host for the dialogs, rebuilt in setUp for each test.
     */
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        // FullScreenActivity asks to dismiss the keyguard; under Robolectric that needs a locked one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Opened on the test's maps path before the waypoint table is read on the next line.
        GeopackageManager.initialize(StorageManager.mapsPath, RuntimeEnvironment.getApplication())
        // Clears waypoints left by earlier tests so the checks below see only what each test adds.
        GeopackageManager.waypointFeatureTable.let { table -> table.features.forEach { it.delete() } }
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    private fun show(dialog: FeatureDialogFragment): android.app.Dialog {
        dialog.show(activity.supportFragmentManager, "")
        ShadowLooper.idleMainLooper()
        return dialog.dialog!!
    }

    @Test
    fun newWaypointIsSavedWithTheTypedLabelAndDefaultColour() {
        val capture = Capture.captureWaypoint(46.81, -71.21)
        val dialog = FeatureDialogFragment.newInstance(FeatureDialogFragment.Mode.New, FeatureDialogFragment.FeatureType.Waypoint)
        dialog.onConfirmListener = SaveFeatureCallback(capture)
        val view = show(dialog)

        view.findViewById<EditText>(R.id.text_input_edit_text_label).setText("Ponceau 3")
        view.findViewById<Button>(R.id.btn_ok).performClick()

        val saved = GeopackageManager.waypointFeatureTable.features.single()
        assertEquals("Ponceau 3", saved.attributes["Label"])
        // No colour was picked in the dialog, so the saved colour is expected to be the first
        // Color entry.
        assertEquals(Color.entries.first(), saved.color)
    }

    @Test
    fun editUpdatesTheTappedFeatureAndConfirmedDeleteRemovesIt() {
        // Seeds one stored waypoint so the edit dialog has a real feature to change.
        Capture.save(Capture.captureWaypoint(46.81, -71.21), "Old", Color.BLUE)
        val feature = GeopackageManager.waypointFeatureTable.features.single()

        // Edit mode receives the current label and colour as arguments, and the label field is
        // then checked to be prefilled from them.
        val edit = FeatureDialogFragment.newInstance(FeatureDialogFragment.Mode.Edit, FeatureDialogFragment.FeatureType.Waypoint, feature.attributes["Label"].toString(), feature.color)
        // Writes the label and colour returned by the dialog onto the feature and persists them
        // with update().
        edit.onConfirmListener = { label, color -> feature.attributes["Label"] = label; feature.color = color; feature.update() }
        edit.onDeleteListener = { feature.delete() }
        var view = show(edit)
        assertEquals("Old", view.findViewById<EditText>(R.id.text_input_edit_text_label).text.toString())
        view.findViewById<EditText>(R.id.text_input_edit_text_label).setText("New")
        view.findViewById<Button>(R.id.btn_ok).performClick()
        val updated = GeopackageManager.waypointFeatureTable.features.single()
        assertEquals("New", updated.attributes["Label"])
        // Only the label was changed, so BLUE passes through the dialog unchanged.
        assertEquals(Color.BLUE, updated.color)

        // A second dialog handles the delete, and its listener targets the feature as reloaded
        // after the update.
        val delete = FeatureDialogFragment.newInstance(FeatureDialogFragment.Mode.Edit, FeatureDialogFragment.FeatureType.Waypoint, "New", Color.BLUE)
        delete.onDeleteListener = { updated.delete() }
        view = show(delete)
        view.findViewById<Button>(R.id.btn_delete).performClick()
        // Cancel in the confirmation keeps the feature; delete removes it.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling lets the cancelled confirmation finish before the count is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(1, GeopackageManager.waypointFeatureTable.features.size)
        // The delete button of the same dialog view is pressed again, this time to confirm.
        view.findViewById<Button>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(GeopackageManager.waypointFeatureTable.features.isEmpty())
    }

    @Test
    fun colourChooserReturnsTheCodeAndHexOfTheTappedColour() {
        val chooser = Robolectric.buildActivity(ChooseColorActivity::class.java).setup().get()
        val grid = chooser.findViewById<GridView>(R.id.gridView)
        // The click goes to a view made by the adapter for position 6, and the extras are expected
        // to match Color.entries at that same index.
        grid.adapter.getView(6, null, grid).performClick()

        val result = shadowOf(chooser).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        assertEquals(Color.entries[6].code, result.getStringExtra(ChooseColorActivity.SELECTED_CODE_RESULT_KEY))
        assertEquals(Color.entries[6].hex, result.getStringExtra(ChooseColorActivity.SELECTED_HEX_RESULT_KEY))
        // The chooser finishes after a single tap.
        assertTrue(chooser.isFinishing)
    }
}
