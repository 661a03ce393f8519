/*
 * Shows a Material list dialog and hands the user's answer back to a suspended caller as the
 * chosen item's index, or null on cancel. The dialog is built and shown inside the suspension, so
 * the caller must run on the main thread.
 */
package ca.norvatro.gsflog.Dialog

import android.content.Context

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class ChoiceDialog {
    companion object {
        suspend fun showAsync(context: Context, title: String, items: Array<String>): Int? {
            return showDialog(context, title, items)
        }

        // Suspends until the user picks an item or cancels, then resumes with its index or null
        private suspend fun showDialog(context: Context, title: String, items: Array<String>): Int?
            = suspendCoroutine {
                MaterialAlertDialogBuilder(context)
                        .setTitle(title)
                        .setItems(items) { dialog, i ->
                            dialog.dismiss()
                            // dismiss() does not fire the cancel listener, so the continuation is
                            // resumed only once.
                            it.resume(i)
                        }
                        .setOnCancelListener { _ -> it.resume(null) }
                        .show()
        }
    }
}
