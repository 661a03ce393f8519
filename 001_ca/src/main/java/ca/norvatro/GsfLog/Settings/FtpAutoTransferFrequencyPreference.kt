/*
 * Shows the auto-transfer frequency enum as a list preference. Entries are localized labels and
 * entry values are constant names, but storage holds the constant's hours as a float.
 * persistString turns a selected name into hours, and getPersistedString turns stored hours back
 * into a name through fromFloat. The list therefore only ever handles names. The summary reads
 * AppSettings rather than this preference's own value.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import ca.norvatro.gsflog.R

class FtpAutoTransferFrequencyPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListPreference(context, attrs) {

    init {
        summaryProvider = androidx.preference.Preference.SummaryProvider<ListPreference> {
            val selected = getLabel(AppSettings.instance.ftpAutoTransferFrequency)
            "${selected}"
        }

        // Entries and entryValues are both built from values() in the same order, so index i of
        // each refers to the same constant.
        entries = AppSettings.AutoTransferFrequency.values().map { getLabel(it) }.toTypedArray()

        entryValues = AppSettings.AutoTransferFrequency.values().map { "$it" }.toTypedArray()
    }

    /**
     * As an expression this when must cover every constant, so adding one to the enum will not
     * compile until a label branch is added here.
     */
    private fun getLabel(value: AppSettings.AutoTransferFrequency) = when(value) {
        AppSettings.AutoTransferFrequency.THIRTY_MINUTES -> context.getString(R.string.thirty_minutes)
        AppSettings.AutoTransferFrequency.ONE_HOUR -> context.getString(R.string.one_hour)
        AppSettings.AutoTransferFrequency.TWO_HOURS -> context.getString(R.string.two_hours)
        AppSettings.AutoTransferFrequency.FOUR_HOURS -> context.getString(R.string.four_hours)
        AppSettings.AutoTransferFrequency.SIX_HOURS -> context.getString(R.string.six_hours)
        AppSettings.AutoTransferFrequency.TWELVE_HOURS -> context.getString(R.string.twelve_hours)
        AppSettings.AutoTransferFrequency.DAILY -> context.getString(R.string.daily)
    }

    /**
     * A null value is refused. A name that is not a constant makes valueOf throw
     * IllegalArgumentException. For example, selecting "ONE_HOUR" stores ONE_HOUR.hours.
     */
    override fun persistString(value: String?): Boolean {
        return if (value == null)
            false
        else
            persistFloat(AppSettings.AutoTransferFrequency.valueOf(value).hours)
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        // DAILY's hours serve as the fallback when nothing is stored. The float is then mapped
        // back to a constant name for the list.
        val persistedFloat = getPersistedFloat(AppSettings.AutoTransferFrequency.DAILY.hours)
        return "${AppSettings.AutoTransferFrequency.fromFloat(persistedFloat)}"
    }
}
