/*
 * Finds the newest GsfLog APK, either in the GSF FTP server's update folder or in local storage,
 * and hands it to the system package installer. Version numbers come only from file names, parsed
 * by getFileVersion. Each candidate is wrapped in an UpdateSource that knows whether it is newer
 * than the installed BuildConfig.VERSION_NAME and how to install itself. checkForUpdates is the
 * main path: it gathers both candidates and asks the user to pick or confirm. It then either
 * downloads the file to local storage behind a progress dialog before installing it, or installs
 * the local file directly.
 */
package ca.norvatro.gsflog

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.icu.util.VersionInfo
import android.net.Uri
import android.os.OperationCanceledException
import android.util.Log

import androidx.core.content.FileProvider

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.Ftp.AndroidFtpTransfer

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.nio.file.Paths

import kotlin.io.path.absolutePathString

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.net.ftp.FTPFile

class UpdateManager {
    companion object {
        private const val FTP_UPDATES_PATH = "/GSF-Updates/"

        /**
         * FileProvider content URIs let the installer read the APK; the authority must match a
         * provider declared for the app, and the file must lie inside one of its configured paths,
         * or getUriForFile throws.
         */
        @Suppress("DEPRECATION")
        private fun uriFromFile(context: Context, file: File): Uri {
            return FileProvider.getUriForFile(
                context,
                "ca.norvatro.gsflog.provider",
                file
            )
        }

        /**
         * The listing runs on the IO dispatcher, and names that don't parse as a GsfLog version
         * are dropped first, so the non-null assertion in the max selector never sees null; an
         * empty or unversioned folder gives null.
         */
        private suspend fun getMostRecentApkOnFTP(): FTPFile? {
            return withContext(Dispatchers.IO) {
                AndroidFtpTransfer.getFilesOnGsfFtpAsync(FTP_UPDATES_PATH)
                    .filter { getFileVersion(it.name) != null }
                    .maxByOrNull { getFileVersion(it.name)!! }
            }
        }

        /**
         * Only names ending in .apk, ignoring case, are listed from the app storage folder;
         * listFiles returns null when the path isn't a readable directory, and that gives the same
         * null result as finding no versioned APK.
         */
        private fun getMostRecentApkInLocalStorage(): File? {
            return File(StorageManager.getStoragePath())
                .listFiles { _, s -> s.endsWith(".apk", true) }
                ?.filter { getFileVersion(it.name) != null }
                ?.maxByOrNull { getFileVersion(it.name)!! }
        }

        /**
         * Accepts only whole names shaped like "GsfLog 2.10.3.apk", which gives VersionInfo 2.10.3
         * (major, minor, milli); any other name, such as "SplashtopSOS.apk", returns null, so
         * callers treat it as no update.
         */
        fun getFileVersion(fileName: String): VersionInfo? {
            val expression = """GsfLog (\d*)\.(\d*)\.(\d*).apk"""

            val matcher = Regex(expression).matchEntire(fileName) ?: return null
            return VersionInfo.getInstance(
                matcher.groupValues[1].toInt(),
                matcher.groupValues[2].toInt(),
                matcher.groupValues[3].toInt()
            )
        }

        /**
         * Lets FTP and local candidates be compared and installed the same way; version is
         * recomputed from the file name on each read.
         */
        private abstract class UpdateSource {
            abstract val version: VersionInfo?
            abstract suspend fun update(context: Context)

            /**
             * Returns false when the name has no version, so unversioned files are never offered;
             * the comparison is a strict greater-than, so a file equal to the installed version is
             * skipped.
             */
            fun isMoreRecentThanCurrentVersion(): Boolean {
                val version = version

                Log.i("GSFLOG_TEST", "$version vs ${VersionInfo.getInstance(BuildConfig.VERSION_NAME)}")

                return (version != null) && version > VersionInfo.getInstance(BuildConfig.VERSION_NAME)
            }
        }

        private class FtpFileUpdateSource(val ftpFile: FTPFile) : UpdateSource() {
            override val version: VersionInfo?
                get() = getFileVersion(ftpFile.name)

            override suspend fun update(context: Context) {
                downloadAndInstallFtpApk(context, ftpFile)
            }
        }

        private class LocalFileUpdateSource(val file: File) : UpdateSource() {
            override val version: VersionInfo?
                get() = getFileVersion(file.name)

            override suspend fun update(context: Context) {
                installLocalApk(context, file)
            }
        }

        /**
         * Returns the saved file's path, or null when the user pressed Cancel and the transfer
         * then failed; a failure without Cancel is rethrown. The dialog can't be cancelled from
         * outside its buttons, so Cancel is the only way out.
         */
        private suspend fun downloadUpdateFromFTP(
            context: Context,
            ftpFile: FTPFile,
            title: String = context.getString(R.string.transfer_in_progress)
        ): String? {
            val progressDialog = ProgressDialog(context)
            progressDialog.setTitle(title)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.setCancelable(false)

            // Set by the dialog's Cancel button and read by the progress callback below.
            var isCancelled = false

            progressDialog.setButton(
                ProgressDialog.BUTTON_NEGATIVE,
                context.getString(R.string.cancel)
            ) { _, _ ->
                isCancelled = true
            }

            progressDialog.show()

            // Base name without the extension, e.g. "GsfLog 2.1.0" from "GsfLog 2.1.0.apk", used
            // only if a unique name must be generated.
            val outputFileName = ftpFile.name.replace(".apk", "", true)
            var outputFilePath =
                Paths.get(StorageManager.getStoragePath(), ftpFile.name).absolutePathString()

            val existing = File(outputFilePath)

            // An older copy with the same name is replaced; if it can't be deleted, StorageManager
            // supplies a unique name in the same folder, so the download goes to a different file
            // instead.
            if (existing.exists()) {
                try {
                    if (!existing.delete()) throw java.io.IOException()
                } catch (e: Exception) {
                    outputFilePath =
                        Paths.get(
                            StorageManager.getStoragePath(),
                            StorageManager.getUniqueOutputName(
                                File(StorageManager.getStoragePath()),
                                outputFileName,
                                "apk"
                            )
                        ).absolutePathString()
                }
            }

            try {
                AndroidFtpTransfer.downloadFileOnGsfFtpAsync(
                    FTP_UPDATES_PATH,
                    ftpFile,
                    outputFilePath
                ) { complete, total ->
                    progressDialog.max = total.toInt().div(1000 * 1000)
                    // Both bar values are in millions of bytes: 25,400,000 of 51,000,000 bytes
                    // shows 25 of 51.
                    progressDialog.progress = complete.div(1000 * 1000).toInt()

                    // The lambda's result hands the Cancel state back to the transfer on each
                    // progress report.
                    isCancelled
                }
            } catch (e: Exception) {
                // The partial file is removed, so it is never offered as a local update later.
                File(outputFilePath).delete()
                // A failure after the user cancelled only means the transfer was aborted
                if (!isCancelled) {
                    throw e
                }
                return null
            } finally {
                // Dismissed on success, failure and cancellation alike.
                progressDialog.dismiss()
            }

            return outputFilePath
        }

        suspend fun checkForUpdates(context: Context) {
            val currentLocalApk = getMostRecentApkInLocalStorage()
            // FTP errors are held instead of thrown, so a newer local APK can still be offered
            // when the server can't be reached; coroutine cancellation is rethrown so the caller's
            // scope can still stop this.
            val latestApkOnFTP = runCatching { getMostRecentApkOnFTP() }
                .onFailure { if (it is CancellationException) throw it }

            val ftpApkSource = latestApkOnFTP.getOrNull()
                ?.let { FtpFileUpdateSource(it) }
                ?.takeIf { it.isMoreRecentThanCurrentVersion() }

            val localApkSource = currentLocalApk
                ?.let { LocalFileUpdateSource(it) }
                ?.takeIf { it.isMoreRecentThanCurrentVersion() }

            // When both places hold the same version, the user picks the source; otherwise the
            // newer one is offered for confirmation.
            val chosenSource =
                if (ftpApkSource != null && localApkSource != null && ftpApkSource.version == localApkSource.version) {
                    val defer = CompletableDeferred<Boolean?>()
                    val version = ftpApkSource.version!!

                    val builder =
                        MaterialAlertDialogBuilder(context)
                            .setMessage(
                                context.getString(
                                    R.string.update_available_choose_source,
                                    "${version.major}.${version.minor}.${version.milli}"
                                )
                            )
                            .setTitle(context.getString(R.string.update))
                            .setNeutralButton(context.getString(R.string.cancel)) { _, _ ->
                                defer.complete(null)
                            }
                            .setPositiveButton(context.getString(R.string.ftp)) { _, _ ->
                                defer.complete(true)
                            }
                            .setNegativeButton(context.getString(R.string.local_file)) { _, _ ->
                                defer.complete(false)
                            }
                            .setOnDismissListener {
                                // CompletableDeferred keeps only the first completion, so the
                                // dismiss that follows a button click doesn't overwrite the
                                // choice; dismissing without a button counts as cancel.
                                defer.complete(null)
                            }

                    MessageDialog.show(builder, true)

                    // Suspends until a button or a dismissal completes the deferred.
                    val choice = defer.await()

                    if (choice == null) {
                        throw OperationCanceledException()
                    }

                    if (choice) ftpApkSource else localApkSource
                } else {
                    // Equal versions took the branch above, so here the newer source wins
                    // outright, e.g. FTP 2.3.0 over local 2.2.5.
                    val newestSource = listOfNotNull<UpdateSource>(
                        ftpApkSource,
                        localApkSource
                    ).maxByOrNull { it.version!! }
                        ?: run {
                            // With nothing to offer, an FTP failure is shown rather than "up to date".
                            latestApkOnFTP.getOrThrow()
                            withContext(Dispatchers.Main) {
                                MessageDialog.show(
                                    context,
                                    context.getString(R.string.gsflog_up_to_date),
                                    context.getString(R.string.check_for_updates)
                                )
                            }

                            // Returns from checkForUpdates itself, not just the run block, so no
                            // install prompt follows.
                            return
                        }

                    val version = newestSource.version!!

                    val confirmed = withContext(Dispatchers.Main) {
                        MessageDialog.showAsync(
                            context,
                            context.getString(
                                R.string.update_available,
                                "${version.major}.${version.minor}.${version.milli}"
                            ),
                            context.getString(R.string.update),
                            context.getString(R.string.update_action),
                            context.getString(R.string.cancel)
                        )
                    }

                    // Declining ends the check with OperationCanceledException, the same as
                    // cancelling the source dialog.
                    if (!confirmed) {
                        throw OperationCanceledException()
                    }

                    newestSource
                }

            // FTP sources download first and end quietly if the user cancels the transfer; local
            // sources open the installer directly.
            chosenSource.update(context)
        }

        private suspend fun downloadAndInstallFtpApk(context: Context, ftpApk: FTPFile) {
            val downloaded = downloadUpdateFromFTP(context, ftpApk) ?: return
            installLocalApk(context, File(downloaded))
        }

        /**
         * Opens the system installer for the APK rather than installing silently. NEW_TASK allows
         * starting it from a non-Activity context, and the read grant lets the installer open the
         * content URI. If no app handles the intent, the error is only logged and callers see no
         * failure.
         */
        @Suppress("DEPRECATION")
        fun installLocalApk(context: Context, file: File) {
            val promptInstall = Intent(Intent.ACTION_VIEW)
                .setDataAndType(
                    uriFromFile(context, file),
                    "application/vnd.android.package-archive"
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            try {
                context.startActivity(promptInstall)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.e("TAG", "Error in opening the file!")
            }
        }

        /**
         * Does nothing for files whose name has no parseable version or whose version isn't newer
         * than the installed app.
         */
        suspend fun installLocalApkIfMoreRecent(context: Context, localApkFile: File) {
            LocalFileUpdateSource(localApkFile)
                .takeIf { it.isMoreRecentThanCurrentVersion() }
                ?.update(context)
        }

        /**
         * Fetches SplashtopSOS.apk by exact name from the same update folder. It returns quietly
         * if the file is absent or the download is cancelled, and unlike GsfLog updates it skips
         * any version check.
         */
        suspend fun downloadAndInstallSplashtop(context: Context) {
            val splashtopApk = AndroidFtpTransfer.getFilesOnGsfFtpAsync(FTP_UPDATES_PATH)
                .firstOrNull { it.name == "SplashtopSOS.apk" } ?: return

            val downloaded =
                downloadUpdateFromFTP(
                    context,
                    splashtopApk,
                    context.getString(R.string.downloading_splashtop_sos)
                )
                    ?: return

            installLocalApk(context, File(downloaded))
        }
    }
}
