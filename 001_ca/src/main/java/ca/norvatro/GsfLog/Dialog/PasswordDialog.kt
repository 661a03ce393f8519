/*
 * Both dialogs share showTextInput, which builds one Material dialog around a bare EditText; the
 * input type passed in alone decides the keyboard and the masking, so show asks for masked text
 * and NumericInputDialog asks for digits.
 */
package ca.norvatro.gsflog.Dialog

import android.content.Context
import android.text.InputType
import android.widget.EditText

import ca.norvatro.gsflog.R

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Asks for a password (masked input). OK hands the text typed, possibly empty, to the callback;
 * cancel calls nothing.
 */
class PasswordDialog {
    companion object {
        fun show(context: Context, title: String, callback: (String) -> Unit) {
            showTextInput(context, title, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, callback)
        }

        internal fun showTextInput(context: Context, title: String, inputType: Int, callback: (String) -> Unit) {
            val input = EditText(context)
            input.inputType = inputType
            // The text is read only when OK is pressed and is passed on unchecked; the null
            // listener on the negative button just closes the dialog.
            MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(context.getString(R.string.ok)) { _, _ -> callback(input.text.toString()) }
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show()
        }
    }
}
