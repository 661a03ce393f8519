/*
 * Edits the machine width, which is always stored as a float in meters but typed and shown in the
 * AppSettings display unit. The summary and the edit field convert meters to feet for Imperial.
 * The change listener converts the typed value back and clamps it, then assigns it to text. That
 * assignment goes through the persistString override, which stores a float, and getPersistedString
 * turns the stored float back into text.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Units
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MachineWidthPreference @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null) : EditTextPreference(context, attrs) {
    init {
        summaryProvider = Preference.SummaryProvider<MachineWidthPreference> {
            when(AppSettings.getInstance().displayUnit) {
                AppSettings.DisplayUnits.Metric -> {
                    context.getString(R.string.m, text?.toFloat() ?: 0f)
                }
                AppSettings.DisplayUnits.Imperial -> {
                    context.getString(R.string.ft, Units.metersToFeet(text?.toFloat() ?: 0f))
                }
            }
        }
        // The value is stored in meters and set manually, so the listener always rejects the raw input
        setOnPreferenceChangeListener { _, newValue ->
            if(newValue.toString().isEmpty()) return@setOnPreferenceChangeListener false
            // Empty or unparseable input is refused, so the stored width stays as it was.
            var newWidth = newValue.toString().toFloatOrNull() ?: return@setOnPreferenceChangeListener false
            if(AppSettings.getInstance().displayUnit == AppSettings.DisplayUnits.Imperial) {
                newWidth = Units.feetToMeters(newWidth)
            }
            // The one-meter minimum applies after the feet conversion, so typing 0.5 in Metric
            // stores 1.0.
            if(newWidth < 1f) {
                newWidth = 1f
            }
            text = newWidth.toString()
            return@setOnPreferenceChangeListener false
        }
        setOnBindEditTextListener { editText ->
            initializeEditText(editText)
        }
    }

    private fun initializeEditText(editText: EditText) {
        // Select the text after the dialog has bound the field
        CoroutineScope(Dispatchers.Main).launch {
            delay(1)
            editText.selectAll()
        }
        editText.setSingleLine()
        // The two flags use distinct bits, so their sum equals OR-ing them, which gives a decimal
        // number keyboard.
        editText.inputType = listOf(
            InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_NUMBER_FLAG_DECIMAL
        ).sum()
        if(AppSettings.getInstance().displayUnit == AppSettings.DisplayUnits.Imperial) {
            var value = editText.text?.toString()?.toFloat() ?: 0f
            // The field is bound with the stored meters, so in Imperial it is replaced by feet
            // rounded to one decimal.
            editText.setText(String.format("%.1f",Units.metersToFeet(value)))
        }
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        // With no default supplied, the AppSettings width is the fallback.
        return getPersistedFloat(defaultReturnValue?.toFloat() ?: AppSettings.getInstance().machineWidth).toString()
    }

    override fun persistString(value: String?): Boolean {
        return persistFloat(value!!.toFloat())
    }

}
