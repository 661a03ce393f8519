/*
 * Keeps a Wi-Fi Direct host running as a foreground service, and when a client connects, carries
 * out a timed file exchange with that device before restarting the host. onStart turns Wi-Fi on,
 * holds a multicast lock and launches the host with a connection listener. connectToGSFDevice
 * pauses discovery and the listener, waits for the device address, runs the transfer and, in its
 * finally block, always resumes discovery, stops the host and relaunches it. All work runs in a
 * supervisor scope on the IO dispatcher, switching to Main for window and error UI. onDestroy
 * releases the lock and cancels the scope only after the host has stopped.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.util.Log

import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Services.ForegroundService
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.FileTransfer
import ca.norvatro.gsflog.Transfer.FileTransferDownload
import ca.norvatro.gsflog.Transfer.FileTransferUpload
import ca.norvatro.gsflog.Transfer.Ftp.AndroidFtpTransfer
import ca.norvatro.gsflog.Transfer.TransferManager
import ca.norvatro.gsflog.Transfer.TransferWindow
import ca.norvatro.gsflog.UpdateManager

import java.io.File
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.util.logging.Level
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

import org.apache.commons.net.ftp.FTPFile

class WifiDirectService : ForegroundService(
    "ca.norvatro.GsfLog.WifiDirectService",
    "Wifi Direct",
    R.drawable.ic_baseline_wifi_tethering_24
) {
    companion object {
        /**
         * 300,000 ms, so a whole transfer with one device is aborted after five minutes.
         */
        private const val TRANSFER_TIMEOUT = 300_000L

        private const val UDP_BROADCAST_PORT = 51234

        /**
         * Lives in the companion, so it is shared process-wide; set when connectToGSFDevice begins
         * and cleared in its finally block, so it returns to false even when the transfer fails.
         */
        private var _isTransferring = false
        val IsTransferring get() = _isTransferring

        fun start(context: Context) {
            // The service starts only when all four permissions are granted; otherwise this call
            // does nothing and reports nothing.
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
            ) {
                startService(
                    context, WifiDirectService::class.java
                )
            }
        }

        fun stop(context: Context) {
            stopService(context, WifiDirectService::class.java)
        }
    }

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope;
     * uncaught failures go to the handler below, which only logs them.
     */
    private val _supervisorJob = SupervisorJob()
    internal val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)
    private val _coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        ExceptionManager.logException("WifiDirectService", throwable)
    }

    internal lateinit var _wifiDirectHost: WifiDirectHost
    internal var _transferWindow: TransferWindow? = null

    private lateinit var _wifiManager: WifiManager
    private var multicastLock: WifiManager.MulticastLock? = null

    override fun onStart() {
        _wifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
        _wifiManager.isWifiEnabled = true
        // The multicast lock lets the device receive broadcast packets while the service runs; it
        // is released in onDestroy.
        multicastLock = _wifiManager.createMulticastLock("GSFLOG").apply { acquire() }

        _wifiDirectHost = WifiDirectHost(this)
        startWifiDirectHost()
    }

    /**
     * The listener is installed before the host starts, and the host runs in a sibling coroutine,
     * so this outer launch finishes without waiting on the host.
     */
    private fun startWifiDirectHost() = _coroutineScope.launch(_coroutineExceptionHandler) {
        _wifiDirectHost.clientConnectedListener = ConnectToGsfDeviceLauncher(this@WifiDirectService)
        _coroutineScope.launch(_coroutineExceptionHandler) {
            HostStarter(this@WifiDirectService)()
        }
    }

    /**
     * With the listener cleared, another client connection cannot start a second transfer while
     * one is in progress.
     */
    private fun suspendWifiDirectHost() {
        _wifiDirectHost.clientConnectedListener = null
    }

    internal suspend fun connectToGSFDevice() {
        try {
            _isTransferring = true
            WifiDirectHost.suspendPeerDiscovery()
            suspendWifiDirectHost()

            LogManager.logMessage("Connected to device for wifi direct transfer", Level.INFO)

            //Port listener for transfer procedure
            val deviceIpAddress = getAddressFromBroadcast()
            when {
                deviceIpAddress != null -> transferWithDevice(deviceIpAddress)
                else -> LogManager.logMessage("Udp broadcast listener timed out", Level.INFO)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that stopping the scope is neither logged as an error
            // nor triggers a Wi-Fi reset.
            throw e
        } catch (e: Exception) {
            ExceptionManager.logException("WifiDirectService.connectToGSFDevice", e)
            //Reset wifi
            resetWifi()
        } finally {
            _isTransferring = false
            WifiDirectHost.resumePeerDiscovery()
            _wifiDirectHost.stop()
            // coroutineScope waits for everything connectToGSFDeviceScope launches before the host
            // is started again.
            coroutineScope { connectToGSFDeviceScope(this@WifiDirectService) }
            startWifiDirectHost()
        }
    }

    private suspend fun resetWifi() {
        LogManager.logMessage("Resetting wifi...", Level.INFO)
        _wifiManager.isWifiEnabled = false
        // Wi-Fi stays off for 5000 ms before it is switched back on.
        delay(5000)
        _wifiManager.isWifiEnabled = true
        LogManager.logMessage("Reset wifi", Level.INFO)
    }

    /**
     * Yields null if no address arrives within 5000 ms, which connectToGSFDevice logs as a
     * listener timeout.
     */
    private suspend fun getAddressFromBroadcast() =
        withTimeoutOrNull(5000) { listenForBroadcastAddress() }

    private suspend fun transferWithDevice(deviceIpAddress: String) {
        withContext(Dispatchers.IO) {
            // The transfer window is created on the main thread and kept in a field that is shared
            // with other code.
            _transferWindow = withContext(Dispatchers.Main) {
                TransferWindowCreator(this@WifiDirectService)()
            }

            var exception: Exception? = null
            var apkFileTransfer: FileTransferDownload? = null
            try {
                try {
                    withTimeout(TRANSFER_TIMEOUT) {
                        // The Ref acts as an out parameter: findReceivedApk fills it in, and its
                        // value is copied out while still inside the timeout block.
                        val receivedApk = Ref.ObjectRef<FileTransferDownload?>()
                        findReceivedApk(deviceIpAddress, receivedApk)
                        apkFileTransfer = receivedApk.element
                    }

                    //Send transfer complete command, close transfer
                    _transferWindow?.transferCompleted()
                } catch (e: TimeoutCancellationException) {
                    throw ApplicationException(getString(R.string.transfer_timeout))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                exception = e
            }

            // The error is sent to the device as class name and message joined by a dash, for
            // example "java.io.IOException-Broken pipe", then shown on Main and marked in the
            // window.
            if (exception != null) {
                AndroidFtpTransfer.sendTransferErrorCommand(
                    deviceIpAddress,
                    "${exception.javaClass.name}-${exception.message}"
                )
                withContext(Dispatchers.Main) {
                    showTransferError(exception)
                }
                _transferWindow?.transferError()
            }

            // Runs after any error reporting, and only when findReceivedApk supplied an APK
            // download.
            if (apkFileTransfer != null) {
                Log.i("GSFLOG_TEST", "Installing apk ${apkFileTransfer!!.fileName}")
                UpdateManager.installLocalApk(this@WifiDirectService, File(apkFileTransfer!!.localFilePath!!))
            }
        }
    }


    /**
     * Only registers a listener; the processing runs when the download completes, not during this
     * call.
     */
    internal suspend fun processFileAfterDownloadIfNeeded(fileTransfer: FileTransferDownload) {
        fileTransfer.registerDownloadCompletedListener {
            AfterDownloadProcessor(fileTransfer, this)(it)
        }
    }

    internal fun moveFileAfterDownload(
        fileTransferDownload: FileTransferDownload,
        outputFolder: String
    ) {
        val file = File(fileTransferDownload.localFilePath!!)

        // For example, folder "/sdcard/out" and file "a.csv" give "/sdcard/out/a.csv".
        var outputPath = Paths.get(outputFolder, file.name).toAbsolutePath().toString()
        var outputFile = File(outputPath)

        // An existing file at the target path is deleted so the download takes its name; if
        // deletion fails, a unique name from StorageManager is used instead.
        if (outputFile.exists()) {
            try {
                //Replace the existing file, keeping its name
                if (!outputFile.delete()) throw Exception()

                outputPath = outputFile.absolutePath
            } catch (e: Exception) {

                //If it can't be deleted, use a unique name for the download
                outputPath = Paths.get(
                    outputFolder,
                    StorageManager
                        .getUniqueOutputName(
                            File(outputFolder),
                            file.nameWithoutExtension,
                            file.extension
                        )
                )
                    .toAbsolutePath().toString()
            }
        }

        fileTransferDownload.move(outputPath)
    }

    /**
     * The flow is cold, so emitUploadFiles runs again each time the flow is collected.
     */
    internal suspend fun uploadFilesOnFtp(ipAddress: String): Flow<FileTransfer> = flow {
        emitUploadFiles(ipAddress, this)
    }

    internal suspend fun FlowCollector<FileTransfer>.emitRecentLogsNotOnFtp(
        ftpFiles: Array<FTPFile>
    ): List<FileTransferUpload> {
        // Maps each FTP file name to its size; if two entries share a name, the last one wins.
        val files: Map<String, Long> = ftpFiles.associateBy({ it.name }, { it.size })

        val filesToUpload =
            TransferManager.getFilesToUploadToFTP(this@WifiDirectService, files)
        val fileTransfers: MutableList<FileTransferUpload> = mutableListOf()

        for (file in filesToUpload) {
            val fileTransfer = FileTransferUpload(file)
            // Each upload is emitted to the collector before it is marked ready, and it is also
            // kept for the returned list.
            emit(fileTransfer)

            fileTransfer.setFileReady()

            fileTransfers.add(fileTransfer)
        }
        return fileTransfers
    }

    internal suspend fun downloadFilesOnFtp(ipAddress: String): Flow<FileTransfer> = flow {
        downloadFilesOnFtp(this, ipAddress, this@WifiDirectService)
    }

    internal suspend fun FlowCollector<FileTransfer>.prepareDataGpkgForUpload():
            FileTransferUpload? {
        val dataGpkg = Paths.get(StorageManager.mapsPath, "data.gpkg").toAbsolutePath().toString()
        // Returns null without emitting anything when data.gpkg is not in the maps folder.
        if (!File(dataGpkg).exists()) return null

        val dataGpkgToUpload = FileTransferUpload(dataGpkg, getString(R.string.tracks))
        emit(dataGpkgToUpload)

        dataGpkgToUpload.setFileReady()
        return dataGpkgToUpload
    }

    override fun onDestroy() {
        super.onDestroy()
        multicastLock?.release()
        if (::_wifiDirectHost.isInitialized) _wifiDirectHost.destroy()
        // The host is stopped inside the scope, and the supervisor job is cancelled only after
        // that completes, so cancellation cannot interrupt the stop.
        _coroutineScope.launch {
            if (::_wifiDirectHost.isInitialized) _wifiDirectHost.stop()
        }.invokeOnCompletion {
            _supervisorJob.cancel()
        }
    }
}
