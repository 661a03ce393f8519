/*
 * Passes only when the system screen brightness is at 255, the top of the 0–255 range for that
 * setting, and supplies no summary text.
 */
package ca.norvatro.gsflog.Settings.Validation

import android.content.Context
import android.provider.Settings
import android.util.AttributeSet
import android.util.Log
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.R

class MaxBrightnessValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ValidationPreference(context, context.getString(R.string.max_brightness), attrs) {
    override suspend fun validate(): ValidationResult {
        // getInt without a default throws SettingNotFoundException when the setting is absent, and
        // this method does not catch it.
        val brightness = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        Log.i("GSFDebug", "$brightness")
        return if (brightness == 255) {
            ValidationResult(true, null)
        } else {
            ValidationResult(false, null)
        }
    }
}
