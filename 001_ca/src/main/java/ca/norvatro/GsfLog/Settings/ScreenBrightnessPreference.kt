/*
 * A seek bar bound to the system screen brightness. It loads the current system value on creation
 * and writes every user change straight back to system settings.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.provider.Settings
import android.util.AttributeSet

import androidx.preference.Preference
import androidx.preference.SeekBarPreference

class ScreenBrightnessPreference @Throws(Settings.SettingNotFoundException::class)
constructor(context: Context, attrs: AttributeSet? = null) :
    SeekBarPreference(context, attrs) {

    init {
        // This getInt overload has no default and throws SettingNotFoundException when the setting
        // is absent, which the constructor declares.
        value = Settings.System
            .getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

        onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue: Any? ->
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    newValue as Int
                )

                // Returning true accepts the change, so the seek bar also keeps the new value.
                true
            }
    }
}
