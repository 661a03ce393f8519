package ca.norvatro.gsflog.Transfer

import java.io.File

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * FileName is always the local file's name; only the display name can differ.
 */
class FileTransferUpload(val localFilePath: String, name: String = File(localFilePath).name) : FileTransfer(File(localFilePath).name, name) {
    /**
     * Listener for when the file was readied for upload.
     * Triggered off the Main thread.
     */
    private var _fileReadyListener: (() -> Unit)? = null

    /**
     * Keep track of if the file transfer upload file is readied or not.
     */
    private var _isFileReady: Boolean = false

    /**
     * Set the file ready state of this transfer.
     *
     * This method will also call setIsIndeterminate(false) and setProgress(0).
     */
    suspend fun setFileReady() {
        if (_isFileReady)
            return

        // Progress is reset before the ready flag and listener, so a waiter resumes with a
        // determinate progress of 0.
        setIsIndeterminate(false)
        setProgress(0)
        val listener = synchronized(this) {
            _isFileReady = true
            _fileReadyListener
        }
        listener?.invoke()
    }

    /**
     * Register a listener for when the file was readied for upload.
     *
     * The registered function is not called on the main thread.
     */
    private fun registerFileReadyListener(listener:() -> Unit) {
        // When the file is already ready, the listener runs at once, so waitForFileReady returns
        // without suspending.
        synchronized(this) {
            if (!_isFileReady) {
                // Only one listener is kept; a later one replaces it.
                _fileReadyListener = listener
                return
            }
        }
        listener()
    }

    /**
     * Await the readiness of this transfer file upload in a suspend context.
     *
     * If still indeterminate, the file indeterminate value will be reverted to false after the file is ready.
     */
    suspend fun waitForFileReady() = suspendCancellableCoroutine<Unit> { cont ->
        registerFileReadyListener { cont.resume(Unit) }
    }
}
