/*
 * Runs as a foreground service that, every 12 seconds, writes the shakes counted since the last
 * tick, together with GPS position, a UTC timestamp, battery state and many settings, both as a
 * line in a per-day .gsflog text file and as a row in a per-day .gsflogdb database in the tracklog
 * folder. onStart creates the ShakeCounter, registers a battery receiver that caches a text
 * summary in _batteryInfo, and starts the repeating timer whose tick does all the logging. The
 * companion object holds process-wide state and static helpers that list, parse and sort tracklog
 * files and rewrite the work event over a time range, using the same _databaseLock as the tick's
 * database write. After each tick a rate limiter runs a zip backup of recent files at most once
 * per day.
 */
package ca.norvatro.gsflog.Accelerometer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import android.location.Location
import android.os.BatteryManager
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.view.ContextThemeWrapper

import ca.norvatro.gsflibrary.Encryption
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflibrary.ShakeDatabase
import ca.norvatro.gsflog.BackupManager
import ca.norvatro.gsflog.BuildConfig
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.RateLimiter
import ca.norvatro.gsflog.Services.ForegroundService
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Time
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.Timer
import ca.norvatro.gsfmap.alert.Alert
import ca.norvatro.gsfmap.alert.AlertManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.LocationProviderType

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.file.Path
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.logging.Level

import kotlinx.serialization.json.Json

/**
 * Subclasses ForegroundService with an identifier, a title and an icon; the timer started in
 * onStart does the work, and onDestroy cancels it and unregisters the battery receiver.
 */
