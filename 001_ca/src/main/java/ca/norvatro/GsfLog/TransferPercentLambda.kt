/*
 * Callback that sets each percent value as the dialog's progress on the main dispatcher, so it can
 * be invoked from any thread.
 */
package ca.norvatro.gsflog

import android.app.ProgressDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class TransferPercentLambda(private val scope: CoroutineScope, private val progressDialog: ProgressDialog) : (Int) -> Unit {
    override fun invoke(percent: Int) { scope.launch(Dispatchers.Main) { progressDialog.progress = percent } }
}
