/*
 * Locates a machines database file in the import directory, reads machine entries from it, and
 * notifies registered listeners when it changes. getMachineEntries runs on the IO dispatcher and
 * returns an empty list when the file is missing. If reading fails, it returns the rows read
 * before the failure, sorted by lower-cased name. deleteMachinesBasemap removes the file and then
 * notifies every listener.
 */
package ca.norvatro.gsflog

import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import java.io.File
import java.nio.file.Paths
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MachinesBasemapManager {
    companion object {
        const val FILE_NAME = "machines.basemap"

        /**
         * remove compares by equality, so unregistering needs the same lambda instance that was
         * registered; a listener added twice runs twice.
         */
        private val _onMachinesBasemapUpdateListeners: MutableList<() -> Any> = mutableListOf()

        fun getFilePath(): String {
            return Paths.get(StorageManager.getImportPath(), FILE_NAME).toAbsolutePath().toString()
        }

        fun registerMachinesBasemapUpdateListener(listener: () -> Any) {
            _onMachinesBasemapUpdateListeners.add(listener)
        }

        fun unregisterMachinesBasemapUpdateListener(listener: () -> Any) {
            _onMachinesBasemapUpdateListeners.remove(listener)
        }

        /**
         * Runs listeners in registration order on the caller's thread and ignores their return
         * values.
         */
        fun triggerMachinesBasemapUpdate() {
            _onMachinesBasemapUpdateListeners.forEach { it() }
        }

        suspend fun getMachineEntries(): List<OtherMachinesTracklogManager.Companion.MachineEntry> {
            return withContext(Dispatchers.IO) {
                val machineEntries = mutableListOf<OtherMachinesTracklogManager.Companion.MachineEntry>()

                try {
                    // A missing file returns an empty list before the open is tried.
                    if (!File(MachinesBasemapManager.getFilePath()).exists()) return@withContext machineEntries

                    val db = SQLiteDatabase.openDatabase(
                        MachinesBasemapManager.getFilePath(),
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                    )

                    db.use { db ->
                        val cursor = db.query(
                            "Machines", // The table to query
                            arrayOf("Name","ID","Color") ,
                            "",
                            arrayOf(),
                            "",
                            "",
                            "")

                        cursor.use { cursor ->
                            while (cursor.moveToNext()) {
                                val name = cursor.getString(cursor.getColumnIndexOrThrow("Name"))
                                val id = cursor.getString(cursor.getColumnIndexOrThrow("ID"))
                                val color = cursor.getString(cursor.getColumnIndexOrThrow("Color"))

                                // A null Name, ID or Color makes !! throw; the catch below logs
                                // it, and the entries read so far are still returned.
                                val machineEntry = OtherMachinesTracklogManager.Companion.MachineEntry(name!!, id!!, color!!)
                                machineEntries.add(machineEntry)
                            }
                        }
                    }
                }
                catch (e: Exception) {
                    ExceptionManager.logException(e)
                }

                // Lower-casing puts "alpha" before "Beta"; sortedBy is stable, so equal names keep
                // their row order.
                machineEntries.sortedBy { it.name.lowercase() }.toList()
            }
        }

        fun deleteMachinesBasemap() {
            try {
                File(MachinesBasemapManager.getFilePath()).delete()
            }
            catch (exception: Exception) {

            }
            // Listeners are notified even when the delete failed or there was no file.
            MachinesBasemapManager.triggerMachinesBasemapUpdate()
        }
    }
}
