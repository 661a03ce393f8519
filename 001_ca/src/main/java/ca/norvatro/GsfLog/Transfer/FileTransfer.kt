package ca.norvatro.gsflog.Transfer

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * A file being transferred.
 */
abstract class FileTransfer(val fileName: String, val displayName: String = fileName) {
    /**
     * The current progress of the transfer, between 0 and maxProgress.
     */
    var currentProgressPercent: Int = 0

    /**
     * The maximum progress mark for the transfer (in percent).
     */
    val maxProgress: Int = 100

    /**
     * If the progress mark grows indeterminately or not.
     */
    var isIndeterminate: Boolean = false

    /**
     * An exception with the transfer.
     * This value is null if no exception happened.
     */
    var exception: Throwable? = null

    /**
     * If the transfer has completed or not.
     *
     * A completed transfer can be successful or have thrown an exception.
     */
    var isCompleted: Boolean = false

    /**
     * Listener for when any of the progress-related metrics change.
     * Triggered on the Main thread.
     */
    private var _progressChangedListener: (() -> Unit)? = null

    /**
     * Listener for when the transfer completes.
     * Triggered off the Main thread.
     */
    private var _completionListener: (() -> Unit)? = null

    /**
     * Set the progress value
     */
    suspend fun setProgress(percent: Int) {
        // Equal values return early, so the listener only runs on a real change.
        if (currentProgressPercent != percent) {
            currentProgressPercent = percent
            withContext(Dispatchers.Main) {onProgressChanged()}
        }
    }

    /**
     * Set the isIndeterminate property
     */
    suspend fun setIsIndeterminate(isIndeterminate: Boolean) {
        if (this.isIndeterminate != isIndeterminate) {
            this.isIndeterminate = isIndeterminate
            withContext(Dispatchers.Main) {onProgressChanged()}
        }
    }

    /**
     * Set the completed state of this transfer
     */
    suspend fun setCompleted() {
        if (isCompleted)
            return

        // Completion is set and the listener read under the same lock as
        // registerCompletionListener, so a listener registered at the same time runs exactly once,
        // either there or here.
        synchronized(this) {
            isCompleted = true
            // Runs on the caller's thread, not on Main.
            _completionListener?.invoke()
        }

        withContext(Dispatchers.Main) {onProgressChanged()}
    }

    /**
     * Set an exception occurrence for this transfer
     */
    suspend fun setException(exception: Throwable) {
        // The exception is stored before setCompleted, so a completion listener can already read
        // it.
        this.exception = exception
        withContext(Dispatchers.Main) {onProgressChanged()}
        setCompleted()
    }

    /**
     * Register a listener for when the progress or any other progress-related metric changes.
     *
     * The registered function is called on the main thread.
     */
    fun registerProgressChangedListener(listener:() -> Unit) {
        _progressChangedListener = listener
    }

    /**
     * Unregister a progress-related metric listener created with registerProgressChangedListener().
     */
    fun unregisterProgressChangedListener(listener:() -> Unit) {
        // Clears the listener only if it is the one given.
        if (_progressChangedListener == listener)
            _progressChangedListener = null
    }

    /**
     * Register a listener for when this transfer completes.
     *
     * The registered function is not called on the main thread.
     */
    private fun registerCompletionListener(listener:() -> Unit) {
        synchronized(this) {
            if (isCompleted) {
                // When the transfer is already completed, the listener runs at once on the
                // caller's thread, so waitForCompletion resumes without suspending.
                listener();
                return;
            }

            // Only one listener is kept; a later registration replaces an earlier one.
            _completionListener = listener
        }
    }

    /**
     * Await the completion of this transfer in a suspend context.
     */
    suspend fun waitForCompletion() = suspendCancellableCoroutine<Unit> { cont ->
        registerCompletionListener { cont.resume(Unit) }
    }

    /**
     * Invoke the progress change listeners.
     *
     * Must only be called on the main thread.
     */
    private fun onProgressChanged() {
        // Does nothing when no listener is registered.
        _progressChangedListener?.invoke();
    }
}
