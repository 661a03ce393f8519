/*
 * Downloads a metadata SQLite database over SFTP into the import folder, then reads it into
 * in-memory lists of sectors, categories, basemaps and machines. downloadMetadata refreshes the
 * local copy, and when the server reports the file as not found it deletes the local copy so
 * getMetadata returns null. getMetadata loads sectors and categories first because basemap and
 * machine rows resolve their CategoryID and SectorID against those two lists.
 * getCorrespondingMachine then looks up this device's machine in the result.
 */
package ca.norvatro.gsflog

import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.Ftp.CloudSftpTransfer
import ipworkssftp.IPWorksSFTPException
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PortailMetadataManager
{
    companion object {
        const val FILE_NAME = "portail.metadata"

        /**
         * Recomputed on every access from StorageManager.importPath, so it follows any change to
         * that path.
         */
        val LOCAL_PATH: String
            get() = Paths.get(StorageManager.importPath, FILE_NAME).toAbsolutePath().toString()

        /**
         * Runs on the IO dispatcher and never rethrows; every failure is either logged or, for a
         * missing remote file, turned into a local delete.
         */
        suspend fun downloadMetadata(cloudSftpTransfer: CloudSftpTransfer) = withContext(Dispatchers.IO)
        {
            try
            {
                //Download the file using the transfer object
                cloudSftpTransfer.downloadFile("/", FILE_NAME, LOCAL_PATH)
            }
            catch(ex: IPWorksSFTPException)
            {
                //If the error is that the file doesn't exist we want to delete residual local file
                if(ex.message?.contains("FileNotFound") == true)
                {
                    // A failed delete is swallowed; if no local file exists, delete simply returns
                    // false.
                    try
                    {
                        File(LOCAL_PATH).delete()
                    }
                    catch(e: Exception)
                    {
                    }
                }
                else
                    ExceptionManager.logException(ex)
            }
            catch(ex: Exception)
            {
                //Log exception
                ExceptionManager.logException(ex)
            }
        }

        /**
         * Parsed from the Type column with valueOf, so the stored text must match a constant name
         * exactly, including case.
         */
        enum class BasemapType
        {
            Vector,
            Raster
        }

        data class Sector(val id: Int, val name: String)
        data class Category(val id: Int, val name: String)
        data class Machine(val name: String, val id: String, val category: Category?, val sector: Sector?)
        data class Basemap(val name: String, val type: BasemapType, val category: Category?, val sector: Sector?)
        data class Metadata(val sectors: List<Sector>, val categories: List<Category>, val machines: List<Machine>, val basemaps: List<Basemap>)

        /**
         * Returns null only when the local file is absent. Any read error is logged and the lists
         * filled so far are still returned, so if the Basemaps query fails, sectors and categories
         * are populated while basemaps and machines stay empty.
         */
        suspend fun getMetadata(): Metadata? = withContext(Dispatchers.IO)
        {
            val sectors = mutableListOf<Sector>()
            val categories = mutableListOf<Category>()
            val basemaps = mutableListOf<Basemap>()
            val machines = mutableListOf<Machine>()

            try
            {
                if(!File(LOCAL_PATH).exists()) return@withContext null

                //Open the DB
                SQLiteDatabase.openDatabase(LOCAL_PATH, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                    //Read the Sectors
                    db.query("Sectors", arrayOf("ID", "Name"), "", arrayOf<String>(),
                        "", "", "").use()
                    {cursor ->
                        val idIndex = cursor.getColumnIndexOrThrow("ID")
                        val nameIndex = cursor.getColumnIndexOrThrow("Name")

                        while(cursor.moveToNext())
                            sectors.add(Sector(cursor.getInt(idIndex), cursor.getString(nameIndex)))
                    }

                    //Read the Categories
                    db.query("Categories", arrayOf("ID", "Name"), "", arrayOf<String>(),
                        "", "", "").use()
                    {cursor ->
                        val idIndex = cursor.getColumnIndexOrThrow("ID")
                        val nameIndex = cursor.getColumnIndexOrThrow("Name")

                        while(cursor.moveToNext())
                            categories.add(Category(cursor.getInt(idIndex), cursor.getString(nameIndex)))
                    }

                    //Read the Basemaps
                    db.query("Basemaps", arrayOf("Name", "Type", "CategoryID", "SectorID"),
                        "", arrayOf<String>(), "", "", "").use()
                    {cursor ->
                        val nameIndex = cursor.getColumnIndexOrThrow("Name")
                        val typeIndex = cursor.getColumnIndexOrThrow("Type")
                        val categoryIndex = cursor.getColumnIndexOrThrow("CategoryID")
                        val sectorIndex = cursor.getColumnIndexOrThrow("SectorID")

                        while(cursor.moveToNext())
                        {
                            val name = cursor.getString(nameIndex)
                            // An unknown type string throws IllegalArgumentException, which the
                            // outer catch handles, so the remaining basemap rows and the whole
                            // Machines table are skipped.
                            val type = BasemapType.valueOf(cursor.getString(typeIndex))
                            val catID = cursor.getInt(categoryIndex)
                            val sectorID = cursor.getInt(sectorIndex)

                            // find returns the first entry with a matching id, or null when the ID
                            // matches no category read earlier, which makes the category null.
                            val category = categories.find { o -> o.id == catID }
                            val sector = sectors.find {o -> o.id == sectorID }

                            basemaps.add(Basemap(name, type, category, sector))
                        }
                    }

                    //Read the Machines
                    db.query("Machines", arrayOf("Name", "ID", "CategoryID", "SectorID"),
                        "", arrayOf<String>(), "", "", "").use()
                    {cursor ->
                        val nameIndex = cursor.getColumnIndexOrThrow("Name")
                        val idIndex = cursor.getColumnIndexOrThrow("ID")
                        val categoryIndex = cursor.getColumnIndexOrThrow("CategoryID")
                        val sectorIndex = cursor.getColumnIndexOrThrow("SectorID")

                        while(cursor.moveToNext())
                        {
                            val name = cursor.getString(nameIndex)
                            // The machine ID is read as text because getCorrespondingMachine
                            // compares it with DeviceID.deviceID.
                            val id = cursor.getString(idIndex)
                            val catID = cursor.getInt(categoryIndex)
                            val sectorID = cursor.getInt(sectorIndex)

                            val category = categories.find { o -> o.id == catID }
                            val sector = sectors.find {o -> o.id == sectorID }

                            machines.add(Machine(name, id, category, sector))
                        }
                    }
                }
            }
            catch(ex: Exception)
            {
                ExceptionManager.logException(ex)
            }

            /**
             * Reached both after a full read and after a logged exception, so callers cannot tell
             * a complete result from a partial one.
             */
            return@withContext Metadata(sectors, categories, machines, basemaps)
        }

        /**
         * Both the configured machine name and the device ID must match; with duplicates the first
         * match wins, and with none the result is null.
         */
        fun getCorrespondingMachine(metadata: Metadata): Machine?
        {
            return metadata.machines.find {o -> o.name == AppSettings.instance.machine && o.id == DeviceID.deviceID}
        }
    }
}
