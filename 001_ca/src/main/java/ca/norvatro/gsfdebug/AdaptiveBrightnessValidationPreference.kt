/*
 * Checks whether adaptive brightness is off: the check passes when the screen brightness mode is
 * manual and fails when it is automatic.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.provider.Settings
import android.util.AttributeSet

class AdaptiveBrightnessValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ValidationPreference(
        context,
        context.getString(R.string.adaptive_brightness),
        attrs
) {
    // True when the brightness mode is manual
    private fun isManualBrightnessEnabled(): Boolean {
        // Any exception while reading the setting counts as "not manual", so the check fails with
        // the activated label.
        return try {
            val mode = Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            )

            mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        } catch (e : Exception) {
            false
        }
    }

    override suspend fun validate(): ValidationResult {
        return if (isManualBrightnessEnabled())
            // The label describes adaptive brightness, so a pass shows it as deactivated.
            ValidationResult(true, context.getString(R.string.desactivee))
        else
            ValidationResult(false, context.getString(R.string.activee))
    }
}
