/*
 * Coroutine exception handler for the service. It logs every uncaught exception, then passes the
 * exception to showServiceError in a new coroutine on the main dispatcher within the service's
 * scope.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflibrary.LogManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WifiDirectServiceCoroutineExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val service: WifiDirectService
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogManager.logException("WifiDirectService", exception)
        // The handler may run on the failing coroutine's thread, so the error is handed to the
        // main dispatcher.
        service._coroutineScope.launch(Dispatchers.Main) {
            showServiceError(service, exception)
        }
    }
}
