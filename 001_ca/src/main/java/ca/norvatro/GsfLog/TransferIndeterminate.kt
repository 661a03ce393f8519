/*
 * Switches the progress dialog to determinate mode so numeric progress is shown.
 */
package ca.norvatro.gsflog

import android.app.ProgressDialog

fun transferIndeterminate(progressDialog: ProgressDialog) { progressDialog.isIndeterminate = false }
