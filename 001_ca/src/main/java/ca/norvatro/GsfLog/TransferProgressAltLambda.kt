package ca.norvatro.gsflog

import android.app.ProgressDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class TransferProgressAltLambda(private val scope: CoroutineScope, private val progressDialog: ProgressDialog) : (Long, Long) -> Boolean {
    override fun invoke(current: Long, max: Long): Boolean {
        // Values are scaled down by a million so they fit the dialog's int range
        scope.launch(Dispatchers.Main) {
            // Truncation drops the remainder: current 1_999_999 shows as 1. Max stays at least 1
            // for totals under a million.
            progressDialog.max =(max/1_000_000.0).toInt().coerceAtLeast(1)
            progressDialog.progress =(current/1_000_000.0).toInt()}
        return false
    }
}
