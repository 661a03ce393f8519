/*
 * Keeps a store of other machines' track lines in the other-trackline GeoPackage feature table. It
 * fills the store from GeoPackage files, from SQLite logs with a Shakes table, from geogsf
 * tracklog databases, and from a channel of numbered vertices. Timestamped positions are sorted by
 * machine and time, split into lines by distance, speed, machine and colour, projected to Web
 * Mercator and added as features. Channel vertices go into OTHER_TRACKPOINT rows first, and
 * features are then rebuilt from those rows for each machine and start time. All state sits in the
 * companion object: display settings notify registered listeners, and age-based cleanup deletes
 * features and trackpoints whose start falls before a threshold.
 */
package ca.norvatro.gsfmap.tracklog

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsflog.RateLimiter
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageManager

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.sequences.sequence

import ca.norvatro.gsfmap.GsfMap
import java.io.File
import mil.nga.geopackage.GeoPackageFactory
import mil.nga.geopackage.db.DateConverter
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.proj.ProjectionConstants
import mil.nga.sf.proj.GeometryTransform

import org.mapsforge.core.model.LatLong

/**
 * Has no instance state; every member sits in the companion object, so settings, listeners and the
 * rate limiter are shared across the process.
 */
class OtherMachinesTracklogManager {

    companion object {
        /**
         * In pointsToLines, a gap of more than 50 m between consecutive points of one machine ends
         * the current line and starts a new one.
         */
        private const val MAXIMUM_DISTANCE_BETWEEN_TWO_POINTS_IN_METERS_OTHER_MACHINES = 50
        /**
         * removeExcessTracks deletes tracks that start before now minus this many days, and
         * daysToDisplay starts at the same value.
         */
        private const val DAYS_TO_KEEP = 30L

        /**
         * One numbered vertex of a line that is keyed by machine and lineStartUtcTimeStamp;
         * recalculateLine orders a line's vertices by vertexIndex.
         */
        data class GsfLogPoint(val machine: String, val color: String,  val latitude: Double, val longitude: Double, val lineStartUtcTimeStamp: Long, val vertexIndex: Int) {
            val latLong = LatLong(latitude, longitude)
        }
        /**
         * Key that importGsfLogPoints uses to see when the incoming points move on to another
         * line; data-class equality compares both fields.
         */
        data class LineID(val machine: String, val utcTimeStamp: Long)
        /**
         * Position with a time in milliseconds since the epoch; the import paths multiply epoch
         * seconds by 1000, so the millisecond part is always zero.
         */
        data class GsfNavPoint(val machine: String, val color: String,  val latitude: Double, val longitude: Double, val utcTimeStamp: Long) {
            val latLong = LatLong(latitude, longitude)
        }
        /**
         * The points list is mutable so pointsToLines can append to a line while building it.
         */
        data class Line(val machine: String, val color: String, val points: MutableList<GsfNavPoint>)

        /**
         * Each of these setters calls every registered listener synchronously on the caller's
         * thread, even when the new value equals the old one.
         */
        var showOtherMachinesTracklog: Boolean = true
            set(value) {
                field = value
                triggerPropertiesChangedListeners()
            }
        var daysToDisplay: Int = DAYS_TO_KEEP.toInt()
            set(value) {
                field = value
                triggerPropertiesChangedListeners()
            }
        var machineUniqueIDsToHide: List<String> = emptyList()
            set(value) {
                field = value
                triggerPropertiesChangedListeners()
            }

        /**
         * Every access synchronizes on the list itself; triggerPropertiesChangedListeners holds
         * that lock while each listener runs.
         */
        private val _propertiesChangedListeners = mutableListOf<() -> Unit>()
        internal fun registerPropertiesChangedListener(listener: () -> Unit) {
            synchronized(_propertiesChangedListeners) {
                _propertiesChangedListeners.add(listener)
            }
        }
        internal fun unregisterPropertiesChangedListener(listener: () -> Unit) {
            synchronized(_propertiesChangedListeners) {
                _propertiesChangedListeners.remove(listener)
            }
        }
        private fun triggerPropertiesChangedListeners() {
            synchronized(_propertiesChangedListeners) {
                _propertiesChangedListeners.forEach { it() }
            }
        }

        /**
         * Reads MACHINE and COLOR with the distinct flag set, so a machine stored with two colours
         * yields two entries. The local machine is skipped. For machine "M1" with colour code "c",
         * id is "M1#c" and uniqueID is "M1M1#c".
         */
        fun getMachineEntries(): List<MachineEntry> {
            val machineEntries = mutableListOf<MachineEntry>()
            val query = GeopackageManager.otherTracklineFeatureTable.featureDao.query(true, arrayOf(
                "MACHINE",
                "COLOR"), "", arrayOf<String>())
            query.use {
                while (query.moveToNext()) {
                    val machine = query.getString(query.getColumnIndexOrThrow("MACHINE"))
                    if (machine == TracklogManager.machineName) {
                        continue
                    }
                    val color = query.getString(query.getColumnIndexOrThrow("COLOR"))
                    // A colour code that the enum does not recognise falls back to its first
                    // entry.
                    val colorEnum = GeopackageManager.Color.fromCode(color) ?: GeopackageManager.Color.entries.first();
                    machineEntries.add(MachineEntry(machine, "$machine#${colorEnum.code}", colorEnum.hex))
                }
            }
            return machineEntries
        }

        /**
         * uniqueID is computed once at construction; getUniqueID is exposed so the same key can be
         * built without creating an entry.
         */
        data class MachineEntry(val name: String, val id: String, val color: String) {
            val uniqueID = getUniqueID(name, id)
            companion object {
                fun getUniqueID(name: String, id: String): String {
                    return name + id;
                }
            }
        }

        /**
         * Moves the blocking import onto Dispatchers.IO and suspends until it ends; exceptions
         * reach the caller.
         */
        suspend fun importGeopackage(path: String) {
            withContext(Dispatchers.IO) {
                importGeopackageData(path)
            }
        }

        /**
         * Copies the tracklines of other machines found in a downloaded GeoPackage (feature tables
         * with MACHINE and START_TIMESTAMP columns) into the other-trackline table; a line already
         * stored for the same machine and start time is replaced.
         */
        private fun importGeopackageData(path: String) {
            // Returns without importing or cleaning up when no GeoPackage is obtained.
            val geopackage = GeoPackageFactory.getManager(GsfMap.applicationContext).openExternal(File(path), false) ?: return
            try {
                for (tableName in geopackage.featureTables) {
                    val dao = geopackage.getFeatureDao(tableName)
                    // A feature table that lacks either key column is skipped completely.
                    if (!dao.table.hasColumn("MACHINE") || !dao.table.hasColumn("START_TIMESTAMP")) continue
                    // Reprojects from the source table's projection to Web Mercator, the same
                    // projection getProjectedPoint produces, so all stored lines share one
                    // projection.
                    val transform = GeometryTransform.create(dao.projection, ProjectionConstants.EPSG_WEB_MERCATOR.toLong())
                    val newFeatures = mutableListOf<GeopackageFeature>()
                    val idsToDelete = mutableListOf<Long>()
                    dao.queryForAll().use { rows ->
                        for (row in rows) {
                            // A row is skipped when it has no machine, no start value or no
                            // LineString geometry, or when it belongs to this device's machine.
                            val machine = row.getValue("MACHINE")?.toString() ?: continue
                            val start = row.getValue("START_TIMESTAMP") ?: continue
                            val line = row.geometryValue as? LineString ?: continue
                            if (machine == TracklogManager.machineName) continue
                            val attributes = mutableMapOf<String, Any>("MACHINE" to machine, "START_TIMESTAMP" to start)
                            // These columns are copied only when the source table has them and the
                            // row holds a value.
                            for (column in listOf("END_TIMESTAMP", "COLOR"))
                                if (dao.table.hasColumn(column)) row.getValue(column)?.let { attributes[column] = it }
                            // Existing lines are found by comparing START_TIMESTAMP with the start
                            // formatted as a GeoPackage DATETIME string. A start value that is not
                            // a Date throws here, which ends the import after the finally block
                            // closes the file.
                            idsToDelete += GeopackageManager.otherTracklineFeatureTable.getFeatureIDs(
                                "MACHINE=? AND START_TIMESTAMP=?", arrayOf(machine, DateConverter.converter(GeoPackageDataType.DATETIME).stringValue(start as Date)))
                            newFeatures.add(GeopackageManager.otherTracklineFeatureTable.createFeature(transform.transform(line), attributes))
                        }
                    }
                    // For each table, the old features are deleted only after the whole table has
                    // been read, and the replacements are added after that.
                    GeopackageManager.otherTracklineFeatureTable.deleteFeatures(idsToDelete)
                    GeopackageManager.otherTracklineFeatureTable.addFeatures(newFeatures)
                }
            } finally {
                geopackage.close()
            }
            // Cleanup is reached only when the whole import succeeded.
            removeExcessTracksIfNeeded()
        }

        /**
         * Reads every Shakes row that has coordinates, in TimeStamp order, and turns them into
         * lines. An unparseable timestamp throws and ends the import, because nothing here catches
         * it.
         */
        fun importGsfLogDb(path: String) {
            // Giving the formatter a zone lets ZonedDateTime.parse accept text with no offset and
            // read it as UTC.
            val timeStampsFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneId.of("UTC"))
            val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            db.use { db ->
                val points = mutableListOf<GsfNavPoint>()
                val utcTimeZone = ZoneId.of("UTC")
                val cursor = db.query("Shakes",
                    arrayOf("MachineName", "Latitude", "Longitude", "TimeStamp"),
                    "Latitude IS NOT NULL AND Longitude IS NOT NULL",
                    arrayOf(),
                    "",
                    "",
                    "TimeStamp ASC");
                cursor.use {
                    while (cursor.moveToNext()) {
                        val machine = cursor.getString(0)
                        val lat = cursor.getDouble(1)
                        val lon = cursor.getDouble(2)
                        val ts = cursor.getString(3)
                        val utcTimeStamp = ZonedDateTime
                            .parse(ts, timeStampsFormatter).withZoneSameInstant(utcTimeZone)
                            .toEpochSecond() * 1000L
                        // The colour index is the first byte of the name modulo the number of
                        // colours, so a name always gets the same colour. Kotlin's mod keeps the
                        // result non-negative for bytes above 127: with 8 colours, byte -61 gives
                        // index 3.
                        val colors = GeopackageManager.Color.entries
                        // An empty machine name picks its colour from a blank, so first() has a
                        // byte to read.
                        val color = colors[machine.ifEmpty { " " }.toByteArray().first().toInt().mod(colors.size)]
                        points.add(
                            GsfNavPoint(
                                machine, color.code, lat, lon, utcTimeStamp)
                        )
                    }
                }
                // All rows are held in memory before grouping, because pointsToLines sorts the
                // full set.
                importGsfNavPoints(points)
            }
            // Calls cleanup directly, skipping the rate limiter.
            removeExcessTracks()
        }

