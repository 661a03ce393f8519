/*
 * Base preference that shows an hourglass, runs the subclass check in the activity's lifecycle
 * scope, then swaps in an ok, fail or blank icon and uses the message as the summary. Construction
 * starts the first check.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import kotlinx.coroutines.launch

abstract class ValidationPreference(
        context: Context,
        val title: String,
        attrs: AttributeSet? = null
) : Preference(context, attrs) {
    init {
        setTitle(title)
        setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_hourglass_bottom_24))
        // launch on lifecycleScope starts at once on the main thread during this superclass init,
        // so validate must not depend on subclass fields that are not yet set.
        refreshValidation()
    }

    fun refreshValidation() {
        (context as AppCompatActivity).lifecycleScope.launch {
            refreshValidationInner()
        }
    }

    private suspend fun refreshValidationInner() {
        val result = validate()
        // A null success, as in the informational checks, clears the icon instead of keeping the
        // hourglass.
        val icon = when (result.success) {
            true -> AppCompatResources.getDrawable(context, R.drawable.ok)
            false -> AppCompatResources.getDrawable(context, R.drawable.fail)
            else -> null
        }
        setIcon(icon)
        summary = result.message
    }

    abstract suspend fun validate(): ValidationResult
    data class ValidationResult(
            val success: Boolean? = null,
            val message: String? = null
    )
}
