/*
 * An edit-text preference that shows its stored text masked in the summary and adds password
 * variants to its input types.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.text.InputType
import android.util.AttributeSet

/** An [EditTextPreference] that displays the password masked. */
class PasswordPreference(context: Context, attrs: AttributeSet? = null) :
    EditTextPreference(context, attrs) {

    /**
     * Each character becomes a bullet, so "abc" shows as "•••"; a null summary shows as empty.
     */
    override fun getSummary() = super.getSummary()?.mapIndexed { _, _ -> '•' }?.joinToString("") ?: ""

    override fun getInputTypes() = super.getInputTypes() + InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
}
