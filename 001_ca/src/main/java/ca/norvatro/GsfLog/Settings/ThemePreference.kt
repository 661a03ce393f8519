/*
 * Lets the user pick a day, night or automatic theme from a list while storing the choice as an
 * int. Entries show localized labels and entry values are enum names. persistString maps a name to
 * its int through NightModeTypes.valueOf, and getPersistedString maps the stored int back to a
 * name. The list therefore sees strings while preferences hold ints.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference
import ca.norvatro.gsflog.R

class ThemePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {

    private fun getLabel(value: AppSettings.NightModeTypes): String {
        return when (value) {
            AppSettings.NightModeTypes.DAY -> context.getString(R.string.jour)
            AppSettings.NightModeTypes.NIGHT -> context.getString(R.string.nuit)
            AppSettings.NightModeTypes.AUTO -> context.getString(R.string.auto)
        }
    }

    init {
        // The summary reads the live setting from AppSettings, not the list's own value.
        summaryProvider = Preference.SummaryProvider<ListPreference> {
            val nightMode = AppSettings.instance.nightMode
            getLabel(nightMode)
        }

        entries = AppSettings.NightModeTypes.values().map { getLabel(it) }.toTypedArray<CharSequence>()
        entryValues =
            AppSettings.NightModeTypes.values().map { it.toString() }.toTypedArray<CharSequence>()
    }

    override fun persistString(value: String?): Boolean {
        if (value == null) return false
        val intVal = AppSettings.NightModeTypes.valueOf(value).value
        return persistInt(intVal)
    }

    override fun getPersistedString(defaultReturnValue: String?): String? {
        // With nothing stored, the DAY int is read, so the list selects DAY.
        val intVal = getPersistedInt(AppSettings.NightModeTypes.DAY.value)
        return AppSettings.NightModeTypes.fromInt(intVal).toString()
    }
}
