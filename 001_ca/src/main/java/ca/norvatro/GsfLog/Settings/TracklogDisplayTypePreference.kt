/*
 * Presents the tracklog display type as a list of line or point while storing it as an int. Labels
 * come from resources and entry values are enum names. persistString converts a chosen name to the
 * enum's int, and getPersistedString turns the stored int back into a name, defaulting to Line's
 * int when nothing is stored.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference
import ca.norvatro.gsflog.R
import ca.norvatro.gsfmap.tracklog.DisplayType

class TracklogDisplayTypePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {

    private fun getLabel(value: DisplayType): String {
        return when (value) {
            DisplayType.Line -> context.getString(R.string.line)
            DisplayType.Point -> context.getString(R.string.point)
        }
    }

    init {
        summaryProvider = Preference.SummaryProvider<ListPreference> {
            getLabel(AppSettings.instance.tracklogDisplayType)
        }
        entries = DisplayType.values().map { getLabel(it) }.toTypedArray<CharSequence>()
        entryValues =
            DisplayType.values().map { it.toString() }.toTypedArray<CharSequence>()
    }

    override fun persistString(value: String?): Boolean {
        if (value == null) return false
        // valueOf throws IllegalArgumentException if the string is not an exact enum name.
        val intVal = DisplayType.valueOf(value).value
        return persistInt(intVal)
    }

    override fun getPersistedString(defaultReturnValue: String?): String? {
        val intVal = getPersistedInt(DisplayType.Line.value)
        return DisplayType.fromInt(intVal).toString()
    }
}
