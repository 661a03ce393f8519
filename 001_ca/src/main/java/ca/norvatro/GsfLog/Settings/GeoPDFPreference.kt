/*
 * Opens the map manager for GeoPDF maps when clicked. Its summary shows the stored GeoPDF file
 * name without extension, computed on each read.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.Map.ManageMapActivity
import ca.norvatro.gsflog.Map.MapType
import java.io.File

class GeoPDFPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

	override fun onClick() {
        // A context other than SettingsActivity throws ClassCastException. The first attached
        // fragment hosts the manager.
        val settingsActivity = context as SettingsActivity
        ManageMapActivity.show(settingsActivity.supportFragmentManager.fragments.first(), MapType.GeoPDF)
	}

    fun refresh() {
        // Passes the freshly computed getSummary value through setSummary, which redraws when it
        // differs from the last value set.
        summary = summary
    }

	/**
	 * For example, "/storage/maps/area.pdf" gives "area".
	 */
	override fun getSummary() = File(AppSettings.instance.geoPDF).nameWithoutExtension

}
