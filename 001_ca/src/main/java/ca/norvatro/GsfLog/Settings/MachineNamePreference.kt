/*
 * An edit-text preference for the machine name that accepts only ASCII letters, digits, hyphens
 * and underscores.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.R

class MachineNamePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    EditTextPreference(context, attrs) {

    init {
        onPreferenceChangeListener = OnPreferenceChangeListener { _, newValue ->
            // Validate machine name when changed
            for (c: Char in newValue.toString()) {
                if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890-_".contains(c)) {
                    val message = "${context.getString(R.string.machine_name_invalid_character)}\n'$c'"
                    val title = context.getString(R.string.machineName)
                    MessageDialog.show(context,message, title)
                    return@OnPreferenceChangeListener false
                }
            }
            return@OnPreferenceChangeListener true
        }
    }
}
