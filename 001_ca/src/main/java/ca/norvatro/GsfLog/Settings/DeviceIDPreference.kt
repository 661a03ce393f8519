/*
 * Settings item that shows the device's unique ID as its summary, under a fixed title from a
 * string resource.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsflog.R

/**
 * Show the device unique ID preference item.
 */
internal class DeviceIDPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun getTitle(): CharSequence = context.getString(R.string.unique_id)

    /**
     * Any exception while reading the ID gives an empty summary instead of failing the settings
     * screen.
     */
    override fun getSummary(): CharSequence =
        try {
            DeviceID.getDeviceID()
        } catch (_: Exception) {
            ""
        }

}
