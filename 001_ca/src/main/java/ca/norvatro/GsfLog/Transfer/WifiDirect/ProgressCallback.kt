/*
 * Adapts download progress to a (received, total) -> Boolean callback that hands each report to a
 * new coroutine on the service scope.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.Transfer.FileTransferDownload
import kotlinx.coroutines.launch

class ProgressCallback(
    private val service: WifiDirectService,
    private val fileTransferDownload: FileTransferDownload
) : (Int, Int) -> Boolean {
    override fun invoke(totalBytesDownloaded: Int, max: Int): Boolean {
        //report the progress asynchronously on the service scope
        service._coroutineScope.launch {
            reportDownloadProgress(fileTransferDownload, totalBytesDownloaded, max)
        }
        return true
    }
}
