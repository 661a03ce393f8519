package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.Transfer.FileTransferDownload
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import kotlinx.coroutines.launch

/**
 * Shows a geogsf import's progress on the downloaded file's transfer; never stops the import.
 */
internal class GeoGsfImportCallback(
    private val service: WifiDirectService,
    private val fileTransfer: FileTransferDownload,
) : OtherMachinesTracklogManager.Companion.ProgressCallback {
    override fun onProgress(progress: Int, maxProgress: Int): Boolean {
        service._coroutineScope.launch { fileTransfer.setProgress(progress * 100 / maxProgress) }
        return true
    }
}
