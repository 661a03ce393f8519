/*
 * Edits the number of tracklog days to display as an integer, kept between 1 and 120 by a change
 * listener.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

class TracklogDaysToDisplayPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    IntegerEditTextPreference(context, attrs) {

    init {
        // The clamped value is stored directly, so the raw change is always rejected
        this.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _: Preference?, value1: Any ->
                if (value1.toString().isEmpty()) {
                    // Empty or non-numeric input is ignored, and the previous value stays.
                    return@OnPreferenceChangeListener false
                } else {
                    val value = value1.toString().toIntOrNull()

                    if (value == null) {
                        return@OnPreferenceChangeListener false
                    } else {
                        // Values above 120 become 120 and values below 1 become 1, so 200 gives
                        // 120 and -5 gives 1. The clamped value is then written into the
                        // preference text.
                        val valueRangeLimited = 1.coerceAtLeast(value.coerceAtMost(120))
                        this.text = valueRangeLimited.toString()
                    }
                }
                return@OnPreferenceChangeListener false
            }
    }

}
