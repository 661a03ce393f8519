/*
 * After 30 seconds, closes any transfer window that is still open; connectToGSFDeviceScope cancels
 * this job earlier if the window closes first.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import android.util.Log
import kotlinx.coroutines.delay

suspend fun closeAfterTimeout(service:WifiDirectService) {
    Log.i("GSFLOG", "waiting for window timeout ")
    delay(30000L)
    Log.i("GSFLOG", "window timed out")
    service._transferWindow?.closeWindow()
    Log.i("GSFLOG", "force closing window")
}
