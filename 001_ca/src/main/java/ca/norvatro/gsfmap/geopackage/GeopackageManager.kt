/*
 * Opens or creates the app's GeoPackage file, registers the Web Mercator SRS, and creates any
 * missing feature table, the OTHER_TRACKPOINT table and the styles table. It then wraps each of
 * the eight feature tables in a GeopackageFeatureTable, which is exposed through a lateinit
 * property. initialize must run before any table property is read; isInitialized becomes true only
 * after every table is assigned. The Color enum links the colour codes stored in the COULEUR and
 * COLOR columns with the colours used in the style rows.
 */
package ca.norvatro.gsfmap.geopackage

import android.content.ContentValues
import android.content.Context
import ca.norvatro.gsfmap.symbology.Symbology
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackage
import mil.nga.geopackage.GeoPackageFactory
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.features.columns.GeometryColumns
import mil.nga.geopackage.features.user.FeatureColumn
import mil.nga.geopackage.features.user.FeatureTableMetadata
import mil.nga.proj.ProjectionConstants
import mil.nga.sf.GeometryType
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import kotlin.math.log2

/**
 * The app's own GeoPackage (<map storage>/data.gpkg): waypoints, lines, polygons and tracklogs, of
 * this machine and of the others, stored in Web Mercator, with their GSF_LAYER_STYLES.
 */
class GeopackageManager {
    /**
     * The colours a feature or a tracklog can take: code is what the tables store, hex is what is
     * shown.
     */
    enum class Color(val code: String, val hex: String) {
        /**
         * The declaration order of these entries is the order of the uniqueValueInfos that
         * createLayerStyles writes, and each code equals the entry's name.
         */
        ROSE("ROSE", "#FF69B4"),
        RED("RED", "#FF0000"),
        ORANGE("ORANGE", "#FF8C00"),
        YELLOW("YELLOW", "#FFFF00"),
        GREEN("GREEN", "#00C000"),
        CYAN("CYAN", "#00FFFF"),
        BLUE("BLUE", "#0000FF"),
        PURPLE("PURPLE", "#800080"),
        BROWN("BROWN", "#8B4513"),
        BLACK("BLACK", "#000000"),
        WHITE("WHITE", "#FFFFFF");

        companion object {
            /**
             * The match is case-sensitive: "red" or an unknown code gives null, and
             * GeopackageFeature.color then reads as null.
             */
            fun fromCode(code: String): Color? = entries.firstOrNull { it.code == code }

            /**
             * The match ignores case, so "#ff0000" gives RED.
             */
            fun fromHex(hex: String): Color? = entries.firstOrNull { it.hex.equals(hex, true) }
        }
    }

