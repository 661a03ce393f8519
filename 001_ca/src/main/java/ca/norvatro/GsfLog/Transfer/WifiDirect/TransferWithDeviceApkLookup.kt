package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Transfer.FileTransfer
import ca.norvatro.gsflog.Transfer.FileTransferDownload
import ca.norvatro.gsflog.Transfer.Ftp.AndroidFtpTransfer
import java.util.logging.Level
import kotlin.jvm.internal.Ref

/**
 * Transfers files with the device in the direction the server expects, waits for every transfer to finish
 * and stores the first downloaded APK in [receivedApkFile].
 */
internal suspend fun WifiDirectService.findReceivedApk(deviceIpAddress: String, receivedApkFile: Ref.ObjectRef<FileTransferDownload?>) {
	// When the server is not expecting files, files are downloaded from the device; otherwise
	// local files are uploaded to it.
	var localReceivedFilesFlow = if (!AndroidFtpTransfer.isServerExpectingFilesAsync(deviceIpAddress))
		downloadFilesOnFtp(deviceIpAddress)
	else
		uploadFilesOnFtp(deviceIpAddress)
	
	val localReceivedFiles: ArrayList<FileTransfer> = ArrayList<FileTransfer>()
		// The whole flow is collected before any wait, so every transfer is listed before the
		// first one blocks.
		localReceivedFilesFlow.collect(ReceivedTransferCollector(this, localReceivedFiles))
	localReceivedFiles.forEach {
		LogManager.logMessage("Waiting for transfer ${it.fileName}", Level.INFO)
		it.waitForCompletion()
		LogManager.logMessage("Transfer finished ${it.fileName}", Level.INFO)
	}
	
	// The completion command is sent only after every listed transfer has finished; a failure here
	// is logged so the APK lookup still runs.
	try {
		AndroidFtpTransfer.sendTransferCompletedCommand(deviceIpAddress)
	} catch (ex: Exception) {
		ExceptionManager.logException("FtpTransfer.sendTransferCompletedCommand", ex)
	}
	
	//anything downloaded with an APK extension is grabbed
	receivedApkFile.element = localReceivedFiles.filterIsInstance<FileTransferDownload>().firstOrNull{ it.fileName.endsWith("apk", true) }
}
