/*
 * Shows the base name of the current tile file as its summary and opens map management for tiles
 * on click. refresh re-reads the summary after the setting changes.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.Map.ManageMapActivity
import ca.norvatro.gsflog.Map.MapType
import java.io.File

class TilesPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun getSummary(): CharSequence? {
        // A path such as /a/b/city.sqlite shows as city.
        return File(AppSettings.instance.tiles).nameWithoutExtension
    }

    override fun onClick() {
        val fragment = (context as SettingsActivity).supportFragmentManager.fragments.first()
        ManageMapActivity.show(fragment, MapType.Tiles)
    }

    fun refresh() {
        this.summary = this.getSummary()
    }
}
