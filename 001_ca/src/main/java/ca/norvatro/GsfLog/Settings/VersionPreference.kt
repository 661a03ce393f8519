/*
 * Shows the app version name on the first summary line and the build time, formatted by
 * Date.getDateDisplayLabel, on the second.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.BuildConfig
import ca.norvatro.gsflog.Date
import ca.norvatro.gsflog.R
import java.util.Calendar

class VersionPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    override fun getTitle(): CharSequence {
        return this.context.getString(R.string.version)
    }

    override fun getSummary(): CharSequence {
        val date = Calendar.getInstance()

        // The timestamp is read as milliseconds since the epoch.
        date.timeInMillis = BuildConfig.TIMESTAMP

        return """${BuildConfig.VERSION_NAME}
${Date.getDateDisplayLabel(date)}"""
    }
}