    companion object {
        const val FILE_NAME = "data.gpkg"
        const val GEOMETRY_COLUMN_NAME = "GEOM"
        const val ID_COLUMN_NAME = "OBJECTID"
        const val OTHER_TRACKPOINT_TABLE_NAME = "OTHER_TRACKPOINT"
        private const val STYLES_TABLE_NAME = "GSF_LAYER_STYLES"

        /** Map scale at zoom level 0 (256-pixel tiles at 96 dpi). */
        private const val SCALE_AT_ZOOM_0 = 591657527.591555

        /**
         * This is assigned at the very end of initialize, so a call that throws partway leaves
         * isInitialized false and lets a later call retry.
         */
        private var _geopackage: GeoPackage? = null

        val isInitialized get() = _geopackage != null

        /**
         * Reading any of these before initialize has finished throws
         * UninitializedPropertyAccessException.
         */
        lateinit var waypointFeatureTable: GeopackageFeatureTable
        lateinit var otherWaypointFeatureTable: GeopackageFeatureTable
        lateinit var polylineFeatureTable: GeopackageFeatureTable
        lateinit var otherPolylineFeatureTable: GeopackageFeatureTable
        lateinit var polygonFeatureTable: GeopackageFeatureTable
        lateinit var otherPolygonFeatureTable: GeopackageFeatureTable
        lateinit var tracklogFeatureTable: GeopackageFeatureTable
        lateinit var otherTracklineFeatureTable: GeopackageFeatureTable

        /**
         * Columns of the six waypoint, polyline and polygon tables; their COULEUR column makes
         * GeopackageFeatureTable choose COULEUR as its colour field.
         */
        private val featureColumns = listOf(
            "Label" to GeoPackageDataType.TEXT,
            "Operator" to GeoPackageDataType.TEXT,
            "TimeStamp" to GeoPackageDataType.TEXT,
            "COULEUR" to GeoPackageDataType.TEXT,
            "Map" to GeoPackageDataType.TEXT
        )
        /**
         * Columns of OTHER_TRACKLINE; the DATETIME columns come back as dates through toFeature.
         */
        private val otherTracklineColumns = listOf(
            "START_TIMESTAMP" to GeoPackageDataType.DATETIME,
            "END_TIMESTAMP" to GeoPackageDataType.DATETIME,
            "COLOR" to GeoPackageDataType.TEXT,
            "MACHINE" to GeoPackageDataType.TEXT
        )
        /**
         * TRACKLOG has the OTHER_TRACKLINE columns plus OPERATOR, which is appended last.
         */
        private val tracklogColumns = otherTracklineColumns + ("OPERATOR" to GeoPackageDataType.TEXT)

        /**
         * Opens <mapStoragePath>/data.gpkg, creating the file and any missing table.
         */
        @Throws(FileNotFoundException::class)
        fun initialize(mapStoragePath: String, context: Context) {
            // A second call does nothing, even with another path.
            if (_geopackage != null) return

            val folder = File(mapStoragePath)
            // A path that is not a folder and cannot be created ends the call with
            // FileNotFoundException.
            if (!folder.isDirectory && !folder.mkdirs())
                throw FileNotFoundException(mapStoragePath)
            val file = File(folder, FILE_NAME)
            val manager = GeoPackageFactory.getManager(context)
            if (!file.exists()) manager.createFile(file)
            // The file is opened as external and writable; a null result is also reported as
            // FileNotFoundException.
            val geopackage = manager.openExternal(file, true)
                ?: throw FileNotFoundException(file.absolutePath)

            // The Web Mercator SRS must exist before createFeatureTable points the geometry
            // columns at its id.
            geopackage.spatialReferenceSystemDao.getOrCreateCode("EPSG", ProjectionConstants.EPSG_WEB_MERCATOR.toLong())
            // The UNIQUE constraint allows only one row for each machine, track start and vertex,
            // so inserting the same vertex twice conflicts.
            geopackage.execSQL(
                "CREATE TABLE IF NOT EXISTS $OTHER_TRACKPOINT_TABLE_NAME (MACHINE TEXT NOT NULL, " +
                        "START_TIMESTAMP INTEGER NOT NULL, VERTEX_INDEX INTEGER NOT NULL, LATITUDE REAL, " +
                        "LONGITUDE REAL, COLOR TEXT, UNIQUE (MACHINE, START_TIMESTAMP, VERTEX_INDEX))"
            )

            // These three lists are parallel by index, and the same index order fills tables[0] to
            // tables[7] below.
            val tableNames = listOf(
                "WAYPOINT", "OTHER_WAYPOINT", "POLYLINE", "OTHER_POLYLINE", "POLYGON", "OTHER_POLYGON",
                "TRACKLOG", "OTHER_TRACKLINE"
            )
            val types = listOf(
                GeometryType.POINT, GeometryType.POINT, GeometryType.LINESTRING, GeometryType.LINESTRING,
                GeometryType.POLYGON, GeometryType.POLYGON, GeometryType.LINESTRING, GeometryType.LINESTRING
            )
            val columns = listOf(
                featureColumns, featureColumns, featureColumns, featureColumns, featureColumns, featureColumns,
                tracklogColumns, otherTracklineColumns
            )
            // Only missing tables are created; the columns of an existing table are not checked or
            // changed.
            for (i in tableNames.indices) {
                if (!geopackage.isFeatureTable(tableNames[i]))
                    createFeatureTable(geopackage, tableNames[i], types[i], columns[i])
            }

            // Style rows are written only when the styles table itself is missing, and then one
            // row is written for every table in the list.
            if (!geopackage.connection.tableExists(STYLES_TABLE_NAME))
                createLayerStyles(geopackage, tableNames, types, columns)

            val styles = Symbology.loadGsfLayerStyles(geopackage, context)
            // The !! throws if the loaded styles have no entry for one of the eight table names.
            val tables = tableNames.map { name ->
                GeopackageFeatureTable(geopackage, name, styles[name.uppercase(Locale.ROOT)]!!)
            }
            waypointFeatureTable = tables[0]
            otherWaypointFeatureTable = tables[1]
            polylineFeatureTable = tables[2]
            otherPolylineFeatureTable = tables[3]
            polygonFeatureTable = tables[4]
            otherPolygonFeatureTable = tables[5]
            tracklogFeatureTable = tables[6]
            otherTracklineFeatureTable = tables[7]

            _geopackage = geopackage
        }

        /**
         * The style rows that Symbology reads: each table's features in their colour code (COULEUR,
         * or COLOR in the tracklog tables; grey for any other value), and the features labelled
         * with their Label.
         */
        private fun createLayerStyles(
            geopackage: GeoPackage, tableNames: List<String>, types: List<GeometryType>,
            columns: List<List<Pair<String, GeoPackageDataType>>>
        ) {
            // LAYER_NAME is the primary key, so each table has at most one style row.
            geopackage.execSQL(
                "CREATE TABLE $STYLES_TABLE_NAME (LAYER_NAME TEXT PRIMARY KEY, RENDERER TEXT, " +
                        "MIN_SCALE INTEGER, MAX_SCALE INTEGER, LABEL TEXT)"
            )
            val label = """{"labelExpression":"[Label]","symbol":{"type":"esriTS","color":[0,0,0,255],""" +
                    """"haloColor":[255,255,255,255],"haloSize":1,"font":{"decoration":"none","family":"Arial",""" +
                    """"size":10,"style":"normal","weight":"bold"}}}"""
            for (i in tableNames.indices) {
                // Builds the symbol JSON for the geometry type of table i, for one colour.
                fun symbol(hex: String): String {
                    // The "#" is dropped and the rest is read as a 24-bit value split into
                    // channels, e.g. "#FF8C00" gives "255,140,0".
                    val rgb = Integer.parseInt(hex.drop(1), 16).let { "${it shr 16},${it shr 8 and 255},${it and 255}" }
                    // Points are 12-pixel circles with a black outline, lines are 3 pixels wide,
                    // and polygons are filled at alpha 96 with an opaque 2-pixel outline.
                    return when (types[i]) {
                        GeometryType.POINT -> """{"type":"esriSMS","style":"esriSMSCircle","color":[$rgb,255],""" +
                                """"size":12,"outline":{"type":"esriSLS","color":[0,0,0,255],"width":1}}"""
                        GeometryType.LINESTRING -> """{"type":"esriSLS","style":"esriSLSSolid","color":[$rgb,255],"width":3}"""
                        else -> """{"type":"esriSFS","style":"esriSFSSolid","color":[$rgb,96],"outline":{"color":[$rgb,255],"width":2}}"""
                    }
                }
                // The list equality picks COULEUR for the six tables built from featureColumns and
                // COLOR for the two tracklog tables.
                val field = if (columns[i] == featureColumns) "COULEUR" else "COLOR"
                // There is one renderer entry per Color, whose label and value are both the stored
                // code.
                val infos = Color.entries.joinToString(",") {
                    """{"label":"${it.code}","value":"${it.code}","symbol":${symbol(it.hex)}}"""
                }
                geopackage.connection.db.insert(STYLES_TABLE_NAME, null, ContentValues().apply {
                    put("LAYER_NAME", tableNames[i])
                    // The grey default symbol covers null colours and any code that no Color has.
                    put("RENDERER", """{"type":"uniqueValue","field1":"$field","defaultSymbol":${symbol("#7B797B")},""" +
                            """"uniqueValueInfos":[$infos]}""")
                    // Only the COULEUR tables get the label definition, which shows each feature's
                    // Label.
                    if (field == "COULEUR") put("LABEL", label)
                })
            }
        }

        private fun createFeatureTable(
            geopackage: GeoPackage, name: String, type: GeometryType, columns: List<Pair<String, GeoPackageDataType>>
        ) {
            // Geometries are kept in the GEOM column, without Z or M values, under Web Mercator.
            val geometryColumns = GeometryColumns()
            geometryColumns.setTableName(name)
            geometryColumns.setColumnName(GEOMETRY_COLUMN_NAME)
            geometryColumns.geometryType = type
            geometryColumns.z = 0
            geometryColumns.m = 0
            geometryColumns.srsId = ProjectionConstants.EPSG_WEB_MERCATOR.toLong()
            // The table extent is the whole Web Mercator square, from -half to half on both axes.
            val half = ProjectionConstants.WEB_MERCATOR_HALF_WORLD_WIDTH
            // The primary key column is OBJECTID, followed by the given columns in their listed
            // order.
            geopackage.createFeatureTable(
                FeatureTableMetadata.create(
                    geometryColumns, ID_COLUMN_NAME,
                    columns.map { (column, dataType) -> FeatureColumn.createColumn(column, dataType) },
                    BoundingBox(-half, -half, half, half)
                )
            )
        }

        /**
         * Zoom level at which the map shows the given scale (1:scale).
         */
        fun getZoomLevel(scale: Double): Double = log2(SCALE_AT_ZOOM_0 / scale)
    }
}
