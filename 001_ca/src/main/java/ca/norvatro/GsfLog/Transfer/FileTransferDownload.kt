package ca.norvatro.gsflog.Transfer

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

class FileTransferDownload(fileName: String, val fileSize: Long, val name: String = fileName) : FileTransfer(fileName, name) {
    /**
     * Listener for when the download completed.
     * Triggered off the Main thread.
     */
    private var _downloadCompletedListener: (suspend (FileTransferDownload) -> Unit)? = null

    /**
     * Keep track of if the file transfer download is completed or not.
     */
    private var _isDownloadCompleted: Boolean = false

    /**
     * The path of the file where it is stored locally.
     * This value is only set when the file download is completed.
     *
     * Use move() to change its path.
     */
    var localFilePath: String? = null
        private set

    /**
     * Set the download completed state of this transfer
     */
    suspend fun setDownloadCompleted(localFilePath: String?) {
        // Only the first call records the path and notifies; later calls are ignored. The state
        // and the listener are read under the same lock as registerDownloadCompletedListener, so a
        // listener registered at the same time runs exactly once, either there or here.
        val listener = synchronized(this) {
            if (_isDownloadCompleted)
                return

            _isDownloadCompleted = true
            this.localFilePath = localFilePath
            _downloadCompletedListener
        }
        // The listener is a suspend function, so this call suspends until it returns.
        listener?.invoke(this)
    }

    /**
     * Move the downloaded file to another path.
     */
    fun move(targetPath: String) {
        if (localFilePath == null)
            return

        // Also moves across storage volumes. A move that fails throws, and localFilePath keeps the
        // file's current path.
        Files.move(Paths.get(localFilePath!!), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING)
        localFilePath = targetPath;
    }

    /**
     * Register a listener for when the download completed.
     *
     * The registered function is called off the Main thread.
     */
    suspend fun registerDownloadCompletedListener(listener: suspend (FileTransferDownload) -> Unit) {
        // After completion, the listener runs at once in the caller's coroutine.
        val isDownloadCompleted = synchronized(this) {
            // Only one listener is kept; a later one replaces it.
            if (!_isDownloadCompleted)
                _downloadCompletedListener = listener
            _isDownloadCompleted
        }
        if (isDownloadCompleted)
            listener(this)
    }
}
