/*
 * Opens the system Wi-Fi settings screen through the StartIntentPreference launch hook, with a
 * title from a string resource.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import ca.norvatro.gsflog.R

class OpenWifiSettingsPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    StartIntentPreference(context, attrs) {
    /**
     * A new intent with no extras or flags is built on every call.
     */
    override fun getLaunchIntent(): Intent {
        return Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
    }

    override fun getTitle(): CharSequence? {
        return context.getString(R.string.wifi_settings)
    }


}
