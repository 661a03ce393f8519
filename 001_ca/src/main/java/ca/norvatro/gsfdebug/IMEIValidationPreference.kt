package ca.norvatro.gsfdebug

import android.content.Context
import android.util.AttributeSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IMEIValidationPreference(context: Context, attrs: AttributeSet? = null) : ValidationPreference(context, context.getString(R.string.imei2), attrs) {

    // Queries the second IMEI through a root shell; returns null if that fails
    private fun getIMEI2(): String? {
        return try {
            // Keeps the text between single quotes, drops the first line, strips dots and joins
            // the remaining lines with no separator.
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c",
                    "service call iphonesubinfo 3 i32 1 | awk -F \"'\" '{print \$2}' | sed '1 d' | tr -d '.' | awk '{print}' ORS="))
            try {
                val inputStream = process.inputStream
                inputStream.bufferedReader().use { reader -> reader.readText() }
            } finally {
                process.destroy()
            }
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun validate(): ValidationResult {
        // The su read waits on the root prompt, so it runs off the main thread.
        val imei2 = withContext(Dispatchers.IO) { getIMEI2() }

        // A null success leaves no status icon. Only an exception while starting the shell gives
        // access denied.
        return if (imei2 != null) {
            ValidationResult(null, imei2)
        } else {
            ValidationResult(false, context.getString(R.string.access_denied))
        }
    }
}
