package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.FileTransfer
import ca.norvatro.gsflog.Transfer.Ftp.AndroidFtpTransfer
import java.time.LocalDateTime
import kotlinx.coroutines.flow.FlowCollector

/**
 * Upload files to the server and emit each transfer to the collector
 */
internal suspend fun WifiDirectService.emitUploadFiles(ipAddress: String, collector: FlowCollector<FileTransfer>) {
	val serverFiles = AndroidFtpTransfer.getFilesOnFTPAsync(ipAddress)
	// Copied to a mutable list so the optional data.gpkg can be appended.
	val filesToUpload = with(collector) { emitRecentLogsNotOnFtp(serverFiles) }.toMutableList()
	
	// A null result adds nothing and the upload goes ahead without it.
	with(collector) { prepareDataGpkgForUpload() }?.let{ filesToUpload.add(it) }
	
	AndroidFtpTransfer.uploadFiles(ipAddress, filesToUpload)
	
	//after uploading, download data.gpkg from the server into the import path
	AndroidFtpTransfer.downloadFilesWithFlow(ipAddress, StorageManager.importPath, collector, DataGpkgFilter)
	
	// Only reached when both upload and download return without throwing.
	AppSettings.instance.lastTransferTimeStamp = LocalDateTime.now()
}
