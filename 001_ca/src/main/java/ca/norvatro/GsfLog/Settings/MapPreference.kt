/*
 * Shows the basemap file name, without extension, as the summary, and opens the basemap manager
 * when tapped.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.Map.ManageMapActivity
import ca.norvatro.gsflog.Map.MapType
import java.io.File

class MapPreference @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null) : Preference(context, attrs) {

    override fun onClick() {
        // Needs a SettingsActivity context with at least one fragment; first() throws otherwise.
        val settingsActivity = context as SettingsActivity
        val fragStack = settingsActivity.supportFragmentManager.fragments
        ManageMapActivity.show(fragStack.first(), MapType.Basemap)
    }

    fun refresh() {
        // Passing the freshly computed name to the setter lets the view update after the map
        // changes.
        summary = summary
    }

    override fun getSummary(): CharSequence? {
        return File(AppSettings.getInstance().map).nameWithoutExtension
    }

}
