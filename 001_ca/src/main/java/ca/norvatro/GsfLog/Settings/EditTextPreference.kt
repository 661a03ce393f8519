/*
 * Wraps the AndroidX edit-text preference so every bound field is single-line, has its text
 * selected, and takes an input type from getInputTypes. Changes to null or empty values are
 * refused. Subclasses customize the field only by overriding getInputTypes.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class EditTextPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : androidx.preference.EditTextPreference(context, attrs) {

    init {
        setOnBindEditTextListener { editText ->
            initializeEditText(editText)
        }

        // Returning false vetoes the change, so clearing the field keeps the stored value.
        setOnPreferenceChangeListener { _, newValue ->
            newValue != null && newValue != ""
        }
    }

    private fun initializeEditText(editText: EditText) {
        // Select the whole text shortly after the EditText is bound
        CoroutineScope(Dispatchers.Main).launch {
            delay(1)
            editText.selectAll()
        }

        editText.setSingleLine()
        val inputTypes = getInputTypes()
        // Flags are added, so TYPE_CLASS_NUMBER (2) plus TYPE_NUMBER_FLAG_DECIMAL (8192) gives
        // 8194. This equals OR only when no flag repeats. With an empty list the field keeps its
        // default type.
        if (inputTypes.any()) editText.inputType = inputTypes.sum()
    }

    protected open fun getInputTypes() = listOf<Int>()

}
