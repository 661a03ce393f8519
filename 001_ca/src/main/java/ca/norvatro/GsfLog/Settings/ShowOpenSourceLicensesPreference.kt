/*
 * Opens the open-source licenses list from Play services, titled with this entry's resource title,
 * which overrides any title given in XML.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

import androidx.core.content.ContextCompat
import androidx.preference.Preference

import ca.norvatro.gsflog.R

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

class ShowOpenSourceLicensesPreference(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun onClick() {
        // The title is handed to the licenses activity before it starts, so its list screen uses
        // the same label.
        OssLicensesMenuActivity.setActivityTitle(title.toString())
        ContextCompat.startActivity(
            context,
            Intent(context, OssLicensesMenuActivity::class.java),
            null
        )
    }

    override fun getTitle() = context.getString(R.string.open_source_licenses)
}
