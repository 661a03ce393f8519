/*
 * Packs a list of files into one zip archive in a backup location, lists the files already there
 * and deletes the zip backups. Each entry point checks RootManager.isDeviceSuperUser and then
 * works in one of two ways. As superuser it runs shell commands through su against the SD card
 * path from StorageManager. Otherwise it uses a document tree URI whose persisted permission
 * matches AppSettings.instance.backupUri. An activity can also let the user pick that folder:
 * browseForBackupUriPermission parks its coroutine in a field and opens the tree picker, and the
 * result callback registered at construction takes the permission and resumes or cancels that
 * coroutine.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Paths
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class BackupManager(private val _activity : AppCompatActivity) {

    /**
     * Backup to storage methods
     */
    companion object {
        @Throws(ApplicationException::class, IOException::class)
        fun zipFileToBackupStorage(context : Context, filesToZip: List<File>, zipFileName : String) {
            if (RootManager.isDeviceSuperUser())
                zipFileToBackupStorageWithRoot(context, filesToZip, zipFileName)
            else
                zipFileToBackupStorageNoRoot(context, filesToZip, zipFileName)
        }

        private fun zipFileToBackupStorageWithRoot(context: Context, filesToZip : List<File>, zipFileName: String) {
            try {
                // With no SD card path the call returns without writing anything and without an
                // error.
                val sdCardPath = StorageManager.getSDCardPathUsingRoot()
                    ?: return

                // The name is appended directly, so the archive lands inside the directory only
                // when the returned path ends with a separator, as in "/mnt/media_rw/X/" +
                // "log.zip".
                val pathToZipFile = sdCardPath + zipFileName
                Log.i("GSFLOG_TEST", "zipFileToBackupStorageWithRoot $pathToZipFile")
                // The prefix is the name before ".zip", so "backup.zip" gives "backup";
                // File.createTempFile needs at least three prefix characters, and a shorter one
                // throws IllegalArgumentException, which the catch below rethrows as an
                // IOException.
                val tempZipFile = File.createTempFile(zipFileName.substringBefore(".zip"), ".zip", context.cacheDir).apply { deleteOnExit() }

                // The archive is built in the cache directory, which the app process can write to,
                // and only the final copy runs as root.
                FileOutputStream(tempZipFile).use { it ->
                    ZipOutputStream(it).use { zos ->
                        val bufferSize = 4096
                        val data = ByteArray(bufferSize)
                        for (fileToZip in filesToZip) {
                            FileInputStream(fileToZip.absolutePath).use { fi ->
                                BufferedInputStream(fi, bufferSize).use { bi ->
                                    zos.putNextEntry(ZipEntry(fileToZip.name))
                                    var count: Int
                                    // read returns up to 4096 bytes and -1 at end of stream, so a
                                    // 10000-byte file is written as 4096, 4096 and 1808 bytes;
                                    // each entry is closed by the next putNextEntry or by closing
                                    // the stream.
                                    while (bi.read(data, 0, bufferSize).also { count = it } != -1) {
                                        zos.write(data, 0, count)
                                    }
                                }
                            }
                        }
                    }
                }

                // Single-quote the paths so the shell takes them literally
                val command = "cat '" + tempZipFile.absolutePath.replace("'", "'\\''") + "' > '" + pathToZipFile.replace("'", "'\\''") + "'"
                // Passing an array hands the whole command to su as the single -c argument.
                val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
                // waitFor blocks the calling thread until the copy finishes.
                val exitCode = process.waitFor()
                // The temp file is removed whether or not the copy succeeded; an exception before
                // this point leaves it to deleteOnExit.
                tempZipFile.delete()
                if (exitCode != 0)
                    throw IOException("Copy to SD card exited with status $exitCode")
            }
            catch (e: Exception) {
                // Every failure here is logged and passed on as an IOException, including a missing
                // source file or a failed su.
                ExceptionManager.logException("No SD Card for backup.", e)
                throw e as? IOException ?: IOException(e)
            }
        }

        /**
         * Writes through the storage access framework, so only the persisted tree URI grants
         * access to the folder.
         */
        @Throws(ApplicationException::class, IOException::class)
        private fun zipFileToBackupStorageNoRoot(context: Context, filesToZip : List<File>, zipFileName: String) {
            // Ensure that the backup directory exists.  If not, fail when a backup folder was configured, otherwise exit without doing anything
            val backupDirectory = getOutputDirectory(context)
            // A null directory covers both a folder that was never chosen and one whose permission
            // or folder is gone.
            if (backupDirectory == null) {
                // A configured folder that can no longer be reached is an error, while no
                // configured folder means backups are simply off.
                if (AppSettings.instance.backupUri != null) {
                    val errorMessage = context.getString(R.string.unable_find_backup_folder)
                    throw ApplicationException(errorMessage)
                }
                return
            }

            val createdFile = backupDirectory.createFile("zip", zipFileName)
            // createFile returns null when the provider cannot create the document.
            if (createdFile == null) {
                val errorMessage = context.getString(R.string.unable_create_file)
                throw ApplicationException(errorMessage)
            }

            // Create the zip file and add the files
            val zipFileStream = context.contentResolver.openOutputStream(createdFile.uri)
            zipFileStream.use { outputStream ->
                ZipOutputStream(outputStream).use {
                    val bufferSize = 4096
                    val data = ByteArray(bufferSize)
                    for (fileToZip in filesToZip) {
                        FileInputStream(fileToZip.absolutePath).use { fi ->
                            BufferedInputStream(fi, bufferSize).use { bi ->
                                it.putNextEntry(ZipEntry(fileToZip.name))
                                var count : Int
                                while (bi.read(data, 0, bufferSize).also { count = it } != -1)
                                    it.write(data, 0, count)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only a persisted permission whose URI string equals the saved setting counts, and it
         * must still resolve to an existing tree; with no saved setting nothing matches and null
         * is returned.
         */
        private fun getBackupUri(context : Context): Uri? {
            for (persistedPermission in context.contentResolver.persistedUriPermissions) {
                if (persistedPermission.uri.toString() == AppSettings.instance.backupUri) {
                    val backupDirectory = DocumentFile.fromTreeUri(context, persistedPermission.uri)
                    if (backupDirectory != null && backupDirectory.exists()) {
                        return persistedPermission.uri
                    }
                }
            }
            return null
        }

        fun getExistingFiles(context : Context) : List<String>  {
            // The result comes from the root SD card path or from the permitted tree, depending on
            // superuser status at the time of the call.
            return if (RootManager.isDeviceSuperUser())
                getExistingFilesWithRoot()
            else
                getExistingFilesNoRoot(context)

        }

        fun getExistingFilesWithRoot() : List<String> {
            val sdCardPath = StorageManager.getSDCardPathUsingRoot()
                ?: return emptyList()

            return StorageManager.getExistingFileNames(File(sdCardPath))
        }

        fun getExistingFilesNoRoot(context : Context) : List<String> {
            val backupDirectory = getOutputDirectory(context)
                ?: return emptyList()

            return StorageManager.getExistingFileNames(backupDirectory)
        }

        /**
         * The URI is resolved and checked for existence again, so a folder removed after
         * getBackupUri still yields null here.
         */
        private fun getOutputDirectory(context : Context): DocumentFile? {
            val backupUri = getBackupUri(context)
                ?: return null

            val backupDirectory = DocumentFile.fromTreeUri(context, backupUri)
            if (backupDirectory == null || !backupDirectory.exists())
                return null

            return backupDirectory
        }

        /**
         * Only names ending in zip in any case are removed, so "LOG.ZIP" is deleted and "log.txt"
         * is kept.
         */
        fun deleteAllBackupFiles(context: Context) {
            if (RootManager.isDeviceSuperUser()) {
                val sdCardPath = StorageManager.getSDCardPathUsingRoot()
                for (existingFile in getExistingFilesWithRoot())
                    if (File(existingFile).extension.equals("zip", ignoreCase = true)) {
                        // Paths.get joins the directory and the file name with a separator whether
                        // or not the directory path ends with one.
                        val filePath = Paths.get(sdCardPath, existingFile).toAbsolutePath().toString()
                        deleteFileWithRoot(filePath)
                    }
            } else {
                val allPossibleBackupFiles = getOutputDirectory(context)?.listFiles() ?: arrayOf()
                // Locale.ROOT keeps case folding independent of the device language.
                for (backupFile in allPossibleBackupFiles.filter { it: DocumentFile -> it.name!!.lowercase(Locale.ROOT).endsWith(".zip") })
                    backupFile.delete()
            }
        }

        /**
         * Runs rm as superuser and returns once it finishes; the exit status is not read.
         */
        private fun deleteFileWithRoot(filePath : String) {
            // Single-quote the path so the shell takes it literally
            val deleteCommand = "rm '" + filePath.replace("'", "'\\''") + "'"
            val deleteProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", deleteCommand))
            deleteProcess.waitFor()
        }
    }

    /**
     * Ask the user for the folder that data should be backed up to
     */
    private var _requestPermissionContinuation: CancellableContinuation<in Uri>? = null
    /**
     * Registration happens when this object is built, and the Activity Result API needs that to be
     * done before the activity is started.
     */
    private val requestStoragePermissionLauncher = _activity.registerForActivityResult(
        // Method invoked when launcher receives hierarchical backup directory URI from the dialog
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // See if the user accepted the location.  If so
        if (result.resultCode == AppCompatActivity.RESULT_OK) {
            // Get the url for the selected location
            val backupLocationUri = result.data!!.data!!

            // Save the persisted permission for the URI
            _activity.contentResolver.takePersistableUriPermission(
                backupLocationUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // Read and write permission is persisted first, so it survives restarts even if no
            // browse call is waiting to be resumed.
            _requestPermissionContinuation?.resume(backupLocationUri)
        }
        else {
            // Cancelling makes the suspended browse call throw CancellationException in its
            // caller.
            _requestPermissionContinuation?.cancel()
        }
    }

    // Suspends until the user has picked a backup folder or cancelled
    suspend fun browseForBackupUriPermission() = suspendCancellableCoroutine<Uri> { continuation ->
        _requestPermissionContinuation = continuation

        // Create the intent that fires up the "tree view"
        val chooseDirectoryIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // The prefix flag extends the grant to every URI under the chosen tree.
            addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }

        // Launch the UI for the user to pick the folder
        requestStoragePermissionLauncher.launch(chooseDirectoryIntent)
    }
}
