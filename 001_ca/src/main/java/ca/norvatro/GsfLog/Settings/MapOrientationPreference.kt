/*
 * Lets the user pick a map orientation from the MapOrientation enum. Each value is shown by its
 * localized label, and its enum name is the entry value. The choice is stored as the enum's int:
 * persistString maps the name to that int, and getPersistedString maps it back, falling back to
 * North when nothing is stored.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference
import ca.norvatro.gsflog.Map.MapOrientation
import ca.norvatro.gsflog.R

class MapOrientationPreference @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null) : ListPreference(context, attrs) {

    init {
        summaryProvider = Preference.SummaryProvider<MapOrientationPreference> {
            // The summary reads the orientation from AppSettings, not from this preference's own
            // value.
            getLabel(AppSettings.getInstance().mapOrientation)
        }
        entries = MapOrientation.values().map {
            getLabel(it)
        }.toTypedArray()

        entryValues = MapOrientation.values().map {
            it.toString()
        }.toTypedArray()
    }

    override fun getTitle(): CharSequence? {
        return context.getString(R.string.orientation_de_la_carte)
    }

    private fun getLabel(value:MapOrientation):String {
        return when (value) {
            MapOrientation.North -> {
                context.getString(R.string.map_orientation_north)
            }
            MapOrientation.Direction -> {
                context.getString(R.string.map_orientation_direction)
            }
        }
    }

    override fun persistString(value: String?): Boolean {
        // A null value stores nothing and reports failure.
        value ?: return false
        // A name that matches no enum constant makes valueOf throw.
        return persistInt(MapOrientation.valueOf(value).value)
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        return MapOrientation.fromInt(getPersistedInt(MapOrientation.North.value)).toString()
    }

}