class ShakeService : ForegroundService(
    "ca.norvatro.gsflog.Accelerometer.ShakeService",
    "Accelerometer",
    R.drawable.ic_gsflog_seul_sansombrage
) {
    /**
     * Everything here is static, so the output paths, current time and lock are shared by every
     * service instance and by callers that use updateWorkEvent without a running service.
     */
    companion object {
        const val DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"
        /**
         * Used as both the initial delay and the period of the log timer.
         */
        const val LOG_FILE_TIMER_INTERVAL_IN_SECONDS = 12

        /**
         * Set by logDbFile on every successful tick and read by backupTracklogFiles to skip the
         * database currently being written; null until the first tick writes.
         */
        private var _currentOutputPathDb: String? = null
        val currentOutputPathDb: String?
            get() = _currentOutputPathDb

        /**
         * Set by logTxtFile to the text file written by the latest tick.
         */
        private var _currentOutputPathTxt: String? = null

        private var _currentUTCTime: Date? = null
        /**
         * Published each tick from the same UTC time used for the log timestamp; stays null until
         * a tick gets that far.
         */
        var currentUTCTime: Date?
            get() = _currentUTCTime
            private set(value) {
                _currentUTCTime = value
            }
        /**
         * Formats timestamps in UTC whatever the device zone is, for both log rows and the map
         * file date.
         */
        private val _dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        /**
         * File names use the device zone captured when this formatter is built, so a new file
         * starts at local midnight while the timestamps inside it stay in UTC.
         */
        private val _outputFileDateFormat =
            SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }

        // lock objects
        private val _databaseLock = Object()
        /**
         * Starts only when both fine and coarse location are granted; otherwise it returns without
         * starting or reporting anything.
         */
        fun start(context: Context) {
            // Make sure we have access to location before starting
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                ForegroundService.startService(context, ShakeService::class.java)
            }
        }
        fun stop(context: Context) {
            ForegroundService.stopService(context, ShakeService::class.java)
        }

        /**
         * Every tracklog, text or database, lives directly in a GsfLog folder under
         * StorageManager.storagePath.
         */
        fun getTracklogFolder(): Path {
            return Paths.get(StorageManager.storagePath, "GsfLog").toAbsolutePath()
        }

        /**
         * listFiles returns null when the folder is missing, which yields an empty list; names
         * begin with the date, so name order is date order for a single machine and device.
         */
        fun getTracklogFilesDb(): List<String> {
            return getTracklogFolder().toFile().listFiles { file ->
                file.extension.equals("gsflogdb", ignoreCase = true)
            }?.sortedBy { it.name }?.map { it.absolutePath } ?: emptyList()
        }
        /**
         * Same listing as getTracklogFilesDb, but for the .gsflog text files.
         */
        fun getTracklogFilesTxt(): List<String> {
            return getTracklogFolder().toFile().listFiles { file ->
                file.extension.equals("gsflog", ignoreCase = true)
            }?.sortedBy { it.name }?.map { it.absolutePath } ?: emptyList()
        }

        /**
         * Finds every database file whose name date is a local calendar day touched by startTime
         * to endTime, then asks each one to update work type and comment over the whole range.
         */
        fun updateWorkEvent(
            context: Context,
            startTime: Date,
            endTime: Date,
            newWorkEvent: String,
            comment: String?
        ) {
            // Held on the same lock as the tick's insert, so a rewrite and a new row never run
            // against the databases at once.
            synchronized(_databaseLock) {
                val days: MutableList<Date> = mutableListOf()
                var currentTime: Date = startTime
                // days holds startTime, each one-day step that is still before endTime, and
                // endTime. If startTime is not before endTime the list is empty and no file is
                // updated.
                while (currentTime < endTime) {
                    days.add(currentTime)
                    val calendar = Calendar.getInstance()
                    calendar.time = currentTime
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    currentTime = calendar.time
                }
                // Adding endTime covers its day when it falls short of a full step; for example a
                // start at 22:00 and an end the next day at 21:00 gives only the start in the
                // loop, and endTime adds the second day.
                if (days.isNotEmpty()) {
                    days.add(endTime)
                }

                val tracklogs = getTracklogFilesDb()
                val tracklogsNeedingUpdating = mutableListOf<String>()
                for (tracklog in tracklogs) {
                    // Files whose names do not parse are skipped.
                    val tracklogInfo = getInfoFromTracklogFile(tracklog) ?: continue
                    for (day in days) {
                        // Uses the device zone because file names are dated in the device zone;
                        // MONTH is zero-based, hence the +1.
                        val calendar = Calendar.getInstance(TimeZone.getDefault())
                        calendar.time = day
                        if (tracklogInfo.Day == calendar.get(Calendar.DAY_OF_MONTH) &&
                            tracklogInfo.Month == calendar.get(Calendar.MONTH) + 1 &&
                            tracklogInfo.Year == calendar.get(Calendar.YEAR)
                        ) {
                            tracklogsNeedingUpdating.add(tracklog)
                            // Stops at the first matching day so a file is listed at most once.
                            break
                        }
                    }
                }
                // update database
                for (filePath in tracklogsNeedingUpdating) {
                    // use closes each database after its update.
                    ShakeDatabase.getInstance(context, filePath).use { db ->
                        db.updateWorkType(
                            startTime,
                            endTime,
                            newWorkEvent,
                            comment
                        )
                    }
                }
            }
        }

        /**
         * Values parsed from a tracklog file name; Month is 1-based.
         */
        data class TracklogFileInfo(
            val Year: Int,
            val Month: Int,
            val Day: Int,
            val MachineName: String
        )

        /**
         * The regex is searched anywhere in the name, so for a name of four digits, two, two, then
         * "Crane_77" it returns those numbers and machine "Crane"; names without that digit
         * pattern return null, and month and day are not range-checked here.
         */
        fun getInfoFromTracklogFile(filePath: String): TracklogFileInfo? {
            val fileName = File(filePath).nameWithoutExtension

            val pattern = Regex("(\\d\\d\\d\\d)_(\\d\\d)_(\\d\\d)_(.*)")
            val matchResult = pattern.find(fileName) ?: return null
            val groups = matchResult.groupValues

            val year = groups[1].toInt()
            val month = groups[2].toInt()
            val day = groups[3].toInt()
            var machine = groups[4]

            if (machine.contains("_")) {
                // Only the text before the first underscore is kept, so the device id that follows
                // the machine in generated names is dropped.
                machine = machine.split("_").first()
            }

            return TracklogFileInfo(year, month, day, machine)
        }

        /**
         * Takes the newest daysToQuery files and reverses them, so with 21 the result is up to 21
         * files ordered oldest to newest.
         */
        fun getRecentTracklogFilePaths(daysToQuery: Int) :  List<String> {
            return getTracklogFilesOrderedByDateDescending().take(daysToQuery).reversed()
        }

        /**
         * Sorts by the epoch millis of local midnight on the name date; unparseable names get -1
         * and sort last, while a parsed but impossible date such as month 13 makes
         * LocalDateTime.of throw.
         */
        fun getTracklogFilesOrderedByDateDescending() : Iterable<String> {
            return getTracklogFilesDb().sortedByDescending { filePath ->
                val fileInfo = getInfoFromTracklogFile(filePath)
                if (fileInfo != null) {
                    LocalDateTime
                        .of(fileInfo.Year, fileInfo.Month, fileInfo.Day, 0, 0)
                        .atZone(java.time.ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli()
                } else {
                    -1L
                }
            }
        }

        /**
         * Measures the absolute gap between now and the file date's midnight in whole days, so
         * files in the past or future count alike; a file 3 days and 5 hours old gives 3 and
         * passes for daysToQuery of 3.
         */
        private fun filterFile(filePath: String, daysToQuery: Int) : Boolean {
            val fileInfo = getInfoFromTracklogFile(filePath) ?: return false
            val fileDate = LocalDateTime.of(fileInfo.Year, fileInfo.Month, fileInfo.Day, 0, 0)

            val daysSince = java.time.Duration.between(
                LocalDateTime.now(),
                fileDate
            ).abs().toDays()

            return daysSince <= daysToQuery
        }
    }

    /**
     * Replaced in startTimer and cancelled in onDestroy.
     */
    private var _logFileTimer: Timer? = null
    /**
     * Assigned in onStart before the timer starts, so a tick never reads it uninitialized.
     */
    private lateinit var _shakeCounter: ShakeCounter
    /**
     * Empty until the first battery broadcast or after a parse failure; written by the receiver
     * and read by each tick.
     */
    private var _batteryInfo: String = ""

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
     * right away and then every change.
     */
    private val _batteryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            try {
                val present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                Log.i("BatteryLevel", "${intent.extras}")
                _batteryInfo = if (present) {
                    // Integer percentage, for example level 45 on scale 50 gives 90; a missing
                    // level or scale gives 0.
                    val percent = if (level >= 0 && scale > 0) (level * 100 / scale) else 0
                    "Battery Level: $percent%, Plugged: ${getPlugTypeString(plugged)}, " +
                            "Health: ${getHealthString(health)}, Status: ${getStatusString(status)}, " +
                            "Temp: ${temperature / 10.0}c"
                } else {
                    "Battery not present"
                }
            } catch (e: Exception) {
                // Any failure clears the summary rather than leaving stale text.
                _batteryInfo = ""
            }
        }

        // Unrecognized health codes fall back to their number.
        private fun getHealthString(health: Int): String {
            return when (health) {
                BatteryManager.BATTERY_HEALTH_COLD -> "COLD"
                BatteryManager.BATTERY_HEALTH_DEAD -> "DEAD"
                BatteryManager.BATTERY_HEALTH_GOOD -> "GOOD"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "OVERHEAT"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "OVER_VOLTAGE"
                BatteryManager.BATTERY_HEALTH_UNKNOWN -> "UNKNOWN "
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "UNSPECIFIED_FAILURE"
                else -> health.toString()
            }
        }

        private fun getPlugTypeString(plugged: Int): String {
            return when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> "AC"
                BatteryManager.BATTERY_PLUGGED_DOCK -> "DOCK"
                BatteryManager.BATTERY_PLUGGED_USB -> "USB"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
                // 0 means no power source is attached.
                0 -> "UNPLUGGED"
                else -> plugged.toString()
            }
        }

        private fun getStatusString(status: Int): String {
            return when(status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGING"
                BatteryManager.BATTERY_STATUS_FULL -> "FULL"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NOT_CHARGING"
                BatteryManager.BATTERY_STATUS_UNKNOWN -> "UNKNOWN"
                else -> status.toString()
            }
        }
    }

    /**
     * The counter must exist before the timer starts, because every tick reads it.
     */
    override fun onStart() {
        _shakeCounter = ShakeCounter(this)
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(_batteryReceiver, intentFilter)
        startTimer()
    }

    /**
     * Cancelling first keeps a repeated start from running two timers.
     */
    private fun startTimer() {
        cancelTimersIfNeeded()
        _logFileTimer = Timer()
        _logFileTimer!!.repeat(
            LOG_FILE_TIMER_INTERVAL_IN_SECONDS,
            LOG_FILE_TIMER_INTERVAL_IN_SECONDS,
            TimeUnit.SECONDS
        ) { logFileTimer_OnTick() }
    }

    /**
     * Each tick picks a UTC time, drains the shake counter, writes both files and may trigger the
     * daily backup; any failure is logged and the tick ends.
     */
    private fun logFileTimer_OnTick() {
        try {
            // Nothing is logged while first-time setup is still pending.
            if (AppSettings.instance.IsFirstTimeSetup) {
                return
            }

            // check if the user has modified the device time to the past.
            if(Time.deviceTimeBackwardsShiftDetected()) {
                LogManager.logMessage("backwards time shift detected", Level.SEVERE)
                // The flag is kept in settings, so it survives until a GPS fix clears it.
                AppSettings.instance.timeErrorDetected = true
            }

            // make sure we have some sort of gps fix before computing time
            // as this method is run every few seconds, the time should still be accurate
            val gpsLocation = LocationManager.currentLocation

            // With no fix and a suspected clock error the tick returns before draining the
            // counter, so shakes keep accumulating until a tick can log them.
            if (gpsLocation == null) {
                if(AppSettings.instance.timeErrorDetected) {
                    Log.e("GSFLOG_TEST", "device time assumed to be invalid. Not logging until gps fix")
                    return
                }
                // get correct time if gps fix is lost
                val calibratedCurrentTimeMillis = Calendar.getInstance().timeInMillis - AppSettings.instance.localTimeToUTCOffset
                _calendar.time = Date(calibratedCurrentTimeMillis)
            } else {
                // Each fix revalidates the device clock and can clear the error flag.
                AppSettings.instance.timeErrorDetected = !Time.validateDeviceTimeWithGpsTime(gpsLocation)
                _calendar.time = Date(gpsLocation.time)
                // Saved so later ticks without a fix can still correct the device clock.
                val localTimeToUTCOffset = Calendar.getInstance().timeInMillis - gpsLocation.time
                AppSettings.instance.localTimeToUTCOffset = localTimeToUTCOffset
            }

            // get gps accuracy
            var pdop : Double? = LocationManager.currentPDOP
            // Stays null without a fix, and the row then stores no satellite count.
            var satelliteCount : Int? = null
            if (gpsLocation != null) {
                satelliteCount = with(LocationManager) { gpsLocation.getSatelliteCount() }
            }


            // get shakes
            val shakes = _shakeCounter.getShakesAndReset()

            // Builds threshold:count pairs, for example "0.5:3,1.0:1".
            val shakeString = shakes.accumulatedShakesByThreshold.map { "${it.key}:${it.value}" }.joinToString(",") { it }

            // Create the log file format
            val dateTime = _dateFormat.format(_calendar.time)
            currentUTCTime = _calendar.time

            // Get Map Info
            var map = AppSettings.instance.map
            var mapDate: String? = null
            // The map file's modification time is logged in UTC; any failure leaves mapDate null.
            try {
                val mapPath =
                    Paths.get(GsfMap.mapStoragePath, map).toAbsolutePath().toString()
                val file = File(mapPath)
                if (file.exists()) {
                    val lastModified: Long = file.lastModified()
                    val date = Date(lastModified)
                    mapDate = _dateFormat.format(date)
                }

            } catch (e: Exception) {
                // ignore
            }

            // create tracklog directory
            val folder = getTracklogFolder().toFile()
            // mkdir creates only the last folder level, so the storage path must already exist.
            if (!folder.exists()) {
                folder.mkdir()
            }

            // create/write txt file
            val formattedOutputDate = _outputFileDateFormat.format(_calendar.time)
            // One file per local day, machine and device, so a new day or machine name starts new
            // files.
            val fileNameWithoutExtension =
                formattedOutputDate + "_" + AppSettings.instance.machine + "_" + DeviceID.deviceID

            var txtFileName = fileNameWithoutExtension + ".gsflog"
            var outputPathTxt = Paths.get(
                getTracklogFolder().toAbsolutePath().toString(),
                txtFileName
            ).toAbsolutePath()
            // The text file is written outside the lock, which only guards database access.
            logTxtFile(outputPathTxt, dateTime, gpsLocation, shakeString, shakes)

            // create/write db file
            var dbFileName = fileNameWithoutExtension + ".gsflogdb"
            var outputPathDb = Paths.get(
                getTracklogFolder().toAbsolutePath().toString(),
                dbFileName
            ).toAbsolutePath()

            // Shares the lock with updateWorkEvent.
            synchronized(_databaseLock) {
                // check if database is not in use, write data
                logDbFile(
                    outputPathDb.toAbsolutePath().toString(),
                    dateTime,
                    gpsLocation,
                    shakeString,
                    shakes,
                    pdop?.toFloat(),
                    satelliteCount,
                    map,
                    mapDate
                )
            }

            // daily backup
            backupTracklogFilesIfNeeded()

        }
        catch (e: SecurityException) {
            // Security exceptions are only logged; other exceptions are also rethrown when a
            // debugger is attached.
            ExceptionManager.logException("TracklogService.onTick", e)
        }
        catch (e: Exception){
            ExceptionManager.logException("TracklogService.onTick", e)
            if (Debug.isDebuggerConnected()) {
                throw e
            }
        }
    }

    /**
     * Appends one pipe-separated line; null values from a missing fix or missing shakes are
     * written as the text "null".
     */
    private fun logTxtFile(
        outputPathTxt: Path?, dateTime: String?, gpsLocation: Location?, shakeString: String?, shakes: ShakeCounter.Shake?
    ) {
        // outputPathTxt is always passed non-null from the tick.
        val file = File(outputPathTxt!!.toUri())
        if (!file.exists()) {
            file.createNewFile()
        }
        _currentOutputPathTxt = outputPathTxt.toString()
        // log file format
        val fileFragments = mutableListOf(
            AppSettings.instance.machine,
            dateTime,
            gpsLocation?.longitude.toString(),
            gpsLocation?.latitude.toString(),
            shakeString,
            shakes?.shakeX.toString(),
            shakes?.shakeY.toString(),
            shakes?.shakeZ.toString(),
            shakes?.errors.toString(),
            AppSettings.instance.lastCalibration.toString(),
            AppSettings.instance.typeMachine,
            DeviceID.deviceID,
            AppSettings.instance.currentWorkEventType ?: "",
            "",
            AppSettings.instance.worksiteName,
            AppSettings.instance.driverName,
            _batteryInfo
        )
        val str = fileFragments.joinToString("|")
        { it.toString() }
        Log.d("GSFLOG_TEST", str)
        // Opens in append mode, so each tick adds a line after the existing ones.
        FileOutputStream(file, true).use { outputStream ->
            OutputStreamWriter(outputStream).use { writer ->
                writer.write("${str}\n")
                writer.flush()
            }
            outputStream.flush()
        }
    }

    private fun logDbFile(
        outputPathDB: String, dateTime: String?, gpsLocation: Location?, shakeString: String?,
        shakes: ShakeCounter.Shake?, pdop: Float?, satelliteCount: Int?, mapName: String?, mapDate: String?
    ) {
        // Recorded before the insert, so backups skip this file even if the write then fails.
        _currentOutputPathDb = outputPathDB
        // calcul shake values
        val totalShakes = shakes?.accumulatedShakesByThreshold?.values?.sum() ?: 0
        // Count-weighted mean of the thresholds times 100, with negative thresholds counted as 0;
        // {0.5:3, 1.0:1} gives (1.5 + 1.0) / 4 * 100 = 62.5, stored as 62.
        val shakesGreaterThanZeroWeightedAverage =
            if (totalShakes == 0) 0.0 else
                shakes!!.accumulatedShakesByThreshold.map { (key, value) ->  (if (key >= 0) { key } else { 0.0 }) * value.toDouble()  }.sum() / totalShakes * 100

        // get description and delete for next log
        var workEventDescription = AppSettings.instance.currentWorkEventDescription
        // The description goes into this row only; clearing it means later rows get null until a
        // new one is set.
        if (!workEventDescription.isNullOrEmpty()) {
            AppSettings.instance.currentWorkEventDescription = null
        }

        var providerType = LocationManager.locationProviderType
        // Exhaustive over both provider types, so adding a type makes this when fail to compile.
        var providerTypeStr = when (providerType) {
            LocationProviderType.Internal -> "Internal"
            LocationProviderType.GsfGPS -> "GSFGPS"
        }

        var currentAlert = AlertManager.currentAlert
        var jsonCurrentAlert : String? = null
        // The active alert is stored as JSON, or null when none is active.
        if (currentAlert != null) {
            jsonCurrentAlert = Json.encodeToString(Alert.serializer(), currentAlert)
        }

        // Check if database file exists.
        // If it doesn't then this is the first time the file is being created, so the
        // connection details, version and device time are stored as well.
        val isNewDatabaseFile = !File(outputPathDB).exists()

        // write DB
        val db = ShakeDatabase.getInstance(this, outputPathDB)
        // Only disk I/O and read-only errors are caught here; any other exception reaches the
        // tick's handler.
        try {
            db.insertValues(
                DeviceID.deviceID,
                AppSettings.instance.machine,
                dateTime,
                gpsLocation?.longitude,
                gpsLocation?.latitude,
                shakeString!!,
                shakesGreaterThanZeroWeightedAverage.toInt(),
                AppSettings.instance.typeMachine,
                AppSettings.instance.currentWorkEventType,
                workEventDescription,
                AppSettings.instance.worksiteName,
                AppSettings.instance.driverName,
                _batteryInfo,
                pdop,
                satelliteCount,
                mapName,
                mapDate,
                providerTypeStr,
                jsonCurrentAlert,
                AppSettings.instance.proximityDistance,
                AppSettings.instance.machineWidth
            )
            // Only the first write to a new file stores the connection details, the app version
            // and the device time.
            if (isNewDatabaseFile) {
                // Joined one value per line; the password goes through Encryption.encodeString
                // before it is stored.
                val connectionDetails = listOf<Any?>(
                    AppSettings.instance.ftpAddress,
                    AppSettings.instance.ftpPort,
                    AppSettings.instance.ftpUser,
                    Encryption.encodeString(AppSettings.instance.ftpPassword),
                    AppSettings.instance.ftpFolder,
                    AppSettings.instance.pwdClientName
                ).joinToString("\n")

                db.setPWD(connectionDetails)
                db.setVersion(BuildConfig.VERSION_NAME)
                val deviceLocalTime = LocalDateTime.now().toString()
                // Stores the local device time with the current clock error flag so the file
                // records the clock state at creation.
                db.setDeviceTime(deviceLocalTime, AppSettings.instance.timeErrorDetected)
            }
        }
        catch (e: SQLiteDiskIOException) {
            // Both storage errors mark the instance for reopening instead of failing the tick.
            db.shouldReopenDatabase = true
        }
        catch (e: SQLiteReadOnlyDatabaseException) {
            db.shouldReopenDatabase = true
        }
    }

    /**
     * A single UTC calendar reused by every tick; it is set before any read, so its initial value
     * is never logged.
     */
    private val _calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    // ensures that backups are only run once per day.
    private val _rateLimiter = RateLimiter()

    /**
     * At most one backup a day; later ticks that day do nothing here.
     */
    private fun backupTracklogFilesIfNeeded() {
        _rateLimiter.executeOncePerDay{ backupTracklogFiles() }
    }

    /**
     * Zips each of the 21 newest database files, with its matching text file when one exists, into
     * a .zip named after the file, skipping names already backed up.
     */
    private fun backupTracklogFiles() {
        try {
            // get list of previously backed up files.
            val backedUpFiles = BackupManager.getExistingFiles(this)

            val filesToBackup = getRecentTracklogFilePaths(21)
            for (databaseFile in filesToBackup) {
                // Skips the file currently being written, whose contents are still growing.
                if (databaseFile == _currentOutputPathDb) {
                    continue
                }
                val db = File(databaseFile)
                val txt = File(
                    Paths.get(
                        getTracklogFolder().toAbsolutePath().toString(),
                        db.nameWithoutExtension + ".gsflog"
                    ).toAbsolutePath().toString()
                )
                val filesToZip = mutableListOf(db)
                if (txt.exists()) {
                    filesToZip.add(txt)
                }
                val zipFileName = db.nameWithoutExtension + ".zip"
                // Backup names are compared ignoring case, and an existing zip is never refreshed.
                val backupFileExists = backedUpFiles.any { File(it).name.equals(zipFileName, ignoreCase = true) }
                if (!backupFileExists) {
                    BackupManager.zipFileToBackupStorage(
                        this,
                        filesToZip,
                        zipFileName
                    )
                }
            }
        }
        catch (e: Exception) {
            // don't block the user from continuing.
            val errorMessage = getString(R.string.error_backup)
            // A failure stops the rest of this run; files already zipped stay backed up.
            ExceptionManager.logException(errorMessage, e)
            // get on UI thread
            val service = this
            // The message box is posted to the main looper so it is shown on the UI thread.
            Handler(Looper.getMainLooper()).post {
                showMessageBox(
                    ContextThemeWrapper(
                        service,
                        R.style.Theme_GsfLog_AlertDialog
                    ),
                    service.getString(R.string.error_backup) + "\n" + e.message,
                    service.getString(R.string.backup)
                )
            }
        }
    }

    /**
     * Safe to call before any timer exists because of the null check.
     */
    private fun cancelTimersIfNeeded() {
        _logFileTimer?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTimersIfNeeded()

        try {
            // Unregistering a receiver that is not registered throws, and that case is ignored
            // here.
            unregisterReceiver(_batteryReceiver)
        } catch (e: Exception) {
            // nothing the user can do about this, so ignore
        }
    }
}
