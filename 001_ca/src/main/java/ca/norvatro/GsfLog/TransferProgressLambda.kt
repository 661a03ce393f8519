package ca.norvatro.gsflog

import android.app.ProgressDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class TransferProgressLambda(private val scope: CoroutineScope, private val progressDialog: ProgressDialog) : (Long, Long) -> Boolean {
    override fun invoke(current: Long, max: Long): Boolean {
        // Values are scaled down by a million so they fit the dialog's int range
        scope.launch(Dispatchers.Main) {
            // Example: max 2_500_000_000 becomes 2500. Totals under a million would give 0, so max
            // is kept at least 1.
            progressDialog.max =(max/1_000_000.0).toInt().coerceAtLeast(1)
            progressDialog.progress =(current/1_000_000.0).toInt()}
        return false
    }
}
