/*
 * List preference for choosing metric or imperial units. The list works with enum names, but the
 * choice is stored as the enum's integer. Entries show localized labels and entry values are the
 * enum names. persistString and getPersistedString convert between the two forms.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference
import ca.norvatro.gsflog.R

/**
 * Show the display unit preference, which can be Metric or Imperial measurement system.
 */
internal class DisplayUnitPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {

    init {
        summaryProvider = Preference.SummaryProvider<ListPreference> {
            // The summary reads the unit from AppSettings, not from this list's own value.
            getLabel(AppSettings.getInstance().displayUnit)
        }

        entries = AppSettings.DisplayUnits.values().map { getLabel(it) }.toTypedArray()

        entryValues = AppSettings.DisplayUnits.values().map { it.toString() }.toTypedArray()
    }

    override fun persistString(value: String?): Boolean {

        if (value == null)
            return false

        // valueOf throws if the string is not an enum constant name. A null value is not stored
        // and returns false.
        return persistInt(AppSettings.DisplayUnits.valueOf(value).value)

    }

    override fun getPersistedString(defaultReturnValue: String?): String {

        // If nothing has been stored yet, Metric's integer is used as the default.
        val value = getPersistedInt(AppSettings.DisplayUnits.Metric.value)

        return AppSettings.DisplayUnits.fromInt(value).toString()

    }

    private fun getLabel(value: AppSettings.DisplayUnits): String {
        return when (value) {
            AppSettings.DisplayUnits.Metric -> context.getString(R.string.metrique)
            AppSettings.DisplayUnits.Imperial -> context.getString(R.string.imperial)
        }
    }

}
