/*
 * Waits for the service's transfer window to close while a sibling job force-closes it after a
 * timeout, then cancels that job and clears the window.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.connectToGSFDeviceScope(service:WifiDirectService) {
    val windowTimeoutJob = launch { closeAfterTimeout(service) }
    Log.i("GSFLOG", "waitUntilWindowIsClosed")
    service._transferWindow?.waitUntilWindowIsClosed()
    Log.i("GSFLOG", "cancelling window job")
    windowTimeoutJob.cancel()
    Log.i("GSFLOG", "window job closed")
    service._transferWindow = null
}
