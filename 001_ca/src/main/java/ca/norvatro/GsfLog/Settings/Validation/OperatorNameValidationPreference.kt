/*
 * Passes when AppSettings.instance.driverName is non-empty and shows that name as the summary. An
 * empty name fails and shows the unset text.
 */
package ca.norvatro.gsflog.Settings.Validation

import android.content.Context
import android.util.AttributeSet
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings

class OperatorNameValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ValidationPreference(context, context.getString(R.string.operator), attrs) {
    override suspend fun validate(): ValidationResult {
        // A name made only of spaces counts as set, since isEmpty checks length alone.
        return if (AppSettings.instance.driverName.isEmpty()) {
            ValidationResult(false, context.getString(R.string.unset))
        } else {
            ValidationResult(true, AppSettings.instance.driverName)
        }
    }
}
