/*
 * Shows how many loaded machines are not hidden and opens the machine visibility screen when
 * clicked. refresh starts a coroutine in the hosting SettingsActivity's lifecycle scope. The
 * coroutine gathers uniqueIDs from both machine sources, counts those missing from the hidden
 * list, and stores the count. It then pushes the summary back so getSummary renders the new
 * number. The context is cast to SettingsActivity, so the preference must be hosted there.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference

import ca.norvatro.gsflog.MachinesBasemapManager
import ca.norvatro.gsflog.OtherMachinesVisibilityActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager

import kotlinx.coroutines.launch

class OtherMachinesVisibilityPreference(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    /**
     * Stays null until the first refresh coroutine has finished; getSummary shows an empty summary
     * while it is null.
     */
    private var visibleMachinesCount: Int? = null

    init {
        refresh()
    }

    override fun onClick() {
        OtherMachinesVisibilityActivity.show(
            (context as SettingsActivity).supportFragmentManager.fragments.first()
        )
    }

    fun refresh() {
        (context as SettingsActivity).lifecycleScope.launch {
            // Collect the uniqueIDs of the loaded machines.
            val uniqueIDs =
                (MachinesBasemapManager.getMachineEntries() + OtherMachinesTracklogManager.getMachineEntries())
                    .map { it.uniqueID }
            // Count how many uniqueIDs are not in the hidden machine list.
            val hiddenMachineUniqueIDs = AppSettings.getInstance().hiddenMachineUniqueIDs
            // Counts list elements, so an ID present in both sources counts twice. For example,
            // IDs [a, b, a] with hidden [b] gives 2.
            visibleMachinesCount = uniqueIDs
                .count { it !in hiddenMachineUniqueIDs }

            // Feeds the text computed by getSummary back to the setter so the preference redraws
            // with the new count.
            summary = summary
        }
    }

    override fun getSummary(): CharSequence? {
        val count = visibleMachinesCount ?: return ""
        return when (count) {
            0 -> context.getString(R.string._0_machine_visible)
            1 -> context.getString(R.string._1_machine_visible)
            else -> "$count${context.getString(R.string.machines_visibles)}"
        }
    }
}
