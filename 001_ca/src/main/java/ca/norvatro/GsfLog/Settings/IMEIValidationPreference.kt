/*
 * A validation preference titled with the imei2 string, whose result message is an IMEI read
 * through a root shell command. When that read yields null it falls back to DeviceID.deviceID. The
 * blocking read runs on the IO dispatcher within validate.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsflog.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IMEIValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ValidationPreference(context, context.getString(R.string.imei2), attrs) {

    /**
     * Returns the command's whole standard output. Returns null only when exec or reading throws,
     * for example when su is absent.
     */
    private fun getIMEI2(): String? {
        var text: String? = null
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec(
                    arrayOf(
                            "su",
                            "-c",
                            "service call iphonesubinfo 3 i32 1 | awk -F \"'\" '{print \$2}' | sed '1 d' | tr -d '.' | awk '{print}' ORS="
                    )
            )
            // readText blocks until the process closes its output, and use closes the reader
            // afterwards.
            text = process.inputStream.bufferedReader().use { it.readText() }
        } catch (e: java.lang.Exception) {
            // No root access or command failure: no IMEI
        } finally {
            // Runs on success and failure alike, so the su process is always ended before
            // returning.
            process?.destroy()
        }

        return text
    }

    override suspend fun validate(): ValidationResult {
        // The su read waits on the root prompt, so it runs off the main thread.
        val result = withContext(Dispatchers.IO) { getIMEI2() } ?: DeviceID.deviceID

        // Only the message is set, and every other field keeps its default.
        return ValidationResult(message = result)
    }
}
