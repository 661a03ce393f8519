/*
 * Drives the buffer dialog under Robolectric and checks that what the user enters lands in
 * AppSettings and, through it, in LocationManager's buffer fields. Each test first sets the
 * display unit and the stored size, because the size field's first text is built from those
 * settings when the dialog opens. The edits are then made on the live views, and the stored values
 * are read back.
 */
package ca.norvatro.gsflog.Feature

import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BufferDialogFragmentTest {
    /**
     * Shows a fresh dialog on a throwaway activity and idles the main looper so the fragment
     * transaction and dialog creation run before the caller looks up views; the !! fails if no
     * dialog was made.
     */
    private fun open(): android.app.Dialog {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = BufferDialogFragment.newInstance()
        fragment.show(activity.supportFragmentManager, "")
        ShadowLooper.idleMainLooper()
        return fragment.dialog!!
    }

    @Test
    fun checkboxAndMetricSizeAreSavedAndReachTheLocationLayer() {
        AppSettings.instance.displayUnit = AppSettings.DisplayUnits.Metric
        AppSettings.instance.locationBufferSize = 20f
        val dialog = open()
        val size = dialog.findViewById<EditText>(R.id.text_input_edit_text_size)
        assertEquals("20.0 m", size.text.toString())

        dialog.findViewById<CheckBox>(R.id.chk_show_buffer).performClick()
        // No save step follows the click or the text change, so the assertions rely on the dialog
        // writing the settings as the views change.
        size.setText("35 m")

        assertTrue(AppSettings.instance.useLocationBuffer)
        assertEquals(35f, AppSettings.instance.locationBufferSize)
        // Application forwards both settings to the location layer's buffer.
        assertTrue(LocationManager.bufferOnOff)
        assertEquals(35f, LocationManager.bufferSize)
    }

    @Test
    fun imperialSizeIsShownAndTypedInFeetButStoredInMetresAndTextThatIsNoNumberIsIgnored() {
        AppSettings.instance.displayUnit = AppSettings.DisplayUnits.Imperial
        AppSettings.instance.locationBufferSize = 10f
        val dialog = open()
        val size = dialog.findViewById<EditText>(R.id.text_input_edit_text_size)
        // 10 m shown in feet: 10 × 3.28084 = 32.8084, with the pi suffix.
        assertEquals("32.8084 pi", size.text.toString())

        size.setText("100 pi")
        // Typing 100 pi stores 100 / 3.28084 ≈ 30.48 m, and the tolerance absorbs float rounding.
        assertEquals(100f / 3.28084f, AppSettings.instance.locationBufferSize, 0.0001f)
        // Text with no number leaves the last stored size as it was instead of resetting it.
        size.setText("abc")
        assertEquals(100f / 3.28084f, AppSettings.instance.locationBufferSize, 0.0001f)
    }
}