        /**
         * Matches the name case-insensitively against tables listed in sqlite_master; a view of
         * that name does not count.
         */
        private fun tableExists(db: SQLiteDatabase, tableName: String): Boolean {
            val sql = "SELECT name FROM sqlite_master WHERE type='table' AND LOWER(name)=LOWER(?)"
            db.rawQuery(sql, arrayOf(tableName)).use { cursor ->
                return cursor.count > 0
            }
        }

        /**
         * Opens the file read-only and reports whether it has a tracklog table; failing to open
         * the file throws.
         */
        fun isGeogsfCompatible(path: String): Boolean {
            val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            db.use { db ->
                return tableExists(db, "tracklog")
            }
        }

        /**
         * progress is the 1-based row position and maxProgress is the row count; returning false
         * stops reading further rows.
         */
        interface ProgressCallback {
            fun onProgress(progress: Int, maxProgress: Int): Boolean
        }

        /**
         * getPoints is lazy, so the file is opened and read only when pointsToLines sorts the
         * sequence, inside this try. Any exception, including failure to open the file, is logged
         * and swallowed, and nothing is saved.
         */
        fun importGeogsf(path: String, progressCallback: ProgressCallback?) {
            try {
                val gsfNavPoints = getPoints(path, progressCallback)
                importGsfNavPoints(gsfNavPoints.asIterable())
                removeExcessTracks()
            } catch (ex: Exception) {
                Log.e("GSFMAP", "import geogsf", ex)
            }
        }

