package ca.norvatro.gsfmap.geogsf

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import java.io.File

/**
 * GeoGsf files are SQLite databases. An imported file's tracklog table becomes other machines'
 * tracks, and a copy of the file is kept in the GeoGsf folder of the map storage, where
 * GeoGsfRenderer draws it from. Waypoints are exported to a new file, one table of given fields.
 */
class GeoGsfManager {
    companion object {
        /** Compared with File.extension, so without the dot. */
        val FILE_EXTENSIONS = arrayOf("geogsf")

        private var _importedFolder: File? = null

        /** Folder holding the imported geogsf files. */
        val importedFolder: File get() = _importedFolder!!

        fun initialize(mapStoragePath: String) {
            _importedFolder = File(mapStoragePath, "GeoGsf")
        }

        fun isGeoGsfCompatible(path: String): Boolean = try {
            OtherMachinesTracklogManager.isGeogsfCompatible(path)
        } catch (e: Exception) {
            false
        }

        fun import(path: String, callback: OtherMachinesTracklogManager.Companion.ProgressCallback?) {
            importedFolder.mkdirs()
            File(path).copyTo(File(importedFolder, File(path).name), true)
            OtherMachinesTracklogManager.importGeogsf(path, callback)
        }

        fun getImportedGeogsfPaths(): List<String> =
            importedFolder.listFiles { _, name -> name.endsWith(".geogsf", true) }?.map { it.absolutePath } ?: listOf()

        fun deleteImportedGeogsf() {
            importedFolder.listFiles()?.forEach { it.delete() }
        }

        /**
         * Writes the features to a new table of filePath: the object ID field, the definition's
         * fields (values from each feature's attributes) and gsf_prj_wkid, the source projection.
         */
        suspend fun exportFeatures(
            context: Context,
            features: List<GeopackageFeature>,
            tableDefinition: GeoGsfFeatureTableDefinition,
            filePath: String,
            progressCallback: (suspend (Int) -> Unit)?,
        ) {
            File(filePath).parentFile?.mkdirs()
            File(filePath).delete()
            SQLiteDatabase.openOrCreateDatabase(filePath, null).use { db ->
                val columns = listOf("\"${tableDefinition.objectIDField}\" INTEGER PRIMARY KEY AUTOINCREMENT") +
                    tableDefinition.fields.map { "\"${it.name}\" ${it.sqlType}" } + "gsf_prj_wkid INTEGER"
                db.execSQL("CREATE TABLE \"${tableDefinition.name}\" (${columns.joinToString(", ")})")
                db.beginTransaction()
                try {
                    features.forEachIndexed { index, feature ->
                        val values = ContentValues()
                        for (field in tableDefinition.fields) {
                            when (val value = feature.attributes[field.name]) {
                                null -> values.putNull(field.name)
                                is Number -> values.put(field.name, value.toDouble())
                                else -> values.put(field.name, value.toString())
                            }
                        }
                        values.put("gsf_prj_wkid", tableDefinition.wkid.toLong())
                        db.insertOrThrow("\"${tableDefinition.name}\"", null, values)
                        progressCallback?.invoke((index + 1) * 100 / features.size)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        data class GeoGsfFeatureTableDefinition(
            val name: String,
            val wkid: Number,
            val objectIDField: String,
            val fields: List<GeoGsfFieldDefinition>,
        )

        data class GeoGsfFieldDefinition(val name: String, val sqlType: String)
    }
}
