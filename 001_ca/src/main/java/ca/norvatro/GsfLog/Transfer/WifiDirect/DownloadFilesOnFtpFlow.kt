/*
 * Pulls files from the device over FTP into the import folder, reporting each transfer to the
 * collector, then pushes the local data gpkg back to the same address.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.FileTransfer
import ca.norvatro.gsflog.Transfer.Ftp.AndroidFtpTransfer
import kotlinx.coroutines.flow.FlowCollector

suspend fun downloadFilesOnFtp(
    downloadAccumulator: FlowCollector<FileTransfer>,
    gsfIpAddress: String,
    service:WifiDirectService
) {
    AndroidFtpTransfer.downloadFilesWithFlow(
        gsfIpAddress,
        StorageManager.importPath,
        downloadAccumulator
    )

    //prepare the local data gpkg for upload to the device
    val uploads = with(service) { downloadAccumulator.prepareDataGpkgForUpload() }
    // A null result means there is nothing to send, so the upload is skipped.
    if (uploads != null)
    AndroidFtpTransfer.uploadFiles(gsfIpAddress, listOf(uploads))
}