        /**
         * Lazy sequence over tracklog rows in Time_ order. The database and cursor are closed once
         * the loop ends, whether it is exhausted or stopped by the callback.
         */
        private fun getPoints(path: String, progressCallback: ProgressCallback?): Sequence<GsfNavPoint> = sequence {
            val localTimeZone = ZoneId.systemDefault()
            val utcTimeZone = ZoneId.of("UTC")
            // Files without a TimeStamp column store Time_ as "yyyy MM dd HH:mm:ss" in the
            // device's local zone; the TimeStamp column uses dashes and is read as UTC.
            val timeFormatter = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss").withZone(localTimeZone)
            val timeFormatterGsf0502Onwards = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(utcTimeZone)
            val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            db.use { db ->
                if (!tableExists(db, "tracklog")) {
                    // Without a tracklog table the sequence is empty.
                    return@sequence
                }

                val geogsfHasTimeStampColumn = geogsfHasTimeStampColumn(db)

                // The cursor reads below depend on this order: indices 0 to 4, with TimeStamp at 5
                // when present.
                val columns = mutableListOf(
                    "Machine",
                    "X_coord",
                    "Y_coord",
                    "gsf_prj_wkid",
                    "Time_")
                if (geogsfHasTimeStampColumn) {
                    columns.add("TimeStamp")
                }

                var geometryTransform: GeometryTransform? = null
                var geometryTransformEpsg: Long? = null
                // Rows are ordered by Time_ even when TimeStamp supplies the timestamps.
                val cursor = db.query("tracklog",
                    columns.toTypedArray(),
                    "",
                    arrayOf(),
                    "",
                    "",
                    "Time_ ASC");
                cursor.use {
                    // The row count is taken once before the loop so it can serve as maxProgress.
                    val count = cursor.count
                    while (cursor.moveToNext()) {
                        try {
                            val machine = cursor.getString(0)
                            val x = cursor.getDouble(1)
                            val y = cursor.getDouble(2)
                            var projectionEpsg = cursor.getLong(3)
                            if (projectionEpsg == 0L) {
                                projectionEpsg = 2953 // default projection when the column holds 0
                            }
                            // The transform is rebuilt whenever a row's projection code differs
                            // from the one it was last built for.
                            if (geometryTransform == null || geometryTransformEpsg != projectionEpsg) {
                                // Transforms to WGS84 geodetic coordinates, so the result has
                                // longitude in x and latitude in y. That is why the GsfNavPoint
                                // below takes y before x.
                                geometryTransform = GeometryTransform.create(projectionEpsg, ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM.toLong())
                                geometryTransformEpsg = projectionEpsg
                            }
                            val utmCoordinate = Point(x, y)
                            val latLongCoordinate = geometryTransform!!.transform(utmCoordinate)

                            val utcTimeStamp = if (geogsfHasTimeStampColumn) {
                                ZonedDateTime
                                    .parse(cursor.getString(5), timeFormatterGsf0502Onwards)
                                    .withZoneSameInstant(utcTimeZone).toEpochSecond() * 1000
                            }
                            else {
                                // withZoneSameInstant keeps the instant, so toEpochSecond gives
                                // the same value in any zone.
                                ZonedDateTime
                                    .parse(cursor.getString(4), timeFormatter)
                                    .withZoneSameInstant(localTimeZone).toEpochSecond() * 1000
                            }

                            // Keeps the text before the first ';', trimmed; "Dozer 3; extra"
                            // becomes "Dozer 3". A blank name becomes " " so there is a first
                            // byte, and the colour rule matches importGsfLogDb.
                            val machineNameOnly = machine.split(";").first().trim().ifEmpty { " " }
                            val colors = GeopackageManager.Color.entries
                            val color = colors[machineNameOnly.toByteArray().first().toInt().mod(colors.size)]
                            yield(GsfNavPoint(machineNameOnly, color.code, latLongCoordinate.y, latLongCoordinate.x, utcTimeStamp))

                            // Runs once the consumer asks for the next element. A false return
                            // ends the loop; points already yielded stay in the import.
                            if (progressCallback?.onProgress(cursor.position + 1, count) == false) {
                                break
                            }
                        }
                        catch (ex: Exception) {
                            continue
                        }
                    }
                }
            }
        }

