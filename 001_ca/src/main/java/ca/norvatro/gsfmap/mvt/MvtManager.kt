/*
 * Lists map files in the map storage folder by extension, and reads a map file's bounds from its
 * SQLite metadata. Layer visibility get and set calls are passed through to MvtDataSource. All
 * members live in the companion object, so they are called on the class itself and their state is
 * held once per process.
 */
package ca.norvatro.gsfmap.mvt

import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmap.Extent
import ca.norvatro.gsfmap.GsfMap
import java.io.File
import java.io.FilenameFilter

class MvtManager
{
    companion object
    {
        private var _mapStoragePath: String? = null
        const val BASEMAP_EXTENSION = ".basemap";
        const val TILES_EXTENSION = ".tiles";
        const val GEOPDF_EXTENSION = ".geopdf";

        fun initialize(mapStoragePath: String)
        {
            _mapStoragePath = mapStoragePath
        }

        // Computed on every access. It creates the folder if it is missing, but mkdir makes only
        // the last directory level, so a missing parent leaves the folder absent and the listing
        // below comes back empty.
        private val basemapsFolder: File
        get() {
            val mapsFolder = File(GsfMap.mapStoragePath);
            if(!mapsFolder.exists())
            {
                mapsFolder.mkdir();
            }
            return mapsFolder;
        }
        fun getBasemapsInFolder(): List<String> {
            return getFilesInMapsFolder(BASEMAP_EXTENSION);
        }

        fun getTilesInFolder(): List<String> {
            return getFilesInMapsFolder(TILES_EXTENSION);
        }

        fun getGeoPDFInFolder(): List<String> {
            return getFilesInMapsFolder(GEOPDF_EXTENSION);
        }

        // Matches the extension case-insensitively, so ".TILES" also counts. Returns bare file
        // names, not paths, with the most recently modified first. listFiles gives null when the
        // folder is missing or unreadable, and that yields an empty list.
        private fun getFilesInMapsFolder(extension: String): List<String> {
            val files = basemapsFolder.listFiles(FilenameFilter { dir, name -> name.endsWith(extension, true) })
            val basemapFilenames = ArrayList<String>();
            if(files == null)
            {
                return basemapFilenames;
            }
            files.sortedByDescending { file -> file.lastModified() }.forEach { file ->
                basemapFilenames.add(file.name)
            }
            return basemapFilenames;
        }

        // Opens the file read-only and reads the comma-separated "bounds" value from the Metadata
        // table, using only the first matching row. The four parts go to Extent in the order
        // first, third, second, fourth, so "a,b,c,d" gives Extent(a, c, b, d). Returns null when
        // the file can't be opened, has no such row, or the value has fewer than four parts or a
        // non-numeric part.
        fun getExtent(filePath: String): Extent? {
            val database: SQLiteDatabase = try
            {
                SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY)
            }catch(ex: Exception)
            {
                return null;
            }
            try
            {
                // use closes the database and the cursor even on the early return inside the loop.
                database.use { db ->
                    db.query("Metadata", arrayOf("value"), "name=?", arrayOf("bounds"), "", "", "").use { cursor ->
                        while (cursor.moveToNext()) {
                            val boundsValue = cursor.getString(cursor.getColumnIndexOrThrow("value"))
                            val bounds = boundsValue.split(",")
                            return Extent(bounds[0].toDouble(), bounds[2].toDouble(), bounds[1].toDouble(), bounds[3].toDouble())
                        }
                    }
                }
            }catch(ex: Exception)
            {
                return null;
            }
            return null;

        }

        fun getLayersVisibility(basemapPath: String): Map<String, Boolean>
        {
            return MvtDataSource.getLayersVisibility(basemapPath);
        }

        fun setLayersVisibility(basemapPath: String, layersVisibility: Map<String, Boolean>)
        {
            MvtDataSource.setLayersVisibility(basemapPath, layersVisibility);
        }

        /**
         * Whether the layers visibility settings are applied.
         */
        var useLayersVisibility = true;
    }
}
