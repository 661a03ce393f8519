/*
 * Hosts WorkEventFragment in a bare activity, with a list of 14 types and a machine type set. It
 * checks the grid's buttons, then picks one through WorkEventConfirmationDialogFragment and checks
 * the settings. Finally it opens the "Other" dialog and checks that it holds exactly the types
 * left off the grid.
 */
package ca.norvatro.gsflog.WorkEvent

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WorkEventFragmentTest {
    /**
     * Advances the main looper 50 ms at a time, at most 100 times (5 s of looper time), and
     * returns quietly if the condition never holds, so a later assert fails instead.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Each grid cell holds a WorkEventTypeButton with id button, listed in child order.
     */
    private fun WorkEventGridView.buttons() =
        (0 until childCount).map { getChildAt(it).findViewById<WorkEventTypeButton>(R.id.button) }

    @Test
    fun aTypePickedInTheGridAndConfirmedWithACommentBecomesCurrent() {
        // The machine type is lower-case while the list has "Abatteuse"; the count check at the
        // end shows it is left out anyway.
        AppSettings.instance.typeMachine = "abatteuse"
        AppSettings.instance.workTypeList = listOf("Travail", "Abatteuse") + (1..12).map { "T$it" }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, WorkEventFragment()).commitNow()
        val grid = activity.findViewById<WorkEventGridView>(R.id.gridView)
        idleUntil { grid.childCount > 0 }

        val labels = grid.buttons().map { it.label }
        // the machine's own type is not offered; what does not fit is behind "Other"
        assertFalse("Abatteuse" in labels)
        assertEquals(activity.getString(R.string.other), labels.last())
        assertEquals(listOf("Travail", "T1"), labels.take(2))

        // Index 1 is "T1", since "Travail" comes first.
        grid.buttons()[1].performClick()
        idleUntil { activity.supportFragmentManager.fragments.any { it is WorkEventConfirmationDialogFragment } }
        val confirmation = activity.supportFragmentManager.fragments.filterIsInstance<WorkEventConfirmationDialogFragment>().single()
        confirmation.dialog!!.findViewById<EditText>(R.id.txt_comment).setText("Arbre 12")
        confirmation.dialog!!.findViewById<Button>(R.id.btn_ok).performClick()
        // Idling lets the confirm's work reach AppSettings before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("T1", AppSettings.instance.currentWorkEventType)
        assertEquals("Arbre 12", AppSettings.instance.currentWorkEventDescription)

        // "Other" opens the dialog with the types that did not fit
        grid.buttons().last().performClick()
        idleUntil { activity.supportFragmentManager.fragments.any { it is WorkEventTypeDialogFragment } }
        val other = activity.supportFragmentManager.fragments.filterIsInstance<WorkEventTypeDialogFragment>().single()
        val otherGrid = other.dialog!!.findViewById<WorkEventGridView>(R.id.gridView)
        assertEquals(listOf("T12"), otherGrid.items.takeLast(1))
        assertTrue(otherGrid.items.none { it in labels.dropLast(1) })
        // 14 types minus the excluded machine type leaves 13, split between the dialog and the
        // grid's buttons minus "Other", with none in both.
        assertEquals(13, otherGrid.items.size + labels.size - 1)
    }
}
