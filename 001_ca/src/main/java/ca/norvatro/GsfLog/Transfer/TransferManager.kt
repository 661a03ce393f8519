package ca.norvatro.gsflog.Transfer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsfmap.SQLiteManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.WaypointManager
import java.io.File
import java.nio.file.Paths

class TransferManager {
    companion object {
        private const val DOWNLOAD_DATABASE_NAME = "download.sqlite"
        private const val DOWNLOAD_TABLE_NAME = "DOWNLOAD"
        private const val DOWNLOAD_FILE_NAME_COLUMN_NAME = "FILE_NAME"
        private const val DOWNLOAD_FILE_SIZE_COLUMN_NAME = "FILE_SIZE"
        /**
         * Days of tracklogs and waypoints gathered for upload.
         */
        private const val DAYS_TO_QUERY = 60

        private val downloadDatabasePath: String
            get() {
                return Paths.get(StorageManager.importPath, DOWNLOAD_DATABASE_NAME).toAbsolutePath().toString()
            }

        suspend fun getFilesToUploadToFTP(context: Context, filesOnFtp: Map<String, Long>, progressCallback: (suspend (progressPercentage: Int) -> Unit)? = null): List<String> {
            // Entries may be null here and are dropped before filtering.
            val files = mutableListOf<String?>()

            // Fetch recent tracklogs
            files += (
                ShakeService.getRecentTracklogFilePaths(DAYS_TO_QUERY)
            )

            // Fetch recent waypoints
            val waypointFilePath = WaypointManager.exportWaypointsSinceLastTransferToGeoGsf(
                context,
                DAYS_TO_QUERY,
                progressCallback
            )

            // Fetch current log file
            val logFilePath = Paths.get(StorageManager.storagePath, AppSettings.instance.machine + "_" + DeviceID.getDeviceID() + ".log").toAbsolutePath().toString()
            // The log is copied, overwriting any earlier copy, to a name built from machine and
            // device ID, so the upload carries that name.
            File(LogManager.logFilePath).copyTo(File(logFilePath),true)
            files += (
                logFilePath
            )
            files += waypointFilePath

            // Skip files already on the FTP server unless they are the current tracklog, a waypoint export or have grown
            return files.filterNotNull().mapNotNull{ filePath ->
                val file = File(filePath)
                // FTP names are matched ignoring case, so "ABC.LOG" on the server counts as a copy
                // of local "abc.log".
                val fileOnFTPEntry = filesOnFtp.entries.firstOrNull { it.key.equals(file.name, true) }
                if (fileOnFTPEntry != null) {
                    if (
                        ShakeService.currentOutputPathDb?.let { fileOnFTPEntry.key.equals(File(it).name, true) } != true
                    ) {

                        // Waypoint exports are always re-sent. Other files go only if they grew:
                        // 2048 bytes locally against 1024 on the server is sent, while 1024
                        // against 1024 is skipped.
                        if (fileOnFTPEntry.key.endsWith("_waypoint.geogsf", true) ||
                            file.length() > fileOnFTPEntry.value
                        ) {
                            filePath
                        } else {
                            null
                        }
                    } else {
                        filePath
                    }
                } else {
                    filePath
                }
            }.apply {
                forEach{ Log.i("GSFLOG_TEST", "transferring : $it") }
            }
        }

        // To check if the file has been downloaded, its length is compared with the one recorded at download time
        fun hasFileAlreadyBeenDownloaded(fileName: String, fileSize: Long) : Boolean {
            SQLiteManager.openOrCreateDatabase(downloadDatabasePath).use { sqLiteDatabase ->
                createDownloadTableIfNeeded(sqLiteDatabase)

                val projection = arrayOf(DOWNLOAD_FILE_SIZE_COLUMN_NAME)

                // File names are stored lower case so the lookup ignores case
                val selection = "$DOWNLOAD_FILE_NAME_COLUMN_NAME=?"
                val selectionArgs = arrayOf(fileName.lowercase())

                // How you want the results sorted in the resulting Cursor
                val sortOrder = ""

                sqLiteDatabase.query(
                    DOWNLOAD_TABLE_NAME,   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    "",           // don't group the rows
                    "",            // don't filter by row groups
                    sortOrder               // The sort order
                ).use { cursor ->
                    if(cursor.count > 0) {
                        // FILE_NAME is the primary key, so at most one row matches.
                        cursor.moveToNext()
                        val fileSizeFromDownloadDB = cursor.getLong(0)
                        // A size change counts as not downloaded: 1000 recorded against 1200 now
                        // returns false.
                        return fileSizeFromDownloadDB == fileSize // Downloaded only if the file sizes are identical
                    }
                }
            }

            // An unknown file name is reported as not downloaded.
            return false
        }

        fun setFileDownloaded(fileName: String, fileSize: Long) {

            SQLiteManager.openOrCreateDatabase(downloadDatabasePath).use { sqLiteDatabase ->

                createDownloadTableIfNeeded(sqLiteDatabase)

                val values = ContentValues().apply {
                    // Stored lower case to match the lowercased lookup in
                    // hasFileAlreadyBeenDownloaded.
                    put(DOWNLOAD_FILE_NAME_COLUMN_NAME, fileName.lowercase())
                    put(DOWNLOAD_FILE_SIZE_COLUMN_NAME, fileSize)
                }

                // Insert the row, replacing any existing one with the same file name
                sqLiteDatabase.insertWithOnConflict(DOWNLOAD_TABLE_NAME, "", values, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }

        /**
         * The FILE_NAME primary key is what lets CONFLICT_REPLACE keep one row per name.
         */
        private fun createDownloadTableIfNeeded(sqLiteDatabase: SQLiteDatabase) {

            // Table for downloaded file names and sizes
            sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS $DOWNLOAD_TABLE_NAME" +
                    "($DOWNLOAD_FILE_NAME_COLUMN_NAME" +
                    " TEXT" +
                    " PRIMARY KEY," +
                        " $DOWNLOAD_FILE_SIZE_COLUMN_NAME INTEGER)"
            )
        }

        fun clearDownloadedGeogsfFiles() {
            SQLiteManager.openOrCreateDatabase(downloadDatabasePath).use { sqLiteDatabase ->

                createDownloadTableIfNeeded(sqLiteDatabase)

                // SQLite column names ignore case, so file_name matches FILE_NAME. Cleared .geogsf
                // entries then report as not downloaded.
                val selection = "lower(file_name) LIKE '%.geogsf'"

                // The selection has no placeholders, so no arguments are bound.
                sqLiteDatabase.delete(DOWNLOAD_TABLE_NAME, selection, emptyArray())
            }
        }
    }
}
