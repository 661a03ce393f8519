/*
 * An edit-text preference that stores its value as an Int and converts to and from the string the
 * editor works with.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.text.InputType
import android.util.AttributeSet

open class IntegerEditTextPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditTextPreference(context, attrs) {
    override fun getPersistedString(defaultReturnValue: String?): String {
        // A null default reads as 0, and a non-numeric default makes toInt throw.
        return getPersistedInt(defaultReturnValue?.toInt() ?: 0).toString()
    }

    override fun persistString(value: String?): Boolean {
        return persistInt(value!!.toInt())
    }

    override fun getInputTypes(): List<Int> {
        return listOf(InputType.TYPE_CLASS_NUMBER)
    }
}
