/*
 * Centralizes error reporting with two paths. A process-wide handler logs uncaught exceptions and
 * ends the process. Coroutine launchers log failures and show them to the user in a dialog titled
 * with the error string resource. Every path goes through LogManager, and the dialog paths also go
 * through MessageDialog.
 */
package ca.norvatro.gsflibrary.Exception

import android.content.Context
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.LogManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ExceptionManager{
    companion object{
        fun initialize(){
            // Replaces the default handler for all threads; after logging, exit(1) ends the
            // process, so the throw below runs only if exit returns.
            Thread.setDefaultUncaughtExceptionHandler { _, thrownException ->
                logException(
                    "Uncaught exception",
                    thrownException
                )
                System.exit(1)
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
            }
        }

        fun showMessageDialogAndLogException(context: Context, message: String, exception: Throwable, title: String){
            // The exception text goes on its own line; with the default empty message and an
            // exception message of boom, the dialog text is a blank line followed by boom.
            val messageToShow = if(exception.message != null) "$message\n${exception.message}" else message
            logException(message, exception)
            MessageDialog.show( context, messageToShow, title)
        }

        fun logException(message: String, exception: Throwable){
            LogManager.logException(message, exception)
        }

        fun logException(exception: Throwable){
            LogManager.logException(exception)
        }

        fun CoroutineScope.launchWithExceptionHandling(
            context: Context,
            messageOnException: String = "",
            action: suspend CoroutineScope.() -> Unit){
            // The handler is added to the new coroutine's context; when it receives an exception
            // from action, it logs it and shows the dialog.
            launch(
                context = CoroutineExceptionHandler { _, exception ->
                    showMessageDialogAndLogException(
                        context,
                        messageOnException,
                        exception,
                        context.getString(ca.norvatro.gsflibrary.R.string.error))
                },
                block = action
            )
        }

        /**
         * Non-extension form for Java callers that maps a null message to empty. JvmName keeps its
         * JVM signature apart from the extension above, which compiles to the same parameter
         * types.
         */
        @JvmName("launchWithExceptionHandlingIn") fun launchWithExceptionHandling(scope: CoroutineScope, context: Context, messageOnException: String?, action: suspend CoroutineScope.() -> Unit) = scope.launchWithExceptionHandling(context, messageOnException ?: "", action)

        fun CoroutineScope.launchWithExceptionHandling(
            context: Context,
            messageOnExceptionCallback: (Throwable) -> String,
            action: suspend CoroutineScope.() -> Unit){
            launch(
                context = CoroutineExceptionHandler { _, exception ->
                    val message = messageOnExceptionCallback(exception)

                    showMessageDialogAndLogException(
                        context,
                        message,
                        exception,
                        context.getString(ca.norvatro.gsflibrary.R.string.error))
                },
                block = action
            )
        }
    }
}
