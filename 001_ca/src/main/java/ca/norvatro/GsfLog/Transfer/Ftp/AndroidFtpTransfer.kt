package ca.norvatro.gsflog.Transfer.Ftp

import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Transfer.FileTransfer
import ca.norvatro.gsflog.Transfer.FileTransferDownload
import ca.norvatro.gsflog.Transfer.FileTransferUpload
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply

/**
 * The app's FTP client (commons-net) for the GSF device met over Wi-Fi Direct (its address comes from its UDP
 * broadcast) and for the GSF update FTP (its address is the GsfFtpAddress setting).
 *
 * Its protocol:
 * port 21, anonymous login (password "anonymous"), passive mode, binary files, the peer's files in its login folder, this machine's
 * files sent into its [UPLOAD_FOLDER] apart from them, and the three
 * commands as FTP SITE commands (SITE EXPECTINGFILES answers 2xx when the device waits for this machine's files,
 * SITE TRANSFERCOMPLETED, SITE TRANSFERERROR <message>).
 */
object AndroidFtpTransfer {
    var port = FTP.DEFAULT_PORT
    private const val USER = "anonymous"
    private const val PASSWORD = "anonymous"
    private const val TIMEOUT_MILLIS = 10_000
    private const val UPLOAD_FOLDER = "incoming"
    private const val EXPECTING_FILES_COMMAND = "EXPECTINGFILES"
    private const val TRANSFER_COMPLETED_COMMAND = "TRANSFERCOMPLETED"
    private const val TRANSFER_ERROR_COMMAND = "TRANSFERERROR"

    suspend fun isServerExpectingFilesAsync(ipAddress: String): Boolean =
        session(ipAddress) { io { it.sendSiteCommand(EXPECTING_FILES_COMMAND) } }

    suspend fun getFilesOnFTPAsync(ipAddress: String): Array<FTPFile> = session(ipAddress) { listFiles(it, UPLOAD_FOLDER) }

    suspend fun uploadFiles(ipAddress: String, files: List<FileTransferUpload>) = session(ipAddress) { ftp ->
        for (file in files) {
            file.waitForFileReady()
            val localFile = File(file.localFilePath)
            transfer(file) {
                localFile.inputStream().use { input ->
                    val output = io { ftp.storeFileStream("$UPLOAD_FOLDER/${localFile.name}") } ?: throw IOException(ftp.replyString)
                    copy(ftp, input, output, localFile.length()) { done, total -> file.setProgress(percent(done, total)); false }
                }
            }
            file.setCompleted()
        }
    }

    /** Emits one FileTransferDownload per remote file (filter on its name), downloads it into localDir. */
    suspend fun downloadFilesWithFlow(
        ipAddress: String,
        localDir: String,
        collector: FlowCollector<FileTransfer>,
        filter: ((String) -> Boolean)? = null
    ) = session(ipAddress) { ftp ->
        File(localDir).mkdirs()
        for (remoteFile in listFiles(ftp, null).filter { filter?.invoke(it.name) ?: true }) {
            val download = FileTransferDownload(remoteFile.name, remoteFile.size)
            collector.emit(download)
            val localPath = Paths.get(localDir, remoteFile.name).toString()
            transfer(download) { retrieve(ftp, remoteFile.name, localPath, remoteFile.size) { done, total -> download.setProgress(percent(done, total)); false } }
            download.setDownloadCompleted(localPath)
        }
    }

    suspend fun sendTransferCompletedCommand(ipAddress: String) {
        session(ipAddress) { command(it, TRANSFER_COMPLETED_COMMAND) }
    }

    suspend fun sendTransferErrorCommand(ipAddress: String, message: String) {
        session(ipAddress) { command(it, "$TRANSFER_ERROR_COMMAND $message") }
    }

    suspend fun getFilesOnGsfFtpAsync(path: String): Array<FTPFile> =
        session(AppSettings.instance.gsfFtpAddress) { listFiles(it, path) }

    /** progress(bytes done, total bytes) returning true cancels the download. */
    suspend fun downloadFileOnGsfFtpAsync(remoteDir: String, file: FTPFile, localPath: String, progress: (Long, Long) -> Boolean) {
        session(AppSettings.instance.gsfFtpAddress) { retrieve(it, remoteDir.trimEnd('/') + "/" + file.name, localPath, file.size) { done, total -> progress(done, total) } }
    }

    private suspend fun <T> session(host: String, block: suspend (FTPClient) -> T): T {
        val ftp = FTPClient().apply {
            connectTimeout = TIMEOUT_MILLIS
            defaultTimeout = TIMEOUT_MILLIS
        }
        try {
            io {
                ftp.connect(host, port)
                if (!FTPReply.isPositiveCompletion(ftp.replyCode) || !ftp.login(USER, PASSWORD))
                    throw IOException("FTP $host: ${ftp.replyString}")
                ftp.soTimeout = TIMEOUT_MILLIS
                ftp.enterLocalPassiveMode()
                ftp.setFileType(FTP.BINARY_FILE_TYPE)
            }
            return block(ftp)
        } finally {
            io {
                if (ftp.isConnected) {
                    runCatching { ftp.logout() }
                    ftp.disconnect()
                }
            }
        }
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    private suspend fun listFiles(ftp: FTPClient, path: String?): Array<FTPFile> =
        io { ftp.listFiles(path) }.filter { it.isFile }.toTypedArray()

    private suspend fun command(ftp: FTPClient, command: String) {
        if (!io { ftp.sendSiteCommand(command) }) throw IOException("SITE $command: ${ftp.replyString}")
    }

    private suspend fun retrieve(ftp: FTPClient, remotePath: String, localPath: String, size: Long, progress: suspend (Long, Long) -> Boolean) {
        val input = io { ftp.retrieveFileStream(remotePath) } ?: throw IOException("$remotePath: ${ftp.replyString}")
        File(localPath).outputStream().use { output -> copy(ftp, input, output, size, progress) }
    }

    /** Copies a data connection's stream, closes it and reads the server's end-of-transfer reply. */
    private suspend fun copy(ftp: FTPClient, input: InputStream, output: OutputStream, total: Long, progress: suspend (Long, Long) -> Boolean) {
        val buffer = ByteArray(64 * 1024)
        var done = 0L
        try {
            while (true) {
                val count = io { input.read(buffer).also { if (it > 0) output.write(buffer, 0, it) } }
                if (count < 0) break
                done += count
                if (progress(done, total)) {
                    io { ftp.abort() }
                    throw IOException("Transfer cancelled")
                }
            }
        } finally {
            io {
                input.close()
                output.close()
            }
        }
        if (!io { ftp.completePendingCommand() }) throw IOException(ftp.replyString)
    }

    /** A failed transfer is marked with its exception, then the failure goes on to the caller. */
    private suspend fun transfer(fileTransfer: FileTransfer, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            fileTransfer.setException(e)
            throw e
        }
    }

    private fun percent(done: Long, total: Long) = if (total > 0) (done * 100 / total).toInt() else 100
}
