/*
 * Manages device storage for an activity. The instance registers a document-tree picker result,
 * persists read and write access to the granted tree, then resumes a waiting continuation; it also
 * checks /proc/mounts for a mounted USB volume. The companion builds fixed folder paths under the
 * external storage root, creating the last folder on demand. It also picks collision-free names in
 * File or DocumentFile folders, asks the media scanner to index files and copies raw resources to
 * disk. The launcher is registered at construction, so an instance must be created before the
 * activity is started.
 */
package ca.norvatro.gsflibrary.Storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.nio.file.Paths
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class StorageManager(private val _callingActivity: ComponentActivity) {

    private var requestPermissionContinuation: Continuation<Unit>? = null;

    /**
     * Only a RESULT_OK result is handled; its intent must carry the picked tree URI, as both
     * non-null assertions throw otherwise.
     */
    private val requestStoragePermissionLauncher = _callingActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {

            val treeUri: Uri = result.data!!.data!!

            // Persist read/write access to the selected tree.
            val takeFlags: Int = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Taking the persistable permission keeps access to the tree across process restarts,
            // and the grant then appears in persistedUriPermissions.
            _callingActivity.contentResolver.takePersistableUriPermission(treeUri, takeFlags)

            // Resume the caller waiting for the permission.
            requestPermissionContinuation!!.resume(Unit)

        }
    }

    private fun hasPermissionForExternalStorage(): Boolean{

        val contentResolver = _callingActivity.contentResolver
        val uriPermissions = contentResolver.persistedUriPermissions

        for (uriPermission in uriPermissions)
        {
            val file = DocumentFile.fromTreeUri(_callingActivity, uriPermission.uri)

            if (file == null || !file.exists())
                continue // this file is inaccessible

            return true
        }

        return false
    }

    /**
     * Scans each mount line for a vold block device whose line mentions vfat or /mnt and none of
     * the excluded markers. For example, /dev/block/vold/public:8,1 mounted on /mnt/media_rw with
     * type vfat counts. Any exception while reading yields false.
     */
    fun isUSBStorageConnected(): Boolean {
        var reader: BufferedReader? = null
        var storageConnected = false

        try {
            reader = BufferedReader(FileReader("/proc/mounts"))
            for (line in reader.lines()) {
                if ((line.contains("vfat") || line.contains("/mnt"))
                    && line.contains("/dev/block/vold")
                ) {
                    // Secure, app-container, OBB, device-mapper and tmpfs mounts are not counted
                    // as removable storage.
                    val toBeExcluded = arrayOf("/mnt/secure", "/mnt/asec", "/mnt/obb", "/dev/mapper", "tmpfs")
                    var preConditionCheck = true
                    for (s in toBeExcluded) {
                        if (line.contains(s)) {
                            preConditionCheck = false
                            break
                        }
                    }

                    if (!preConditionCheck) {
                        continue
                    }
                    storageConnected = true
                    break
                }
            }
        } catch (e: Exception) {
            //failed.
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (e: Exception) {
                    // A failure to close the reader makes the result false even when a matching
                    // line was found.
                    storageConnected = false
                }

            }
        }

        return storageConnected
    }

    companion object{

        private const val IMPORT_FOLDER_NAME = "GsfImport"
        private const val EXPORT_FOLDER_NAME = "GsfExport"
        private const val IMAGE_FOLDER_NAME = "GsfImages"

        fun getStoragePath(): String{
            return Environment.getExternalStorageDirectory().path;
        }

        fun getExportPath(): String{
            // The absolute path is returned even if mkdir fails; mkdir creates only the final
            // folder, so the storage root must already exist.
            val exportDirectoryPath = Paths.get(getStoragePath(), EXPORT_FOLDER_NAME).toAbsolutePath().toString();
            val directory = File(exportDirectoryPath);

            if(!directory.exists())
                directory.mkdir();

            return exportDirectoryPath;
        }

        fun getImportPath(): String{
            val importDirectoryPath = Paths.get(getStoragePath(), IMPORT_FOLDER_NAME).toAbsolutePath().toString();
            val directory = File(importDirectoryPath);

            if(!directory.exists())
                directory.mkdir();

            return importDirectoryPath;
        }

        fun getImagePath(): String{
            val imagePath = Paths.get(getStoragePath(), IMAGE_FOLDER_NAME).toAbsolutePath().toString();
            val directory = File(imagePath);

            if(!directory.exists())
                directory.mkdir();

            return imagePath;
        }

        fun getUniqueOutputName(directory: DocumentFile, fileName: String, extension: String): String{
            return getUniqueOutputName(getExistingFileNames(directory), fileName, extension)
        }

        fun getUniqueOutputName(directory: File, fileName: String, extension: String): String{
            return getUniqueOutputName(getExistingFileNames(directory), fileName, extension)
        }

        /**
         * Tries the plain name first, then numbers from 2. For report and csv, with report.csv and
         * Report2.csv present, report.csv and report2.csv both collide case-insensitively, so
         * report3.csv is returned.
         */
        private fun getUniqueOutputName(
            existingFileNames: List<String>,
            fileName: String,
            extension: String
        ): String {

            var name = fileName
            name += "."
            name += extension

            var i = 2

            // Append an increasing number until the name no longer collides (case-insensitive).
            while (existingFileNames.any { it.equals(name, ignoreCase = true) }) {
                name = fileName
                name += i
                i++

                name += "."
                name += extension
            }

            return name
        }

        fun getExistingFileNames(directory: File): List<String>{
            // listFiles returns null when the path is not a readable directory, which is treated
            // as having no files.
            val files = directory.listFiles() ?: return emptyList()
            return files.map{ file -> file.getName() ?: "" }.toList()
        }

        fun getExistingFileNames(directory: DocumentFile): List<String>{
            // Entries without a name are kept as empty strings, so they never match a candidate,
            // which always contains a dot.
            return directory.listFiles().map{ file -> file.getName() ?: "" }.toList()
        }

        fun scanFileForMTP(context: Context, filePath: String) {
            // Both the file and its parent directory are passed to the media scanner, without a
            // MIME type or completion callback.
            MediaScannerConnection.scanFile(context, arrayOf(filePath), null, null)
            MediaScannerConnection.scanFile(context, arrayOf(File(filePath).parent), null, null)
        }

        @Throws(IOException::class)
        fun copyRawFile(context: Context, rawFileID: Int, outputPath: String) {
            val outFile = File(outputPath)

            // use closes both streams even when reading or writing throws; the IOException
            // propagates to the caller.
            context.getResources().openRawResource(rawFileID).use { `is` ->
                FileOutputStream(outFile).use { fos ->
                    val buf = ByteArray(1024)
                    // read returns -1 at end of stream, which ends the loop; an existing output
                    // file is overwritten.
                    var len: Int = `is`.read(buf)
                    while (len > 0) {
                        fos.write(buf, 0, len)
                        len = `is`.read(buf)
                    }
                }
            }
        }
    }
}
