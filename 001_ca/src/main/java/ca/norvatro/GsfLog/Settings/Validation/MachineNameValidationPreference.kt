/*
 * Shows the configured machine name as the summary, with no pass or fail flag.
 */
package ca.norvatro.gsflog.Settings.Validation

import android.content.Context
import android.util.AttributeSet
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings

class MachineNameValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ValidationPreference(context, context.getString(R.string.machineName), attrs) {
    override suspend fun validate(): ValidationResult {
        // A machine value equal to DeviceID.getDeviceID() is treated as the default and shown as
        // unset. Any other value is shown unchanged.
        return if (AppSettings.instance.machine == DeviceID.getDeviceID()) {
            ValidationResult(null, context.getString(R.string.unset))
        } else {
            ValidationResult(null, AppSettings.instance.machine)
        }
    }
}
