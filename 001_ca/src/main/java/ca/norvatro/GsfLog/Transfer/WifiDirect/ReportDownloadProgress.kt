/*
 * Sets progress as a percentage, so 512 of 2048 bytes gives 25; a max of zero makes the division
 * NaN or infinite.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.Transfer.FileTransferDownload

internal suspend fun reportDownloadProgress(
    fileTransferDownload: FileTransferDownload,
    totalBytesDownloaded: Int,
    max: Int
) {
    fileTransferDownload.setProgress(((totalBytesDownloaded.toFloat() / max.toFloat()) * 100f).toInt())
}
