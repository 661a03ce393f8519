/*
 * Collects each emitted transfer. It is added to the transfer window if one exists, downloads are
 * post-processed, and then the transfer is appended to the shared list.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.Transfer.FileTransfer
import ca.norvatro.gsflog.Transfer.FileTransferDownload
import kotlinx.coroutines.flow.FlowCollector

internal class ReceivedTransferCollector(
    private val service: WifiDirectService,
    private val fileTransfers: MutableList<FileTransfer>
) : FlowCollector<FileTransfer> {
    override suspend fun emit(value: FileTransfer) {
        service._transferWindow?.addFileTransfer(value)
        if (value is FileTransferDownload) {
            service.processFileAfterDownloadIfNeeded(value)
        }
        fileTransfers.add(value)
    }
}
