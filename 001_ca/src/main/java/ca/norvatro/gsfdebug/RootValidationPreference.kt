/*
 * Combines two RootTools checks into three outcomes. Root present and granted passes with no
 * message, present but not granted fails with one message, and absent fails with another.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.util.AttributeSet
import com.stericson.RootTools.RootTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RootValidationPreference(context: Context, attrs: AttributeSet? = null) : ValidationPreference(context, context.getString(R.string.root), attrs) {

    override suspend fun validate(): ValidationResult {
        // An exception here counts as no root, which picks the not-rooted message whatever the
        // access check returns.
        val isRootAvailable = try {
            RootTools.isRootAvailable()
        } catch (e: Exception) {
            false
        }
        // Runs even when no root was found; in that case its result is ignored by the branches
        // below.
        val isAccessGiven = withContext(Dispatchers.IO) { try {
            // Waits up to 1000 ms for the root shell, with no retries, off the main thread.
            RootTools.isAccessGiven(1000, 0)
        } catch (e: Exception) {
            false
        } }

        return if (isRootAvailable && isAccessGiven) {
            ValidationResult(true, null)
        } else if (isRootAvailable) {
            ValidationResult(false, context.getString(R.string.root_but_not_superuser))
        } else {
            ValidationResult(false, context.getString(R.string.not_rooted))
        }
    }
}
