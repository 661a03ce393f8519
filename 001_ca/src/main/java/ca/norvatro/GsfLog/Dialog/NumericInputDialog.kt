package ca.norvatro.gsflog.Dialog

import android.content.Context
import android.text.InputType

/**
 * Asks for a number, such as an operator's code. OK hands the digits typed to the callback;
 * cancel calls nothing.
 */
class NumericInputDialog {
    companion object {
        fun show(context: Context, title: String, callback: (String) -> Unit) {
            PasswordDialog.showTextInput(context, title, InputType.TYPE_CLASS_NUMBER, callback)
        }
    }
}
