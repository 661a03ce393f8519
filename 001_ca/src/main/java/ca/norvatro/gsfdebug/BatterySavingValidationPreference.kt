/*
 * Passes when power saver mode is off and fails when it is on.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.os.PowerManager
import android.util.AttributeSet

class BatterySavingValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ValidationPreference(
        context,
        context.getString(R.string.battery_saving),
        attrs
) {
    override suspend fun validate(): ValidationResult {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        // An active power saver counts as a failure.
        return if (powerManager.isPowerSaveMode)
            ValidationResult(false, context.getString(R.string.active))
        else
            ValidationResult(true, context.getString(R.string.desactive))
    }
}