        fun geogsfHasTimeStampColumn(db: SQLiteDatabase): Boolean {
            db.rawQuery("PRAGMA table_info(tracklog)", null).use { cursor ->
                val nameIdx = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    val colName = cursor.getString(nameIdx)
                    if (colName.equals("TimeStamp", ignoreCase = true)) {
                        return true
                    }
                }
                return false
            }
        }

        /**
         * Sorts all points by machine and then time, and walks them while building one line at a
         * time. Example: from the last kept point, 3 m is dropped, 30 m after 10 s is appended, 60
         * m starts a new line because it exceeds 50, and 45 m in 1 s starts a new line because 45
         * m/s exceeds 40. A one-point line is returned here but dropped by saveLines.
         */
        private fun pointsToLines(points: Iterable<GsfNavPoint>): MutableList<Line> {
            val lines = mutableListOf<Line>()
            var currentLine: Line? = null
            for (point in points.sortedWith(compareBy(
                { p -> p.machine },
                { p -> p.utcTimeStamp }))) {
                if (currentLine == null) {
                    currentLine = Line(point.machine, point.color, mutableListOf(point))
                    continue
                }
                // Mapsforge's Vincenty distance, in metres.
                val distance = currentLine.points.last().latLong.vincentyDistance(point.latLong)
                // Points within 5 m of the last kept point of the same machine and colour are
                // dropped, not appended, so a stationary machine adds no vertices and the next
                // distance is measured from that earlier point.
                if (distance < 5.0 &&
                    currentLine.points.last().machine == point.machine &&
                    currentLine.points.last().color == point.color) {
                    continue
                }
                // When two points share a timestamp, secondsElapsed is 0 and the speed test is
                // skipped through the secondsElapsed > 0 guard.
                val secondsElapsed = abs(currentLine.points.last().utcTimeStamp - point.utcTimeStamp) / 1000.0
                val metersPerSecond = distance / secondsElapsed
                // Measured before the append: a line holding 101 points takes a 102nd and is then
                // closed, and the next point starts a new line with no shared vertex.
                val hasReachedTargetNumberOfPointsInLine = currentLine.points.size > 100
                val shouldSplit = listOf(
                    distance > MAXIMUM_DISTANCE_BETWEEN_TWO_POINTS_IN_METERS_OTHER_MACHINES,
                    secondsElapsed > 0 && metersPerSecond > 40,
                    currentLine.points.last().machine != point.machine,
                    currentLine.points.last().color != point.color)
                if (shouldSplit.any { it }) {
                    lines.add(currentLine)
                    currentLine = Line(point.machine, point.color, mutableListOf(point))
                } else {
                    currentLine.points.add(point)
                    if (hasReachedTargetNumberOfPointsInLine) {
                        lines.add(currentLine)
                        currentLine = null
                    }
                }
            }
            if (currentLine != null) {
                lines.add(currentLine)
            }
            return lines
        }

        /**
         * Reads the channel until it is closed and inserts each vertex into OTHER_TRACKPOINT. A
         * line is rebuilt when the stream moves to another LineID and the previous line got at
         * least one new row, and once more at the end. A line whose points arrive interleaved with
         * another's is rebuilt more than once.
         */
        suspend fun importGsfLogPoints(points: Channel<GsfLogPoint>) {
            var isEdited = false;
            var lastLine: LineID? = null
            // Writes go straight to the underlying SQLite database, outside the GeoPackage feature
            // API.
            val geopackageDb = GeopackageManager.otherTracklineFeatureTable.featureDao.databaseConnection.db
            // Reused for every point; all six keys are overwritten each time, so no values carry
            // over from the previous point.
            val values = ContentValues();
            for (point in points) {
                values.put("MACHINE", point.machine)
                values.put("START_TIMESTAMP", point.lineStartUtcTimeStamp)
                values.put("VERTEX_INDEX", point.vertexIndex)
                values.put("LATITUDE", point.latitude)
                values.put("LONGITUDE", point.longitude)
                values.put("COLOR", point.color)

                val currentLine = LineID(point.machine, point.lineStartUtcTimeStamp)

                // isEdited always refers to lastLine, so it is cleared after that line is rebuilt.
                if (lastLine != null && lastLine != currentLine && isEdited) {
                    recalculateLine(lastLine.machine, lastLine.utcTimeStamp)
                    isEdited = false;
                }

                // With CONFLICT_IGNORE, a row the table rejects returns -1, so it does not mark
                // the line as edited.
                if (geopackageDb.insertWithOnConflict("OTHER_TRACKPOINT",
                        "",
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE) > 0) {
                    Log.i("GSFLOG_FM", "added new point")

                    isEdited = true
                }
                lastLine = currentLine
            }

            if (lastLine != null && isEdited) {
                recalculateLine(lastLine.machine, lastLine.utcTimeStamp)
            }

            removeExcessTracksIfNeeded()
        }

        /**
         * Rebuilds the features of every machine and start time pair found in OTHER_TRACKPOINT,
         * one recalculateLine call each.
         */
        fun recalculateLines() {
            val geopackageDb = GeopackageManager.otherTracklineFeatureTable.featureDao.db
            geopackageDb.rawQuery("SELECT DISTINCT MACHINE, START_TIMESTAMP FROM OTHER_TRACKPOINT", arrayOf()).use {
                while (it.moveToNext()) {
                    val machine = it.getString(0)
                    val startTimeStamp = it.getLong(1)
                    recalculateLine(machine, startTimeStamp)
                }
            }
        }

        /**
         * Replaces the features of one machine and start time with lines built from its stored
         * vertices in VERTEX_INDEX order. A jump of more than 12 in the index starts a new
         * segment: indices 1,2,3,20,21 give [1,2,3] and [20,21]. Segments with fewer than two
         * points are dropped.
         */
        private fun recalculateLine(machine: String, startTimeStamp: Long) {
            Log.i("GSFLOG_FM", "recalculateLine")

            val geopackageDb = GeopackageManager.otherTracklineFeatureTable.featureDao.db

            val featureDao = GeopackageManager.otherTracklineFeatureTable.featureDao
            // Both sides are formatted with strftime to whole seconds, after the milliseconds are
            // divided down to seconds, so a stored start matches to the second.
            val featureIdsToDelete = GeopackageManager.otherTracklineFeatureTable.getFeatureIDs("Machine=? AND strftime('%Y-%m-%dT%H:%M:%SZ', ? / 1000, 'unixepoch') = strftime('%Y-%m-%dT%H:%M:%SZ',datetime(start_timestamp)) ",
                arrayOf(machine,
                    startTimeStamp.toString()))
            val newFeatures = mutableListOf<GeopackageFeature>()
            geopackageDb.rawQuery("SELECT VERTEX_INDEX, LATITUDE, LONGITUDE, COLOR FROM OTHER_TRACKPOINT WHERE Machine=? AND START_TIMESTAMP=? ORDER BY VERTEX_INDEX", arrayOf(machine, startTimeStamp.toString())).use {
                var previousVertexIndex = -1
                var lineColor = ""
                var points = mutableListOf<Point>()
                while (it.moveToNext()) {
                    val vertexIndex = it.getInt(0)
                    val latitude = it.getDouble(1)
                    val longitude = it.getDouble(2)
                    val color = it.getString(3)

                    // The first row never counts as a gap because previousVertexIndex starts at
                    // -1.
                    val isGapBetweenPoints = previousVertexIndex != -1 && vertexIndex - previousVertexIndex > 12
                    previousVertexIndex = vertexIndex
                    if (isGapBetweenPoints) {
                        if (points.size >= 2) {
                            val line = LineString(points)
                            val attributes = mutableMapOf<String, Any>()

                            val startTime = Date(startTimeStamp)
                            attributes["MACHINE"] = machine
                            attributes["START_TIMESTAMP"] = startTime
                            // Vertices carry no time, so the end timestamp is set to the line's
                            // start.
                            attributes["END_TIMESTAMP"] = startTime
                            // The segment takes the colour of the last vertex added before the
                            // gap.
                            attributes["COLOR"] = lineColor
                            newFeatures.add(GeopackageManager.otherTracklineFeatureTable.createFeature(line, attributes))
                        }
                        points.clear()
                    }

                    val point = getProjectedPoint(LatLong(latitude, longitude))
                    points.add(point)
                    lineColor = color
                }

                if (points.size >= 2) {
                    val line = LineString(points)
                    val attributes = mutableMapOf<String, Any>()

                    val startTime = Date(startTimeStamp)
                    attributes["MACHINE"] = machine
                    attributes["START_TIMESTAMP"] = startTime
                    attributes["END_TIMESTAMP"] = startTime
                    attributes["COLOR"] = lineColor
                    newFeatures.add(GeopackageManager.otherTracklineFeatureTable.createFeature(line, attributes))
                }
            }

            // Deletes, inserts and the contents update share one transaction; on any exception it
            // is rolled back and the exception rethrown. The ids to delete were collected before
            // the transaction began.
            GeopackageManager.otherTracklineFeatureTable.featureDao.beginTransaction()
            try {
                for (featureId in featureIdsToDelete) {

                    // Delete the old feature and its index entry
                    featureDao.deleteById(featureId)
                    // The index entry is removed together with the row so the feature index holds
                    // no ids of deleted rows.
                    GeopackageManager.otherTracklineFeatureTable.featureTableIndex.deleteIndex(featureId)
                }

                // Add new features
                for (feature in newFeatures) {

                    // Add feature to feature table
                    val newRow = featureDao.newRow()
                    val geometryData = GeoPackageGeometryData.create(feature.geometry)
                    newRow.setGeometry(geometryData)
                    for (entry in feature.attributes.entries) {
                        newRow.setValue(entry.key, entry.value)
                    }
                    val rowId = featureDao.insert(newRow.toContentValues(false))
                    // A failed insert returns -1, and that row is then left out of the index.
                    if (rowId != -1L) {
                        val pkColumnIndex = newRow.pkColumnIndex
                        if (pkColumnIndex >= 0) {
                            // Puts the new id into the primary key slot so the index entry refers
                            // to the inserted row.
                            newRow.values[pkColumnIndex] = rowId
                        }
                        GeopackageManager.otherTracklineFeatureTable.featureTableIndex.index(newRow)
                    }
                }

                // Touch contents
                val contentsDao = GeopackageManager.otherTracklineFeatureTable.geopackage.contentsDao
                // Sets the table's last-change time in the contents table to now.
                featureDao.contents.lastChange = Date()
                contentsDao.update(featureDao.contents)
                featureDao.endTransaction(true)
            }
            catch (ex: Exception) {
                featureDao.endTransaction(false)
                throw ex;
            }
        }

        /**
         * Nothing is written when the points produce no lines.
         */
        fun importGsfNavPoints(points: Iterable<GsfNavPoint>) {
            val lines = pointsToLines(points)
            if (lines.any()) {
                saveLines(lines)
            }
        }

        private fun saveLines(lines: List<Line>) {
            // Lines with fewer than two points are dropped here; each remaining line keeps the
            // times of its first and last points.
            val newFeatures = lines.filter { line -> line.points.size >= 2 }.map {
                val attributes = mutableMapOf<String, Any>()
                val startTimeStamp = it.points.first().utcTimeStamp
                val endTimeStamp = it.points.last().utcTimeStamp

                val startTime = Date(startTimeStamp)
                val endTime = Date(endTimeStamp)
                attributes["MACHINE"] = it.machine
                attributes["START_TIMESTAMP"] = startTime
                attributes["END_TIMESTAMP"] = endTime
                attributes["COLOR"] = it.color

                val points = it.points.map { point -> getProjectedPoint(point.latLong) }
                val line = LineString(points)
                GeopackageManager.otherTracklineFeatureTable.createFeature(line, attributes)
            }
            GeopackageManager.otherTracklineFeatureTable.addFeatures(newFeatures)

            // Recolours every stored feature of the last line's machine, which has the greatest
            // name in the sort, with that line's colour. Other machines in the same batch keep the
            // colours they already had.
            val values = ContentValues();
            values.put("COLOR", lines.last().color)
            val updateFilter = "MACHINE=?"
            val updateFilterArgs: Array<String> = arrayOf(lines.last().machine)
            GeopackageManager.otherTracklineFeatureTable.featureDao.update(values, updateFilter, updateFilterArgs)
            removeExcessTracksIfNeeded()
        }

        private fun getProjectedPoint(latLong: LatLong): Point {
            // Point takes x before y, so longitude comes first.
            val latLongPoint = Point(latLong.longitude, latLong.latitude)
            return Geometry.wgs84ToWebMercator(latLongPoint)
        }

        /**
         * A single limiter shared by every caller of removeExcessTracksIfNeeded in the process.
         */
        private val rateLimiter = RateLimiter()
        fun removeExcessTracksIfNeeded() {
            rateLimiter.executeOncePerDay { removeExcessTracks() }
        }

        internal fun removeExcessTracks() {
            // The threshold is based on the device's local time.
            val thresholdDate = LocalDateTime.now().minus(DAYS_TO_KEEP, ChronoUnit.DAYS)
            removeTracksBeforeDate(thresholdDate)
        }

        /**
         * Converts the local threshold to an instant through the system zone, formats it as a
         * GeoPackage DATETIME string, and counts the features whose START_TIMESTAMP compares lower
         * as text.
         */
        fun getTrackCountBeforeDate(thresholdLocalDateTime: LocalDateTime): Int {
            val thresholdDate = Date.from(thresholdLocalDateTime.atZone(ZoneId.systemDefault()).toInstant())

            val thresholdDateFormat = DateConverter.converter(GeoPackageDataType.DATETIME)
            val thresholdDateString = thresholdDateFormat.stringValue(thresholdDate)
            return GeopackageManager.otherTracklineFeatureTable.featureDao.count("START_TIMESTAMP < ?",
                arrayOf(thresholdDateString))
        }

        /**
         * Uses the same threshold string as getTrackCountBeforeDate to delete features, then
         * reindexes the table. OTHER_TRACKPOINT rows are matched by their millisecond start
         * against the threshold's epoch milliseconds. The returned count covers only the deleted
         * features.
         */
        fun removeTracksBeforeDate(thresholdLocalDateTime: LocalDateTime): Int {
            val thresholdDate = Date.from(thresholdLocalDateTime.atZone(ZoneId.systemDefault()).toInstant())

            val thresholdDateFormat = DateConverter.converter(GeoPackageDataType.DATETIME)
            val thresholdDateString = thresholdDateFormat.stringValue(thresholdDate)
            val affectedCount = GeopackageManager.otherTracklineFeatureTable.featureDao.delete("START_TIMESTAMP < ?",
                arrayOf(thresholdDateString));
            GeopackageManager.otherTracklineFeatureTable.featureTableIndex.index(true)

            GeopackageManager.otherTracklineFeatureTable.featureDao.databaseConnection.db.delete("OTHER_TRACKPOINT", "START_TIMESTAMP < ?", arrayOf(thresholdDate.time.toString()))

            return affectedCount;
        }

        /**
         * Empties the feature table, reindexes it, and then empties OTHER_TRACKPOINT; these steps
         * run without a shared transaction.
         */
        fun removeAllTracks() {
            GeopackageManager.otherTracklineFeatureTable.featureDao.deleteAll()
            GeopackageManager.otherTracklineFeatureTable.featureTableIndex.index(true)
            GeopackageManager.otherTracklineFeatureTable.featureDao.databaseConnection.db.execSQL("DELETE FROM OTHER_TRACKPOINT")
        }
    }
}
