/*
 * Checks that a value picked from EditableListInput's list dialog is kept only when the
 * value-changed listener returns true, and that an accepted pick clears the field's error. pick
 * opens the dialog through a click on the field, then clicks the row whose index matches the
 * value.
 */
package ca.norvatro.gsflog

import android.os.Looper
import android.view.ContextThemeWrapper
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditableListInputTest {
    /** Taps the field, then the row of the list dialog that holds the given value. */
    private fun pick(input: EditableListInput, item: String) {
        input.findViewById<android.view.View>(R.id.text_input_edit_text).performClick()
        // Runs the main looper's pending work so the dialog is shown before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list_view)
        // The row index comes from input.values, so the item must be one of the values set.
        list.adapter.getView(input.values.indexOf(item), null, list).performClick()
    }

    @Test
    fun aPickIsKeptOnlyWhenTheValueChangedListenerAcceptsIt() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_GsfLog)
        val input = EditableListInput(context)
        input.setValues(listOf("Tremblay", "Gagnon"))
        input.setValue("Tremblay")
        input.setOnValueChangedListener { it != "Gagnon" }

        pick(input, "Gagnon")
        // The listener returns false for "Gagnon", so the earlier value stays.
        assertEquals("Tremblay", input.value)

        // An error set here lets the last assertion show that an accepted pick clears it.
        input.error = "required"
        input.setOnValueChangedListener { true }
        pick(input, "Gagnon")
        assertEquals("Gagnon", input.getValue())
        assertEquals(null, input.error)
    }
}
