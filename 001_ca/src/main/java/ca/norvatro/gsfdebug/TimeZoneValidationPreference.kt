/*
 * Never passes or fails. It only shows the default zone's full standalone name in the device
 * locale, first letter capitalized.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.util.AttributeSet
import java.time.Clock
import java.time.format.TextStyle
import java.util.Locale

class TimeZoneValidationPreference(context: Context, attrs: AttributeSet? = null) : ValidationPreference(context, context.getString(R.string.time_zone), attrs) {

    override suspend fun validate(): ValidationResult {
        val clock = Clock.systemDefaultZone()
        val timeZone = clock.zone
        val tzFullName = timeZone.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())
        return ValidationResult(null, tzFullName.capitalize())
    }
}
