/*
 * Stores machine shake records in a per-path SQLite file and reads them back as chart entries, map
 * points, the latest machine and the distinct operators. The single main table holds one row per
 * record, and smaller tables hold a single comment, a PWD value, a version string and key/value
 * device-time flags. Callers get instances only through getInstance, which caches one helper per
 * path and swaps in a fresh one whenever shouldReopenDatabase is set. Before the helper opens a
 * file, the schema version is read from that file, so a newer file is never downgraded. Timestamps
 * are written as UTC text in DATE_PATTERN, and the queries turn them into local hours or epoch
 * milliseconds inside SQL.
 */
package ca.norvatro.gsflibrary

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import java.io.File
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The version passed to SQLiteOpenHelper is worked out from the file on disk before the helper
 * opens it. Because the constructor is private, new instances come only from getInstance.
 */
class ShakeDatabase private constructor(context: Context, databasePath: String) :
    SQLiteOpenHelper(context, databasePath, null, getDatabaseVersionToUse(databasePath)) {

    companion object {
        /**
         * onUpgrade has a case for every step from 2 to 10, so raising this value needs a matching
         * case there and a matching change to the CREATE statements.
         */
        private const val DATABASE_VERSION = 10

        /**
         * Every field is fixed width and ordered from the largest unit to the smallest. That is
         * why timestamp strings in this format compare as text in the same order as time, which
         * the range filters in updateWorkType depend on.
         */
        const val DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"

        private val _dateTimeFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern(DATE_PATTERN)
                .withZone(ZoneId.of("UTC"))

        private val _zoneId: ZoneId = ZoneId.systemDefault()

        /**
         * Holds one helper per database path. getInstance guards it by synchronizing on the map
         * itself, so any other access must lock the same object.
         */
        private val _databases: MutableMap<String, ShakeDatabase> = mutableMapOf()

        // Uses the user_version stored in an existing file when it is newer than DATABASE_VERSION
        fun getDatabaseVersionToUse(databasePath: String): Int {
            // Any failure here is logged and falls back to DATABASE_VERSION rather than stopping
            // construction. Examples are a file that is not an SQLite database or one that cannot
            // be opened.
            return try {
                val databaseFile = File(databasePath)

                if (databaseFile.exists()) {
                    // The file is opened read-only and closed by use before SQLiteOpenHelper opens
                    // it itself.
                    val persistedDatabaseVersion =
                        SQLiteDatabase.openDatabase(
                            databasePath,
                            null,
                            SQLiteDatabase.OPEN_READONLY
                        )
                            .use { db ->
                                db.rawQuery("PRAGMA user_version;", arrayOf()).use { cursor ->
                                    if (cursor.moveToNext())
                                        // A file that never set user_version reads as 0, and the
                                        // comparison below then turns it into DATABASE_VERSION.
                                        cursor.getInt(0)
                                    else
                                        DATABASE_VERSION
                                }
                            }

                    // A file at version 12 yields 12, so the helper sees no version change. A file
                    // at 7 yields 10, so onUpgrade runs steps 8 to 10.
                    if (persistedDatabaseVersion > DATABASE_VERSION)
                        persistedDatabaseVersion
                    else
                        DATABASE_VERSION
                } else {
                    DATABASE_VERSION
                }
            } catch (e: Exception) {
                ExceptionManager.logException(e)

                DATABASE_VERSION
            }
        }

        /**
         * Returns the cached helper for outputPath and creates or replaces it under the map lock.
         */
        fun getInstance(context: Context, outputPath: String): ShakeDatabase {
            synchronized(_databases) {
                // The application context is stored rather than the caller's, so a cached helper
                // does not hold a short-lived context.
                if (!_databases.containsKey(outputPath)) {
                    _databases[outputPath] =
                        ShakeDatabase(context.applicationContext, outputPath)
                }

                // A helper flagged for reopening is closed and replaced. The new one starts with
                // the flag false and recomputes its version from the file.
                if (_databases[outputPath]!!.shouldReopenDatabase) {
                    _databases[outputPath]!!.close()
                    _databases[outputPath] =
                        ShakeDatabase(context.applicationContext, outputPath)
                }

                return _databases[outputPath]!!
            }
        }

        /**
         * Shortcut that goes through getInstance, so it shares the cached helper for databasePath.
         */
        fun getEntries(
            context: Context,
            databasePath: String,
            operatorFilter: String? = null
        ): List<Entry> =
            getInstance(context.applicationContext, databasePath).getEntries(operatorFilter)

        private object Schema {
            object ShakeTable {
                const val TABLE_NAME = "Shakes"
                const val COLUMN_NAME_MACHINE_ID = "MachineID"
                const val COLUMN_NAME_MACHINE_NAME = "MachineName"
                const val COLUMN_NAME_TIMESTAMP = "TimeStamp"
                const val COLUMN_NAME_LONGITUDE = "Longitude"
                const val COLUMN_NAME_LATITUDE = "Latitude"
                const val COLUMN_NAME_SHAKE_STRING = "ShakeString"
                const val COLUMN_NAME_SHAKE_PERCENT = "ShakePercent"
                const val COLUMN_NAME_TYPE_MACHINE = "TypeMachine"
                const val COLUMN_NAME_WORK_TYPE = "WorkType"
                const val COLUMN_NAME_WORK_DESCRIPTION = "WorkDescription"
                const val COLUMN_NAME_WORK_SITE = "WorkSite"
                const val COLUMN_NAME_OPERATOR = "Operator"
                const val COLUMN_NAME_BATTERY = "Battery"
                const val COLUMN_NAME_PDOP = "Pdop"
                const val COLUMN_NAME_SATELLITES = "Satellites"
                const val COLUMN_NAME_MAP_NAME = "MapName"
                const val COLUMN_NAME_MAP_DATE = "MapDate"
                const val COLUMN_NAME_GPS_PROVIDER = "GpsProvider"
                const val COLUMN_NAME_ALERT = "Alert"
                const val COLUMN_NAME_PROXIMITY_DISTANCE = "ProximityDistance"
                const val COLUMN_NAME_MACHINE_WIDTH = "MachineWidth"

                /**
                 * A newly created file gets every column at once, including those that the ALTER
                 * commands below add to older files. The two paths must end with the same column
                 * set. The tab after MachineName counts as whitespace in SQL.
                 */
                const val SQL_CREATE_TABLE_COMMAND =
                    "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_NAME_MACHINE_ID TEXT NOT NULL," +
                        "$COLUMN_NAME_MACHINE_NAME\tTEXT NOT NULL," +
                        "$COLUMN_NAME_TIMESTAMP DATETIME NOT NULL," +
                        "$COLUMN_NAME_LONGITUDE REAL," +
                        "$COLUMN_NAME_LATITUDE REAL," +
                        "$COLUMN_NAME_SHAKE_STRING TEXT," +
                        "$COLUMN_NAME_SHAKE_PERCENT INTEGER," +
                        "$COLUMN_NAME_TYPE_MACHINE TEXT," +
                        "$COLUMN_NAME_WORK_TYPE TEXT," +
                        "$COLUMN_NAME_WORK_DESCRIPTION TEXT," +
                        "$COLUMN_NAME_WORK_SITE TEXT," +
                        "$COLUMN_NAME_OPERATOR TEXT," +
                        "$COLUMN_NAME_BATTERY TEXT," +
                        "$COLUMN_NAME_PDOP REAL," +
                        "$COLUMN_NAME_SATELLITES INTEGER," +
                        "$COLUMN_NAME_MAP_NAME TEXT," +
                        "$COLUMN_NAME_MAP_DATE DATETIME, " +
                        "$COLUMN_NAME_GPS_PROVIDER TEXT," +
                        "$COLUMN_NAME_ALERT TEXT," +
                        "$COLUMN_NAME_PROXIMITY_DISTANCE REAL," +
                        "$COLUMN_NAME_MACHINE_WIDTH REAL)"

                /**
                 * This ALTER command and the ones after it run only from onUpgrade, each at the
                 * version step that introduced its column.
                 */
                const val SQL_UPGRADE_MAP_NAME_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_MAP_NAME TEXT;"

                const val SQL_UPGRADE_MAP_DATE_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_MAP_DATE DATETIME;"

                const val SQL_UPGRADE_PDOP_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_PDOP REAL;"

                const val SQL_UPGRADE_SATELLITES_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_SATELLITES INTEGER;"

                const val SQL_UPGRADE_BATTERY_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_BATTERY TEXT;"

                const val SQL_UPGRADE_GPS_PROVIDER_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_GPS_PROVIDER TEXT;"

                const val SQL_UPGRADE_ALERT_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_ALERT TEXT;"

                const val SQL_UPGRADE_PROXIMITY_DISTANCE_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_PROXIMITY_DISTANCE REAL;"

                const val SQL_UPGRADE_MACHINE_WIDTH_COMMAND =
                    "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_NAME_MACHINE_WIDTH REAL;"
            }

            // setComment deletes and reinserts, so this table holds at most one row.
            object CommentTable {
                const val TABLE_NAME = "Comment"
                const val COLUMN_NAME_MACHINE_ID = "MachineID"
                const val COLUMN_NAME_MACHINE_NAME = "MachineName"
                const val COLUMN_NAME_DATE = "Date"
                const val COLUMN_NAME_COMMENT = "Comment"

                const val SQL_CREATE_TABLE_COMMAND =
                    "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_NAME_MACHINE_ID TEXT NOT NULL," +
                        "$COLUMN_NAME_MACHINE_NAME\tTEXT NOT NULL," +
                        "$COLUMN_NAME_DATE DATETIME NOT NULL," +
                        "$COLUMN_NAME_COMMENT TEXT)"
            }

            // setPWD clears this table before each insert, so it holds at most one row.
            object PwdTable {
                const val TABLE_NAME = "PWD"
                const val COLUMN_NAME_PWD = "PWD"

                const val SQL_CREATE_TABLE_COMMAND = "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_NAME_PWD TEXT)"
            }

            // setVersion clears this table before each insert, so it holds at most one row.
            object VersionTable {
                const val TABLE_NAME = "Version"
                const val COLUMN_NAME_VERSION = "Version"

                const val SQL_CREATE_TABLE_COMMAND = "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_NAME_VERSION TEXT)"
            }

            // Key is the primary key, so each key appears at most once. setDeviceTime relies on
            // this with CONFLICT_IGNORE.
            object DeviceTimeTable {
                const val TABLE_NAME = "DeviceTime"
                const val COLUMN_NAME_KEY = "Key"
                const val COLUMN_NAME_VALUE = "Value"

                const val SQL_CREATE_TABLE_COMMAND = "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_NAME_KEY TEXT PRIMARY KEY, " +
                        "$COLUMN_NAME_VALUE TEXT)"
            }
        }
    }

    /**
     * DecimalHour is the local time of day as hours, and ShakePercent is the stored integer
     * divided by 100, so 75 becomes 0.75. isOnBattery is derived from the second token of the
     * Battery text.
     */
    data class Entry(
        val DecimalHour: Double,
        val ShakePercent: Float,
        var WorkType: String? = null,
        val isOnBattery: Boolean
    )

    data class Machine(val ID: String, val Name: String)

    /**
     * TimeStamp is in epoch milliseconds, as computed by getPoints.
     */
    data class Point(
        val MachineName: String,
        val Longitude: Double,
        val Latitude: Double,
        val TimeStamp: Long
    )

    /**
     * Built from a file name by getInfoFromTracklogFile, not from table data.
     */
    data class TracklogFileInfo(
        val Year: Int,
        val Month: Int,
        val Day: Int,
        val MachineName: String
    )

    /**
     * getInstance checks this flag on each call and replaces the helper when it is true.
     */
    var shouldReopenDatabase: Boolean = false

    /**
     * Writes one row into the main table. timeString must be UTC text in DATE_PATTERN:
     * updateWorkType compares it as text against UTC strings, and getEntries and getPoints parse
     * it as UTC. A null machineID, machineName or timeString breaks a NOT NULL constraint.
     */
    fun insertValues(
        machineID: String,
        machineName: String,
        timeString: String?,
        longitude: Double?,
        latitude: Double?,
        shakeString: String?,
        shakePercent: Int?,
        typeMachine: String?,
        workType: String?,
        workDescription: String?,
        workSite: String?,
        operator: String?,
        battery: String?,
        pdop: Float?,
        satelliteCount: Int?,
        mapName: String?,
        mapDate: String?,
        gpsProvider: String?,
        alert: String?,
        proximityDistance: Float,
        machineWidth: Float
    ) {
        val contentValues = ContentValues()
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_MACHINE_ID, machineID)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_MACHINE_NAME, machineName)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_TIMESTAMP, timeString)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_LONGITUDE, longitude)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_LATITUDE, latitude)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_SHAKE_STRING, shakeString)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_SHAKE_PERCENT, shakePercent)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_TYPE_MACHINE, typeMachine)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_WORK_TYPE, workType)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_WORK_DESCRIPTION, workDescription)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_WORK_SITE, workSite)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_OPERATOR, operator)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_BATTERY, battery)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_PDOP, pdop)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_SATELLITES, satelliteCount)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_MAP_NAME, mapName)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_MAP_DATE, mapDate)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_GPS_PROVIDER, gpsProvider)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_ALERT, alert)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_PROXIMITY_DISTANCE, proximityDistance)
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_MACHINE_WIDTH, machineWidth)
        // SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing, and
        // that result is not checked here.
        writableDatabase?.insert(Schema.ShakeTable.TABLE_NAME, "", contentValues)
    }

    /**
     * Sets WorkType on every row whose timestamp lies between startTime and endTime, inclusive at
     * both ends. When a comment is given, it is also written to WorkDescription on the earliest
     * row in that range.
     */
    fun updateWorkType(startTime: Date, endTime: Date, newWorkType: String, comment: String?) {
        val contentValues = ContentValues()
        val dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.US)
        // Formatting in UTC makes the bounds match the stored UTC strings. In the device zone they
        // would be shifted by the zone offset.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        contentValues.put(Schema.ShakeTable.COLUMN_NAME_WORK_TYPE, newWorkType)
        val formattedStartTime = dateFormat.format(startTime)
        val formattedEndTime = dateFormat.format(endTime)
        // Both bounds are bound as parameters and compared as text, which orders correctly only
        // because of DATE_PATTERN's fixed layout.
        writableDatabase?.update(
            Schema.ShakeTable.TABLE_NAME, contentValues,
            "? <= ${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} AND " +
                    "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} <= ?",
            arrayOf(formattedStartTime, formattedEndTime)
        )
        // A null or empty comment leaves WorkDescription unchanged and runs no further queries.
        if (!comment.isNullOrEmpty()) {
            // The comment is stored on the earliest row of the range
            val barCursor = writableDatabase.query(
                Schema.ShakeTable.TABLE_NAME,
                arrayOf(Schema.ShakeTable.COLUMN_NAME_TIMESTAMP),
                "? <= ${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} AND " +
                        "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} <= ?",
                arrayOf(formattedStartTime, formattedEndTime),
                null,
                null,
                "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} ASC",
                "1"
            )
            // Is null when no row falls in the range.
            val firstAverageShakePercentTimeStamp = barCursor.use { cursor ->
                if (cursor.moveToNext()) {
                    val columnIndex =
                        cursor.getColumnIndex(Schema.ShakeTable.COLUMN_NAME_TIMESTAMP)
                    cursor.getString(columnIndex)
                } else {
                    null
                }
            }

            val contentValues = ContentValues()
            // Every row whose timestamp equals that earliest value gets the comment, so rows that
            // share it all receive the text.
            contentValues.put("WorkDescription", comment)
            writableDatabase.update(
                Schema.ShakeTable.TABLE_NAME,
                contentValues,
                "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP}=?",
                arrayOf(firstAverageShakePercentTimeStamp)
            )
        }
    }

    /**
     * Replaces the whole Comment table with this one row. The delete and insert run as separate
     * statements.
     */
    fun setComment(machineID: String, machineName: String, dateString: String, comment: String) {
        val contentValues = ContentValues()
        contentValues.put(Schema.CommentTable.COLUMN_NAME_MACHINE_ID, machineID)
        contentValues.put(Schema.CommentTable.COLUMN_NAME_MACHINE_NAME, machineName)
        contentValues.put(Schema.CommentTable.COLUMN_NAME_DATE, dateString)
        contentValues.put(Schema.CommentTable.COLUMN_NAME_COMMENT, comment)

        // An empty where clause deletes every row, which keeps the table at a single entry.
        writableDatabase.delete(Schema.CommentTable.TABLE_NAME, "", arrayOf())
        writableDatabase.insert(Schema.CommentTable.TABLE_NAME, "", contentValues)
    }

    /**
     * Same replace-all pattern as setComment, so at most one PWD row remains.
     */
    fun setPWD(pwdContent: String) {
        val contentValues = ContentValues()
        contentValues.put(Schema.PwdTable.COLUMN_NAME_PWD, pwdContent)

        writableDatabase.delete(Schema.PwdTable.TABLE_NAME, "", arrayOf())
        writableDatabase.insert(Schema.PwdTable.TABLE_NAME, "", contentValues)
    }

    /**
     * Returns the value from the first row, or null when the table is empty.
     */
    fun getPWD(): String? {
        return writableDatabase.query(
            Schema.PwdTable.TABLE_NAME,
            arrayOf(Schema.PwdTable.COLUMN_NAME_PWD), "", arrayOf(), "", "", ""
        ).use { cursor -> if (cursor.moveToNext()) cursor.getString(0) else null }
    }

    /**
     * Returns the single stored comment, or null when setComment has never run.
     */
    fun getComment(): String? {
        return writableDatabase.query(
            Schema.CommentTable.TABLE_NAME,
            arrayOf(Schema.CommentTable.COLUMN_NAME_COMMENT), "", arrayOf(), "", "", ""
        ).use { cursor -> if (cursor.moveToNext()) cursor.getString(0) else null }
    }

    /**
     * Deletes every row, then inserts the new one, so only the latest version string stays.
     */
    fun setVersion(version: String) {
        val contentValues = ContentValues()
        contentValues.put(Schema.VersionTable.COLUMN_NAME_VERSION, version)

        writableDatabase.delete(Schema.VersionTable.TABLE_NAME, "", arrayOf())
        writableDatabase.insert(Schema.VersionTable.TABLE_NAME, "", contentValues)
    }

    /**
     * Stores the deviceTime and errorDetected keys. With CONFLICT_IGNORE, a key that already
     * exists keeps its old value. For example, a first call with errorDetected false stores
     * "false", and a later call with true leaves "false" in place.
     */
    fun setDeviceTime(deviceTimeString: String, errorDetected: Boolean) {
        val contentValues = ContentValues().apply {
            put(Schema.DeviceTimeTable.COLUMN_NAME_KEY, "deviceTime")
            put(Schema.DeviceTimeTable.COLUMN_NAME_VALUE, deviceTimeString)
        }

        writableDatabase.insertWithOnConflict(
            Schema.DeviceTimeTable.TABLE_NAME,
            null,
            contentValues,
            SQLiteDatabase.CONFLICT_IGNORE
        )

        // The same ContentValues is reused for the second key. Clearing it drops the first pair so
        // that it is not written again.
        contentValues.clear()
        contentValues.put(Schema.DeviceTimeTable.COLUMN_NAME_KEY, "errorDetected")
        contentValues.put(Schema.DeviceTimeTable.COLUMN_NAME_VALUE, errorDetected.toString())

        writableDatabase.insertWithOnConflict(
            Schema.DeviceTimeTable.TABLE_NAME,
            null,
            contentValues,
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /**
     * Lists each distinct Operator value in the main table, in the order SQLite returns them.
     */
    fun getOperators(): MutableList<String> {
        val operators: MutableList<String> = mutableListOf()

        writableDatabase
            .rawQuery("SELECT DISTINCT ${Schema.ShakeTable.COLUMN_NAME_OPERATOR} FROM ${Schema.ShakeTable.TABLE_NAME};", null)
            .use { cursor ->
                while (cursor.moveToNext()) {
                    // DISTINCT keeps one NULL when some rows have no operator, so the value is
                    // read as nullable.
                    val operator: String? = cursor.getString(0)
                    // Rows recorded without an operator are skipped
                    if (operator != null) {
                        operators.add(operator)
                    }
                }
            }

        return operators
    }

    /**
     * Returns every row in timestamp order, or only rows whose Operator equals operatorFilter. A
     * null or empty filter means no filter.
     */
    fun getEntries(operatorFilter: String? = null): List<Entry> {
        val selection: String
        val selectionArgs: Array<String>

        if (!operatorFilter.isNullOrEmpty()) {
            selection = "${Schema.ShakeTable.COLUMN_NAME_OPERATOR}=?"
            selectionArgs = arrayOf(operatorFilter)
        } else {
            selection = ""
            selectionArgs = arrayOf()
        }

        val entries: MutableList<Entry> = mutableListOf()

        // The first column is the local time of day as hours. 'localtime' reads the stored value
        // as UTC and shifts it into the device zone. For example, a stored 14:30:36 with the zone
        // two hours ahead becomes 16 + 30/60 + 36/3600 ≈ 16.51.
        writableDatabase.query(
            Schema.ShakeTable.TABLE_NAME,
            arrayOf(
                // Local time of day as a decimal hour
                "CAST(strftime('%H', " +
                    "datetime(${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP}, 'localtime')) AS DOUBLE) + " +
                    "CAST(strftime('%M', " +
                    "datetime(${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP}, 'localtime')) AS DOUBLE) / 60.0 + " +
                    "CAST(strftime('%S', " +
                    "datetime(${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP}, 'localtime')) AS DOUBLE) / 3600.0",
                Schema.ShakeTable.COLUMN_NAME_SHAKE_PERCENT,
                Schema.ShakeTable.COLUMN_NAME_WORK_TYPE,
                Schema.ShakeTable.COLUMN_NAME_BATTERY
            ),
            selection,
            selectionArgs,
            "",
            "",
            "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} ASC"
        ).use { entriesCursor ->
            while (entriesCursor.moveToNext()) {
                // Column indices follow the projection order above: hour, shake percent, work
                // type, battery.
                val entryDecimalHour = entriesCursor.getDouble(0)
                val entryShakePercentRaw = entriesCursor.getInt(1)
                val entryWorkType = entriesCursor.getString(2)
                val entryBattery = entriesCursor.getString(3)

                var entryIsOnBattery = false

                if (!entryBattery.isNullOrEmpty()) {
                    // The battery text is read as comma-space separated tokens. "X, Plugged:
                    // UNPLUGGED" splits into two tokens, and the second matches, giving true. Any
                    // other second token, a single token, or empty text gives false.
                    val batteryTokens = entryBattery.split(", ")

                    if (batteryTokens.size >= 2) {
                        entryIsOnBattery =
                            batteryTokens[1] == "Plugged: UNPLUGGED"
                    }
                }

                // A stored ShakePercent of 75 is passed on as 0.75f.
                entries.add(
                    Entry(
                        entryDecimalHour,
                        entryShakePercentRaw / 100f,
                        entryWorkType,
                        entryIsOnBattery
                    )
                )
            }
        }

        return entries
    }

    /**
     * Returns one point per row with both coordinates set, in timestamp order. Rows missing either
     * coordinate are filtered out in SQL.
     */
    fun getPoints(): List<Point> {
        val points: MutableList<Point> = mutableListOf()

        writableDatabase.query(
            Schema.ShakeTable.TABLE_NAME,
            arrayOf(
                Schema.ShakeTable.COLUMN_NAME_MACHINE_NAME,
                Schema.ShakeTable.COLUMN_NAME_LATITUDE,
                Schema.ShakeTable.COLUMN_NAME_LONGITUDE,
                "unixepoch(${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP}) * 1000"
            ),
            "${Schema.ShakeTable.COLUMN_NAME_LATITUDE} IS NOT NULL AND " +
                "${Schema.ShakeTable.COLUMN_NAME_LONGITUDE} IS NOT NULL",
            arrayOf(),
            "",
            "",
            "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} ASC"
        ).use { pointsCursor ->
            while (pointsCursor.moveToNext()) {
                // MachineName is NOT NULL in the table, so the non-null assertion below holds for
                // rows it accepts.
                val pointMachineName = pointsCursor.getString(0)
                // Latitude is column 1 and longitude is column 2 here, while Point takes longitude
                // first. The constructor call below swaps them into place.
                val pointLatitude = pointsCursor.getDouble(1)
                val pointLongitude = pointsCursor.getDouble(2)
                // unixepoch reads the text as UTC seconds, and the query multiplies by 1000. A
                // value 90 seconds after the epoch becomes 90000.
                val pointTimeStamp = pointsCursor.getLong(3)

                points.add(
                    Point(
                        pointMachineName!!,
                        pointLongitude,
                        pointLatitude,
                        pointTimeStamp
                    )
                )
            }
        }

        return points
    }

    /**
     * Returns the ID and name from the row with the latest timestamp, or null when the table is
     * empty.
     */
    fun getMachine(): Machine? =
        writableDatabase.query(
            Schema.ShakeTable.TABLE_NAME,
            arrayOf(
                Schema.ShakeTable.COLUMN_NAME_MACHINE_ID,
                Schema.ShakeTable.COLUMN_NAME_MACHINE_NAME
            ),
            "", arrayOf(), "", "", "${Schema.ShakeTable.COLUMN_NAME_TIMESTAMP} DESC", "1"
        ).use { cursor ->
            if (cursor.moveToNext()) {
                val machineID = cursor.getString(0)
                val machineName = cursor.getString(1)

                // Both columns are NOT NULL in the table, so these assertions hold for stored
                // rows.
                Machine(machineID!!, machineName!!)
            } else {
                null
            }
        }

    /**
     * Parses year, month, day and machine name from a file name shaped like
     * digits_digits_digits_rest. It never reads the database.
     */
    fun getInfoFromTracklogFile(filePath: String): TracklogFileInfo? {
        val filePathWithoutExtensionRegex = Regex("(\\d\\d\\d\\d)_(\\d\\d)_(\\d\\d)_(.*)")
        val filePathWithoutExtension = File(filePath).nameWithoutExtension
        // find matches anywhere in the name, so text before the digits is ignored. The directory
        // and extension are removed first.
        val rematchResult = filePathWithoutExtensionRegex.find(filePathWithoutExtension)

        // Returns null when the name does not match. The three numeric groups hold only digits, so
        // toInt cannot fail on them.
        return rematchResult?.let { result ->
            val parsedYear = result.groupValues[1].toInt()
            val parsedMonth = result.groupValues[2].toInt()
            val parsedDay = result.groupValues[3].toInt()
            val parsedMachineName = result.groupValues[4]
            val parsedMachineNameToUse: String

            // The machine name stops at the first underscore. For 1234_05_06_Rig_A.csv this gives
            // year 1234, month 5, day 6 and machine Rig.
            if (parsedMachineName.contains("_")) {
                parsedMachineNameToUse = parsedMachineName.split("_").first()
            } else {
                parsedMachineNameToUse = parsedMachineName
            }

            TracklogFileInfo(parsedYear, parsedMonth, parsedDay, parsedMachineNameToUse)
        }
    }

    /**
     * Runs only for a file that does not exist yet and creates all five tables at their current
     * layout. onUpgrade is not called for such a file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(Schema.ShakeTable.SQL_CREATE_TABLE_COMMAND)
        db.execSQL(Schema.CommentTable.SQL_CREATE_TABLE_COMMAND)
        db.execSQL(Schema.PwdTable.SQL_CREATE_TABLE_COMMAND)
        db.execSQL(Schema.DeviceTimeTable.SQL_CREATE_TABLE_COMMAND)

        db.execSQL(Schema.VersionTable.SQL_CREATE_TABLE_COMMAND)
    }

    /**
     * Applies each version step in order from oldVersion + 1 to newVersion. For example, going
     * from 7 to 10 adds Alert, then ProximityDistance and MachineWidth, then the DeviceTime table.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db == null)
            return

        // Versions above 10 match no case and change nothing.
        for (i in oldVersion + 1..newVersion)
            when (i) {
                2 -> db.execSQL(Schema.CommentTable.SQL_CREATE_TABLE_COMMAND)
                3 -> db.execSQL(Schema.PwdTable.SQL_CREATE_TABLE_COMMAND)
                4 -> db.execSQL(Schema.ShakeTable.SQL_UPGRADE_BATTERY_COMMAND)
                5 -> db.execSQL(Schema.VersionTable.SQL_CREATE_TABLE_COMMAND)
                6 -> {
                    db.execSQL(Schema.ShakeTable.SQL_UPGRADE_PDOP_COMMAND)
                    db.execSQL(Schema.ShakeTable.SQL_UPGRADE_SATELLITES_COMMAND)
                    db.execSQL(Schema.ShakeTable.SQL_UPGRADE_MAP_NAME_COMMAND)
                    db.execSQL(Schema.ShakeTable.SQL_UPGRADE_MAP_DATE_COMMAND)
                }
                7 -> db.execSQL(Schema.ShakeTable.SQL_UPGRADE_GPS_PROVIDER_COMMAND)
                8 -> db.execSQL(Schema.ShakeTable.SQL_UPGRADE_ALERT_COMMAND)
                9 -> {
                    db.execSQL(Schema.ShakeTable.SQL_UPGRADE_PROXIMITY_DISTANCE_COMMAND)
                    db.execSQL(Schema.ShakeTable.SQL_UPGRADE_MACHINE_WIDTH_COMMAND)
                }
                10 -> db.execSQL(Schema.DeviceTimeTable.SQL_CREATE_TABLE_COMMAND)
            }
    }

    /**
     * Replaces the base class behaviour, which throws on a downgrade. When the requested version
     * is lower than the file's, the file is opened with its tables left unchanged.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
