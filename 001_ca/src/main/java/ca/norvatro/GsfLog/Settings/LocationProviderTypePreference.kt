/*
 * A list preference for choosing the location provider type. The list shows localized labels and
 * uses enum names as its values, while storage holds the enum's integer value.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import ca.norvatro.gsflog.R
import ca.norvatro.gsfmap.location.LocationProviderType

class LocationProviderTypePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {

    init {
        summaryProvider = SummaryProvider<ListPreference> {
            // The summary reads the current type from AppSettings, not from this preference's
            // stored entry.
            getLabel(AppSettings.instance.locationProviderType)
        }

        entries = LocationProviderType.values().map { item ->
            getLabel(item)
        }.toTypedArray()

        entryValues = LocationProviderType.values().map { it.toString() }.toTypedArray()
    }

    private fun getLabel(value: LocationProviderType): String {
        return when(value) {
            LocationProviderType.Internal -> context.getString(R.string.interne)
            LocationProviderType.GsfGPS -> context.getString(R.string.gsfgps)
        }
    }

    override fun persistString(value: String?): Boolean {
        // A null value saves nothing and reports failure.
        return persistInt(LocationProviderType.valueOf(value ?: return false).value)
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        // The passed default is ignored, and when nothing is stored the lookup starts from
        // Internal's integer value.
        return LocationProviderType.fromInt(getPersistedInt(LocationProviderType.Internal.value)).toString()
    }
}
