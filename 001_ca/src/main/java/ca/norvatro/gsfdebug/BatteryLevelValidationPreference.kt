/*
 * Reports the current battery charge as a percentage with no pass or fail value.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.AttributeSet

class BatteryLevelValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ValidationPreference(
        context,
        context.getString(R.string.battery),
        attrs
    ) {
    override suspend fun validate(): ValidationResult {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver returns the last sticky battery broadcast without registering anything.
        val batteryStatus: Intent? = context.registerReceiver(null, ifilter)
        // A missing broadcast gives a level and scale of 0, so the percentage falls back to -1.
        val level: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: 0
        val scale: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: 0
        // For example, a level of 45 and a scale of 100 give 45.0, shown as "45%".
        val batteryPct: Number = if (scale != 0) level * 100 / scale.toFloat() else -1
        
        return ValidationResult(null, "${batteryPct.toInt()}%")
    }
}
