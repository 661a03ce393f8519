/*
 * Runs a foreground service that checks every 30 seconds whether automatic SFTP transfer is
 * enabled and possible, then uploads pending log files, downloads a machines basemap and, if
 * enabled, an updated map. The polling coroutine runs in a scope built on a SupervisorJob that
 * onDestroy cancels. Each cycle goes through isTransferValid, then through a RateLimiter with a
 * 10-minute interval, before autoTransferAsync opens two CloudSftpTransfer sessions in turn. An
 * AutoTransferWindow is shown only when there is work, and its retry button can start up to five
 * attempts. Settings timestamps are written only after a step succeeds.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.MachinesBasemapManager
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.RateLimiter
import ca.norvatro.gsflog.Services.ForegroundService
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Transfer.TransferManager
import ca.norvatro.gsflog.Transfer.WifiDirect.WifiDirectService

import ipworkssftp.DirEntry
import ipworkssftp.IPWorksSFTPException

import java.time.LocalDateTime
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoTransferService : ForegroundService("ca.norvatro.gsflog.Transfer.Ftp.AutoTransferService", "Cloud transfer", R.drawable.baseline_cloud_upload_24)
{

    companion object
    {
        const val INTERNET_CONNECTION_CHECK_INTERVAL_IN_SECONDS = 30L

        const val SFTP_CONNECTION_INTERVAL_IN_MINUTES = 10

        fun start(context: Context)
        {
            // The service starts only when network state, Wi-Fi state and internet permissions are
            // all granted; otherwise the call returns without starting it or reporting anything.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
                ForegroundService.startService(context, AutoTransferService::class.java)
        }

        fun stop(context: Context)
        {
            ForegroundService.stopService(context, AutoTransferService::class.java)
        }

    }

    /**
     * Owned by this service instance, so the interval it enforces starts fresh whenever the
     * service is created again.
     */
    private var _sftpConnectionRateLimiter = RateLimiter()

    /**
     * Read once per loop cycle. onDestroy also cancels the scope, so the loop ends at once.
     */
    private var _isRunning: Boolean = true
    private val _supervisorJob = SupervisorJob()
    private val _coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)

    override fun onStart()
    {
        startConnectionCheckTimer()
    }

    private fun startConnectionCheckTimer()
    {
        _coroutineScope.launch {
            while (_isRunning)
            {
                // The wait comes before the check, so the first transfer attempt happens 30 s (30
                // × 1_000 = 30,000 ms) after start, not at once.
                delay(INTERNET_CONNECTION_CHECK_INTERVAL_IN_SECONDS * 1_000)

                if (AppSettings.getInstance().useFtpAutoTransfer)
                    tryAutoTransfer()
            }
        }
    }

    private suspend fun tryAutoTransfer()
    {
        try
        {
            tryAutoTransferAsync()
        }
        catch (e: IPWorksSFTPException)
        {
            // An SFTP exception whose message contains "timeout" in any letter case is dropped
            // silently; one with a null or other message is logged like any other exception.
            if (e.message == null || !e.message!!.contains("timeout", true))
                ExceptionManager.logException(e)
        }
        catch (e: Exception)
        {
            ExceptionManager.logException(e)
        }
    }

    private suspend fun tryAutoTransferAsync()
    {
        withContext(Dispatchers.IO) {
            if (!isTransferValid())
                return@withContext

            // Only the body passed here is rate-limited. The validity checks above still run on
            // every 30-second tick.
            _sftpConnectionRateLimiter.executeOncePerMinutesAsync(AutoTransferService.SFTP_CONNECTION_INTERVAL_IN_MINUTES) {
                autoTransferAsync()
            }
        }
    }

    suspend fun autoTransferAsync()
    {
        withContext(Dispatchers.IO) {
            // retry is set by the window's retry listener, and job is the wait that the listener
            // cancels; both are shared with those lambdas.
            var retry = true
            var job: Job? = null
            var attempts = 0

            // repeat while another attempt was requested, at most 5 attempts
            while (retry && attempts < 5)
            {
                var transferDialog: AutoTransferWindow? = null

                try
                {
                    // Cleared at the start of each pass, so the loop ends after this attempt
                    // unless the retry listener sets it again.
                    retry = false

                    // use closes the SFTP session when the block ends, even if it throws. An
                    // exception here skips attempts++ and leaves autoTransferAsync through the
                    // finally block, and tryAutoTransfer then logs it.
                    var success = CloudSftpTransfer(CloudSftpTransfer.DataType.General).use {
                        val serverFiles = it.getFiles()

                        val filesToUpload = getFilesToUpload(serverFiles)
                        val machinesBasemapFile = it.getMachinesBasemapFile(serverFiles)

                        // With nothing to upload and no basemap offered, the block returns success
                        // without showing any window.
                        if (!filesToUpload.any() && machinesBasemapFile == null)
                            return@use true

                        transferDialog = withContext(Dispatchers.Main) {
                            // Pressing retry sets retry and cancels the post-transfer wait, so
                            // job.join returns early and the loop runs another pass if fewer than
                            // five attempts were made.
                            AutoTransferWindow(this@AutoTransferService).apply { show(); registerRetryListener {
                                retry = true
                                job?.cancel()
                            } }
                        }

                        val logFilesUploadSuccess = if (filesToUpload.any())
                        {
                            withContext(Dispatchers.Main) { transferDialog?.setUploadingLogs() }

                            uploadAsync(it, filesToUpload).also { uploaded ->
                                if (uploaded)
                                {
                                    // These timestamps are what isUploadNeeded compares against,
                                    // so they move only when the upload succeeded.
                                    AppSettings.getInstance().lastAutoTransferTimeStampInMillis = Calendar.getInstance().timeInMillis
                                    AppSettings.getInstance().lastTransferTimeStamp = LocalDateTime.now()
                                }
                            }
                        }
                        else
                            true

                        val machinesBasemapDownloadSuccess = if (machinesBasemapFile != null)
                        {
                            withContext(Dispatchers.Main) { transferDialog?.setDownloadingMachineTracks() }

                            downloadAsync(it, machinesBasemapFile, MachinesBasemapManager.getFilePath()).also { downloaded ->
                                if (downloaded)
                                {
                                    MachinesBasemapManager.triggerMachinesBasemapUpdate()
                                    AppSettings.getInstance().lastTransferMachinesBasemapTimeStamp = machinesBasemapFile.fileTime
                                }
                            }
                        }
                        else
                            true

                        logFilesUploadSuccess && machinesBasemapDownloadSuccess
                    }

                    // Because of &&, the map session is opened only if the general session
                    // succeeded.
                    success = success && CloudSftpTransfer(CloudSftpTransfer.DataType.Map).use {
                        if (!AppSettings.getInstance().autoUpdateMap)
                            return@use true

                        val mapToDownload = it.getMapToAutoUpdateIfNeeded() ?: return@use true

                        // Reuses the window created by the general step; a new one is created only
                        // when that step had nothing to do.
                        if (transferDialog == null)
                        {
                            transferDialog = withContext(Dispatchers.Main) {
                                AutoTransferWindow(this@AutoTransferService).apply { show(); registerRetryListener {
                                    retry = true
                                    job?.cancel()
                                } }
                            }
                        }

                        withContext(Dispatchers.Main) { transferDialog?.setDownloadingBasemap() }

                        downloadMapAsync(it, mapToDownload).also { downloaded ->
                            if (downloaded)
                            {
                                // The empty string is assigned first, so the setting passes
                                // through a different value before taking the new name, even when
                                // that name equals the current one.
                                AppSettings.getInstance().map = ""
                                AppSettings.getInstance().map = mapToDownload.fileName
                                AppSettings.getInstance().lastAutoDownloadedMap = AppSettings.DownloadedMap(mapToDownload.fileName, mapToDownload.fileTime, mapToDownload.fileSize)
                            }
                        }
                    }

                    if (success)
                        withContext(Dispatchers.Main) { transferDialog?.setCompleted() }
                    else
                        withContext(Dispatchers.Main) { transferDialog?.setError() }

                    // On success the job finishes at once. On failure it keeps the error window
                    // open for 30 s, during which the retry button can cancel it and start the
                    // next attempt.
                    job = launch(coroutineContext) {
                        if (!success)
                            delay(INTERNET_CONNECTION_CHECK_INTERVAL_IN_SECONDS * 1_000)
                    }
                    job.join()

                    attempts++
                }
                finally
                {
                    // NonCancellable lets the window close even when the scope was cancelled, for
                    // example by onDestroy while a transfer or wait is running.
                    withContext(NonCancellable + Dispatchers.Main) { transferDialog?.closeWindow() }
                }
            }
        }
    }

    private suspend fun getFilesToUpload(ftpFiles: List<DirEntry>): List<String>
    {
        // Returns no files while the configured frequency since the last successful auto upload
        // has not yet passed.
        if (!isUploadNeeded())
            return listOf()

        // Maps each server file name to its size. If two entries share a name, associateBy keeps
        // the last one.
        val ftpFileLengthDict = ftpFiles.associateBy({ it.fileName }, { it.fileSize })

        return TransferManager.getFilesToUploadToFTP(this, ftpFileLengthDict)
    }

    private suspend fun uploadAsync(cloudSftpTransfer: CloudSftpTransfer, filePathsToUpload: List<String>): Boolean
    {
        try
        {
            // The empty lambda ignores upload progress; failure is signalled only by an exception,
            // which is logged and turned into false.
            cloudSftpTransfer.uploadFiles(filePathsToUpload) { }
        }
        catch (e: Exception)
        {
            ExceptionManager.logException(e)
            return false
        }

        return true
    }

    private suspend fun downloadAsync(cloudSftpTransfer: CloudSftpTransfer, fileToDownload: DirEntry, localFilePath: String): Boolean
    {
        try
        {
            // Downloads from the server root "/" to the local basemap path. Exceptions are logged
            // and reported as false, so a failed download does not end the attempt.
            cloudSftpTransfer.downloadFile("/", fileToDownload, localFilePath, DownloadProgressCheck)
        }
        catch(e : Exception)
        {
            ExceptionManager.logException(e)
            return false
        }

        return true
    }

    private suspend fun downloadMapAsync(cloudSftpTransfer: CloudSftpTransfer, mapToDownload: DirEntry): Boolean
    {
        try
        {
            cloudSftpTransfer.downloadMap(mapToDownload)
        }
        catch(e : Exception)
        {
            ExceptionManager.logException(e)
            return false
        }

        return true
    }

    private fun isUploadNeeded(): Boolean
    {
        val currentDate = Calendar.getInstance()

        // Null when no auto upload has succeeded yet, in which case the checks below are skipped
        // and an upload is needed.
        var lastAutoTransfer: Calendar? = null
        AppSettings.getInstance().lastAutoTransferTimeStampInMillis?.also {
            lastAutoTransfer = Calendar.getInstance()
            lastAutoTransfer!!.timeInMillis = it
        }

        lastAutoTransfer?.also {
            if (AppSettings.getInstance().ftpAutoTransferFrequency == AppSettings.AutoTransferFrequency.DAILY)
            {
                // DAILY compares calendar year and day of year, so an upload at 23:50 allows the
                // next one at 00:00, ten minutes later.
                if (currentDate.get(Calendar.YEAR) == lastAutoTransfer!!.get(Calendar.YEAR)
                    && currentDate.get(Calendar.DAY_OF_YEAR) == lastAutoTransfer!!.get(Calendar.DAY_OF_YEAR))
                {
                    Log.i("AutoTransferService", "transfer already executed today")
                    return false
                }
            }
            else
            {
                // Elapsed milliseconds are converted to fractional hours; for example 19,800,000
                // ms / 1,000 / 60 / 60 = 5.5 hours, which is below a 6-hour frequency, so no
                // upload.
                val timeSinceLastFileTransferInHours = Calendar.getInstance().timeInMillis
                    .minus(lastAutoTransfer!!.timeInMillis)
                    .div(1_000.0)
                    .div(60.0)
                    .div(60.0);

                if (timeSinceLastFileTransferInHours < AppSettings.getInstance().ftpAutoTransferFrequency.hours)
                {
                    Log.i("AutoTransferService", "not enough time since last transfer -> Frequency=${AppSettings.getInstance().ftpAutoTransferFrequency.hours} vs current=$timeSinceLastFileTransferInHours")
                    return false
                }
            }
        }

        return true
    }

    private fun isTransferValid(): Boolean
    {
        // Skips the cycle while a Wi-Fi Direct transfer is in progress.
        if (WifiDirectService.IsTransferring)
        {
            Log.i("AutoTransferService", "WifiDirectService.IsTransferring == true, skipping")
            return false
        }

        // An empty server address means no credentials have been imported, so no connection is
        // tried.
        if (AppSettings.getInstance().ftpAddress.isEmpty())
        {
            Log.v("AutoTransferService", "pwd not imported, skipping")
            return false
        }

        if (!isInternetConnectionAvailable(this))
            return false

        return true
    }

    private fun isInternetConnectionAvailable(context: Context): Boolean
    {
        Log.i("AutoTransferService", "checking for internet connection")
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // Counts as connected only if there is an active network that is both available and
        // connected; a null network gives false.
        val isConnected: Boolean = activeNetwork != null &&
                activeNetwork.isAvailable &&
                activeNetwork.isConnected

        if (isConnected)
            Log.i("AutoTransferService", "internet connection available")
        else
            Log.i("AutoTransferService", "internet connection unavailable")

        return isConnected
    }

    override fun onDestroy()
    {
        super.onDestroy()

        _isRunning = false
        // Cancelling the supervisor also cancels any running autoTransferAsync, whose finally
        // block still closes the window.
        _supervisorJob.cancel()
    }
}
