/*
 * Finds a writable USB storage folder and provides fixed working folders plus copy helpers.
 * getExternalStorageDocumentFile first reads the mount table for a USB-like mount. If no persisted
 * tree grant exists, it shows an explanation dialog, waits for it to close, then opens the system
 * folder picker. It stays suspended until the picker result callback resumes the continuation held
 * in requestPermissionContinuation. The companion object builds folder paths under external
 * storage, creating each folder when first asked for it, and also picks unique file names, copies
 * streams and runs root shell commands. The launcher is registered while the object is being
 * built, and the activity result API requires that to happen before the activity reaches STARTED.
 */
package ca.norvatro.gsflog.Storage

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflog.R
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.nio.file.Paths
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class StorageManager(private val _callingActivity: ComponentActivity)
{
    /**
     * When the picker returns OK, this expects the result intent to carry the chosen tree URI. On
     * cancel nothing is persisted, but the waiting coroutine is still resumed.
     */
    private val requestStoragePermissionLauncher = _callingActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    {
        if(it.resultCode == Activity.RESULT_OK)
        {
            val treeUri: Uri = it.data!!.data!!

            // Persisting the grant keeps the tree in persistedUriPermissions across app restarts,
            // which is the list that both hasPermissionForExternalStorage and
            // getExternalStorageDocumentFile scan.
            _callingActivity.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Resumed only after any grant is persisted, so the caller can already see the new tree.
        requestPermissionContinuation!!.resume(Unit)
    }
    /**
     * Set just before the picker is launched and resumed by the launcher callback. It holds a
     * single continuation, so each manager can track only one outstanding request at a time.
     */
    private var requestPermissionContinuation: Continuation<Unit>? = null

    /**
     * Returns at once when a usable grant already exists. Otherwise it suspends twice: first until
     * the explanation dialog is dismissed, then until the picker result arrives.
     */
    private suspend fun requestExternalStorageAccessIfNeeded()
    {
        val havePermission = hasPermissionForExternalStorage()

        if (!havePermission)
        {
            showPermissionExplanationDialog()
        }

        // havePermission is captured before the dialog and is not checked again, so the picker
        // opens even if a grant appears while the dialog is showing.
        return suspendCoroutine()
        {
            if (!havePermission)
            {
                requestPermissionContinuation = it

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

                requestStoragePermissionLauncher.launch(intent)
            }
            else
            {
                it.resume(Unit)
            }
        }
    }

    /**
     * Resumes on dismiss rather than on the button. Dismiss fires after the OK click and also
     * after back or an outside tap, so every way of closing the dialog continues the flow.
     */
    private suspend fun showPermissionExplanationDialog()
    {
        return suspendCoroutine()
        { continuation ->
            AlertDialog.Builder(_callingActivity).setMessage(_callingActivity.getString(R.string.usb_select_location)).setTitle(_callingActivity.getString(R.string.usb_transfer)).setPositiveButton(_callingActivity.getString(R.string.ok))
            { _, _ -> }.setOnDismissListener()
            {
                continuation.resume(Unit)
            }.show()
        }
    }

    /**
     * A grant counts only if its tree URI still resolves to an existing DocumentFile. Stale
     * grants, such as one for an unplugged drive, are skipped.
     */
    private fun hasPermissionForExternalStorage(): Boolean
    {
        val persistedPermissions = _callingActivity.contentResolver.persistedUriPermissions

        for (uriPermission in persistedPermissions)
        {
            val pickedDir = DocumentFile.fromTreeUri(_callingActivity, uriPermission.uri)

            if (pickedDir != null && pickedDir.exists())
            {
                return true
            }
        }

        return false
    }

    /**
     * A mount counts as USB storage when its line mentions a vold block device and either vfat or
     * /mnt. Lines that contain any of the listed internal markers are ignored.
     */
    fun isUSBStorageConnected(): Boolean
    {
        var usbDevicePresent = false

        try
        {
            BufferedReader(FileReader("/proc/mounts")).use()
            { reader ->
                for(line in reader.lines())
                {
                    if ((line.contains("vfat") || line.contains("/mnt")) && line.contains("/dev/block/vold"))
                    {
                        // Exclude known internal directories
                        if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs"))
                        {
                            usbDevicePresent = true
                            // The first qualifying line is enough to answer true.
                            break
                        }
                    }
                }
            }
        }
        catch (e: Exception)
        {
            // An unreadable mount table counts as no USB storage
        }

        return usbDevicePresent
    }

    /**
     * Returns null without prompting when no USB-like mount is found. Otherwise it returns the
     * first persisted tree that still exists, in the order the content resolver lists them. It can
     * still return null if the user cancelled the picker.
     */
    suspend fun getExternalStorageDocumentFile(): DocumentFile?
    {
        if (!isUSBStorageConnected()) return null

        requestExternalStorageAccessIfNeeded()

        var destination: DocumentFile? = null

        val persistedPermissions = _callingActivity.contentResolver.persistedUriPermissions

        for (uriPermission in persistedPermissions)
        {
            val pickedDir = DocumentFile.fromTreeUri(_callingActivity, uriPermission.uri)

            if (pickedDir != null && pickedDir.exists())
            {
                destination = pickedDir

                break
            }
        }

        return destination
    }

    /**
     * Delegates to the companion version, using the activity as the context for the content
     * resolver and string lookups.
     */
    @Throws(ApplicationException::class, IOException::class)
    fun copyFile(inputPath: String, outputDirectory: DocumentFile, outputName: String)
    {
        copyFile(_callingActivity, inputPath, outputDirectory, outputName)
    }

    /**
     * All folder paths sit under the primary external storage root and are created lazily with a
     * single-level mkdir. A failed mkdir is ignored and the path is returned anyway.
     */
    companion object
    {
        private const val EXPORT_FOLDER_NAME = "GsfExport"
        private const val IMPORT_FOLDER_NAME = "GsfImport"
        private const val GSFMAPS_FOLDER_NAME = "GsfMaps"
        private const val GSFMAPS_ARCHIVE_FOLDER_NAME = "Archive"
        private const val DOCUMENTS_FOLDER_NAME = "GsfDocs"
        private const val CONFIG_FOLDER_NAME = "GsfConfig"
        private const val IMAGE_FOLDER_NAME = "GsfImages"

        // Property forms of the path functions below, for the callers that read them as properties
        @get:JvmName("storagePathValue") val storagePath get() = getStoragePath()
        // The JVM names keep each property getter from clashing with the same-named get…Path()
        // function, which would otherwise compile to the same JVM signature.
        @get:JvmName("exportPathValue") val exportPath get() = getExportPath()
        @get:JvmName("importPathValue") val importPath get() = getImportPath()
        @get:JvmName("mapsPathValue") val mapsPath get() = getMapsPath()
        @get:JvmName("mapsArchivePathValue") val mapsArchivePath get() = getMapsArchivePath()
        @get:JvmName("documentsPathValue") val documentsPath get() = getDocumentsPath()
        @get:JvmName("configPathValue") val configPath get() = getConfigPath()
        val imagePath: String get()
        {
            val output = Paths.get(getStoragePath(), IMAGE_FOLDER_NAME).toAbsolutePath().toString()
            val file = File(output)

            if (!file.exists())
            {
                file.mkdir()
            }

            return output
        }

        fun getStoragePath(): String
        {
            return Environment.getExternalStorageDirectory().path
        }

        fun getExportPath(): String
        {
            val output = Paths.get(getStoragePath(), EXPORT_FOLDER_NAME).toAbsolutePath().toString()
            val file = File(output)

            if (!file.exists())
            {
                file.mkdir()
            }

            return output
        }

        fun getImportPath(): String
        {
            val output = Paths.get(getStoragePath(), IMPORT_FOLDER_NAME).toAbsolutePath().toString()
            val file = File(output)

            if (!file.exists())
            {
                file.mkdir()
            }

            return output
        }

        fun getMapsPath(): String
        {
            val output = Paths.get(getStoragePath(), GSFMAPS_FOLDER_NAME).toAbsolutePath().toString()
            val file = File(output)

            if (!file.exists())
            {
                file.mkdir()
            }

            return output
        }

        fun getMapsArchivePath(): String
        {
            // mkdir creates only the last level, so Archive is created only once GsfMaps exists.
            // Calling getMapsPath first guarantees that.
            val output = Paths.get(getStoragePath(), GSFMAPS_FOLDER_NAME, GSFMAPS_ARCHIVE_FOLDER_NAME).toAbsolutePath().toString()
            val file = File(output)

            if (!file.exists())
            {
                file.mkdir()
            }

            return output
        }

        fun getDocumentsPath(): String
        {
            val output = Paths.get(getStoragePath(), DOCUMENTS_FOLDER_NAME).toAbsolutePath().toString()
            val file = File(output)

            if (!file.exists())
            {
                file.mkdir()
            }

            return output
        }

        fun getConfigPath(): String
        {
            val output = Paths.get(getStoragePath(), CONFIG_FOLDER_NAME).toAbsolutePath().toString()
            val file = File(output)

            if (!file.exists())
            {
                file.mkdir()
            }

            return output
        }

        // Lists the names in the document tree, then applies the shared name search.
        fun getUniqueOutputName(directory: DocumentFile, fileName: String, extension: String): String
        {
            val existingFileNames = getExistingFileNames(directory)

            return getUniqueOutputName(existingFileNames, fileName, extension)
        }

        // Same as the DocumentFile overload but for a plain directory.
        fun getUniqueOutputName(directory: File, fileName: String, extension: String): String
        {
            val existingFileNames = getExistingFileNames(directory)

            return getUniqueOutputName(existingFileNames, fileName, extension)
        }

        // Matching ignores case, and the first suffix tried is 2. For example, with existing names
        // "Log.txt" and "log2.txt", fileName "Log" and extension "txt": "Log.txt" matches, so the
        // candidate becomes "Log2.txt"; that matches "log2.txt", so it becomes "Log3.txt"; nothing
        // matches that, so "Log3.txt" is returned.
        private fun getUniqueOutputName(existingFileNames: List<String>, fileName: String, extension: String): String
        {
            var result: String

            var count = 2

            result = "$fileName.$extension"

            while (true)
            {
                // There are no files in that directory
                if (existingFileNames.isNullOrEmpty())
                {
                    break
                }

                // Check if that file already exists
                var match = false

                // After a match the scan restarts from the first name, because the new candidate
                // may equal an entry that was already passed.
                for (existingFileName in existingFileNames)
                {
                    if (existingFileName.compareTo(result, true) == 0)
                    {
                        result = "$fileName$count.$extension"

                        match = true

                        break
                    }
                }

                if(match)
                {
                    count++

                    continue
                }

                // No matches, this is our winner
                break
            }

            return result
        }

        // listFiles returns null when the path is not a readable directory, and that case yields
        // an empty list. Entries without a name become empty strings.
        fun getExistingFileNames(directory: File): List<String>
        {
            val files = directory.listFiles()

            return files?.map()
            {
                it.name ?: ""
            }?.toList() ?: emptyList()
        }

        // An entry whose provider gives no display name becomes an empty string.
        fun getExistingFileNames(directory: DocumentFile): List<String>
        {
            val files = directory.listFiles()

            return files.map()
            {
                it.name ?: ""
            }.toList()
        }

        // Asks the media scanner to index both the file and its parent folder, with no MIME type
        // and no completion callback.
        fun scanFileForMTP(context: Context, filePath: String)
        {
            MediaScannerConnection.scanFile(context, arrayOf(filePath), null, null)
            MediaScannerConnection.scanFile(context, arrayOf(File(filePath).parent), null, null)
        }

        @Throws(IOException::class)
        fun copyRawFile(context: Context, rawFileID: Int, outputPath: String)
        {
            // Copies a raw resource to a plain file path in 1 KB chunks, creating the file or
            // truncating an existing one.
            val inputStream = context.resources.openRawResource(rawFileID)

            inputStream.use()
            { input ->
                val outputStream = FileOutputStream(File(outputPath))

                outputStream.use()
                { output ->
                    val buffer = ByteArray(1024)

                    var length: Int

                    // also stores the read count in length so the loop condition can both test it
                    // and keep it for the write. Reading stops when read returns -1 at end of
                    // stream.
                    while (input.read(buffer).also()
                    {
                        length = it
                    } > 0)
                    {
                        output.write(buffer, 0, length)
                    }

                    output.close()
                    input.close()
                }
            }
        }

        @Throws(ApplicationException::class, IOException::class)
        fun copyFile(context: Context, inputPath: String, outputDirectory: DocumentFile, outputName: String)
        {
            // The first argument is passed as the MIME type. The provider settles the final
            // display name and may change it.
            val outputFile = outputDirectory.createFile("txt", outputName)

            if (outputFile != null)
            {
                // A missing or unreadable input file throws FileNotFoundException, which is an
                // IOException, to the caller.
                val inputStream = FileInputStream(inputPath)

                inputStream.use()
                { input ->
                    val outputStream = context.contentResolver.openOutputStream(outputFile.uri) ?: throw ApplicationException(context.getString(R.string.unable_create_file))

                    outputStream.use()
                    { output ->
                        val buffer = ByteArray(1024)

                        var length: Int

                        while (input.read(buffer).also()
                        {
                            length = it
                        } > 0)
                        {
                            output.write(buffer, 0, length)
                        }
                    }
                }
            }
            else
            {
                throw ApplicationException(context.getString(R.string.unable_create_file))
            }
        }

        // Needs a working su binary; without one, exec throws IOException. stdout is read to the
        // end before the process is destroyed in finally, so the command has finished writing.
        // Only the first " mounted " volume in the output is used.
        fun getSDCardPathUsingRoot(): String?
        {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "sm list-volumes public"))
            val stdOutput = try {
                process.inputStream.bufferedReader().use()
                {
                    it.readText()
                }
            } finally {
                process.destroy()
            }

            // The rest of the line after the first " mounted " is taken, trimmed. Output ending "mounted
            // 1234-5678" gives "/storage/1234-5678/".
            return if (stdOutput.contains(" mounted "))
            {
                "/storage/" + stdOutput.substringAfter(" mounted ").substringBefore("\n").trim() + "/"
            }
            else
            {
                // Returned when no public volume is reported as mounted.
                null
            }
        }

        // Blocks until rm finishes, and the exit code is not checked. Each quote in the path
        // becomes '\'' (close, escaped quote, reopen), so a'b is passed to the shell as 'a'\''b'.
        fun deleteFolderUsingRoot(path: String)
        {
            // Single-quote the path so the shell takes it literally
            Runtime.getRuntime().exec(arrayOf("su", "-c", "rm -r '" + path.replace("'", "'\\''") + "'")).waitFor()
        }
    }
}
