/*
 * Validates a device name: on SDK 31 and later no verdict is given, and below that only the name
 * derived from the configured machine passes.
 */
package ca.norvatro.gsflog.Settings.Validation

import android.content.Context
import android.os.Build
import android.util.AttributeSet

import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.Settings.AppSettings

class WifiDirectDeviceNameValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ca.norvatro.gsfdebug.WifiDirectDeviceNameValidationPreference(context, attrs) {
    override fun validateDeviceName(deviceName: String): ValidationPreference.ValidationResult {
        // From SDK 31 the result holds null instead of true or false.
        if (Build.VERSION.SDK_INT >= 31) {
            return ValidationPreference.ValidationResult(null, deviceName);
        }

        // Case-sensitive exact match: with machine 7, only "GSFLOG-7" yields true.
        return if (deviceName == "GSFLOG-${AppSettings.getInstance().machine}") ValidationPreference.ValidationResult(true, deviceName) else ValidationPreference.ValidationResult(false, deviceName)
    }
}
