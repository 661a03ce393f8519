/*
 * Edits the location buffer distance, which is persisted as a float in meters but shown and typed
 * in meters or feet according to AppSettings' display unit. The change listener converts the typed
 * value to meters, applies a floor and writes the result through text itself, so the framework's
 * own save is always refused. When imperial units are active, the edit box is converted to feet on
 * bind.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import androidx.preference.Preference
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Units
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocationBufferSizePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.preference.EditTextPreference(context, attrs) {

    init {
        // The summary formats the stored meter value. In imperial mode it is converted to feet
        // first, and a null text shows as 0.
        setSummaryProvider {
            when (AppSettings.instance.displayUnit) {
                AppSettings.DisplayUnits.Metric -> context.getString(R.string.m, this.text)
                AppSettings.DisplayUnits.Imperial -> context.getString(R.string.ft, Units.metersToFeet(this.text?.toFloat() ?: 0f).toString())
            }
        }

        onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            if (newValue.toString().isEmpty()) return@OnPreferenceChangeListener false
            // Empty or unparsable input rejects the change and keeps the old value. For example,
            // the metric entry "2" gives 2, which is below the 3 m floor, so text becomes "3.0",
            // and setting text persists it through persistString.
            val value = when(AppSettings.instance.displayUnit) {
                AppSettings.DisplayUnits.Metric -> newValue.toString().toFloatOrNull() ?: return@OnPreferenceChangeListener false
                AppSettings.DisplayUnits.Imperial -> Units.feetToMeters(newValue.toString().toFloatOrNull() ?: return@OnPreferenceChangeListener false)
            }

            // Min value is 3 meters
            this.text = if (value < 3) 3f.toString() else value.toString()

            // Don't use the input value because it's been modified
            return@OnPreferenceChangeListener false
        }

        setOnBindEditTextListener{ editText ->
            initializeEditText(editText)
        }
    }

    private fun initializeEditText(editText: EditText) {
        // Select all on start
        CoroutineScope(Dispatchers.Main).launch{
            // Suspending briefly on the main dispatcher lets selectAll run after the current
            // binding has finished and the text is in the box.
            delay(1)
            editText.selectAll()
        }

        // Single line input
        editText.setSingleLine()

        // Number input type for display
        editText.setInputType(listOf(InputType.TYPE_CLASS_NUMBER, InputType.TYPE_NUMBER_FLAG_DECIMAL).sum())

        when (AppSettings.instance.displayUnit) {
            AppSettings.DisplayUnits.Metric -> { }
            // The box is filled with the stored meters, so in imperial mode it is rewritten in
            // feet, and the change listener converts the entry back to meters.
            AppSettings.DisplayUnits.Imperial -> editText.setText(Units.metersToFeet(editText.text?.toString()?.toFloat() ?: 0f).toString())
        }
    }

    override fun getPersistedString(defaultReturnValue: String?): String {
        // With no default given, this falls back to AppSettings' current buffer size.
        return getPersistedFloat(defaultReturnValue?.toFloat() ?: AppSettings.instance.locationBufferSize).toString()
    }

    override fun persistString(value: String?): Boolean {
        return persistFloat(value!!.toFloat())
    }
}
