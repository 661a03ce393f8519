/*
 * Passes when the app sees two or more external files directories, with no message either way.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat

class SDCardValidationPreference(context: Context, attrs: AttributeSet? = null) : ValidationPreference(context, context.getString(R.string.sd_card), attrs) {

    override suspend fun validate(): ValidationResult {
        val result = ContextCompat.getExternalFilesDirs(context, null)
        // The array can hold null entries for volumes that are not available, and those still
        // count toward size.
        if (result.size >= 2) return ValidationResult(true, null)

        return ValidationResult(false, null)
    }
}
