package ca.norvatro.gsfdebug

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.AttributeSet

import com.stericson.RootTools.RootTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GpsTimeValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ValidationPreference(
    context,
    context.getString(R.string.use_gps_time),
    attrs
) {
    private fun isGpsTimeEnabled(): Boolean {
        return try {
            // Reads the global setting through su. Only an exact "1" counts as enabled, and any
            // exception counts as disabled.
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "settings get global auto_time_gps"))
            try {
                val reader = process.inputStream.bufferedReader()
                reader.use { it.readText().trim() } == "1"
            } finally {
                process.destroy()
            }
        } catch (e: Exception) {
            false
        }
    }

    override suspend fun validate(): ValidationResult {
        // Root must be available and access granted within 1000 ms with no retries. Otherwise an
        // empty, null result is returned without running su. The root checks and the su read wait,
        // so they run off the main thread.
        return withContext(Dispatchers.IO) { if (try {RootTools.isRootAvailable()} catch (e : Exception) {false} &&
            try { RootTools.isAccessGiven(1000, 0) } catch (e : Exception) { false })
        {
            if (isGpsTimeEnabled())
                ValidationResult(true, context.getString(R.string.active))
            else
                ValidationResult(false, context.getString(R.string.desactive))
        } else {
            ValidationResult(null, "")
        } }
    }

    /**
     * Opens the system date settings, where automatic time can be changed without root.
     */
    override fun onClick() {
        //Trigger the android time settings
        context.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
    }
}
