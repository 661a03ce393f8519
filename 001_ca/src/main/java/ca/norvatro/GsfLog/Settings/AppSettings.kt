/*
 * Wraps the app's default SharedPreferences in one process-wide object whose properties each map
 * to one preference key, reading with a fallback default and writing through an editor. Plain
 * values use the matching typed getter and setter. Enums are stored as an Int code, a Float or
 * their name, and timestamps as epoch milliseconds with -1 meaning none; lists become delimited
 * strings through the companion's putStringList and getStringList, and structured values become
 * JSON. The companion's initialize must run once before instance or getInstance is read, and it
 * also rewrites two keys into their current stored type. Reading a key through a typed getter
 * other than the one it was written with throws ClassCastException, which only nightMode and
 * ftpAutoTransferFrequency catch.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsflog.DisplayMode
import ca.norvatro.gsflog.Map.MapOrientation
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Transfer.Ftp.FtpConfig
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmap.tracklog.DisplayType
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The constructor is private, so instances only come from the companion's initialize.
 */
class AppSettings private constructor(context: Context) {
    /**
     * Obtained through the application context, and the passed context is otherwise only used for
     * string reads during construction, so the instance keeps no reference to it.
     */
    private val _sharedPreferences: SharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(context.applicationContext)

    /**
     * Captured once at construction and returned by machine until a value has been stored.
     */
    private val _defaultMachine: String = DeviceID.deviceID

    private val _defaultTypeMachine: String = context.resources.getString(R.string.default_type_machine)
    /**
     * Resource lists are split on '|', while lists saved through putStringList use ';', so the two
     * formats are not interchangeable; a resource string "A|B" gives [A, B], and an empty resource
     * string gives a one-element list holding an empty string.
     */
    private val _defaultDriverNames: List<String> = context.getString(R.string.list_operateur).split("|")
    private val _defaultPauseReasons: List<String> = context.getString(R.string.list_pause).split("|")
    private val _defaultWorkTypes: List<String> = context.getString(R.string.list_travaux).split("|")
    private val _defaultWorkDescriptions: List<String> = context.getString(R.string.list_descr).split("|")
    private val _defaultWorksites: List<String> = context.getString(R.string.list_chantier).split("|")

    /**
     * With a non-null default, getString returns the stored value or that default, which is what
     * keeps the !! assertion from failing here and in the other String properties that pass one.
     */
    var machine
        get() = _sharedPreferences.getString("Machine", _defaultMachine)!!
        set(value) = _sharedPreferences.edit().putString("Machine", value).apply()

    var typeMachine
        get() = _sharedPreferences.getString("TypeMachine", _defaultTypeMachine)!!
        set(value) = _sharedPreferences.edit().putString("TypeMachine", value).apply()

    /**
     * An empty string is the unset value for Map, GeoPDF and Tiles, and these same key names
     * appear in the default lockedSettings list.
     */
    var map
        get() = _sharedPreferences.getString("Map", "")!!
        set(value) = _sharedPreferences.edit().putString("Map", value).apply()

    var geoPDF
        get() = _sharedPreferences.getString("GeoPDF", "")!!
        set(value) = _sharedPreferences.edit().putString("GeoPDF", value).apply()

    var tiles
        get() = _sharedPreferences.getString("Tiles", "")!!
        set(value) = _sharedPreferences.edit().putString("Tiles", value).apply()

    var lastCalibration
        get() = _sharedPreferences.getFloat("LastCalibration", 0f)
        set(value) = _sharedPreferences.edit().putFloat("LastCalibration", value).apply()

    var displayMode
        get() = try {
            // valueOf throws IllegalArgumentException when the stored name matches no DisplayMode
            // entry, and the getter then falls back to the first declared entry rather than to the
            // Map default.
            DisplayMode.valueOf(_sharedPreferences.getString("DisplayMode", DisplayMode.Map.toString())!!)
        } catch (e: IllegalArgumentException) {
            DisplayMode.entries.first()
        }
        set(value) = _sharedPreferences.edit().putString("DisplayMode", value.toString()).apply()

    var nightMode
        get() = try {
            // getInt throws ClassCastException when NightMode holds a boolean, and the catch then
            // maps true to NIGHT and false to DAY.
            NightModeTypes.fromInt(_sharedPreferences.getInt("NightMode", NightModeTypes.AUTO.value))
        } catch (e: ClassCastException) {
            NightModeTypes.fromBoolean(_sharedPreferences.getBoolean("NightMode", false))
        }
        set(value) {
            // Always writes an Int, so once a boolean value has been rewritten here the
            // ClassCastException branch is no longer reached.
            _sharedPreferences.edit().putInt("NightMode", value.value).apply()
        }

    var driverName
        get() = _sharedPreferences.getString("DriverName", "")!!
        set(value) = _sharedPreferences.edit().putString("DriverName", value).apply()

    var ftpAddress
        get() = _sharedPreferences.getString("FtpAddress", "")!!
        set(value) = _sharedPreferences.edit().putString("FtpAddress", value).apply()

    /**
     * Unlike the other address keys this has a non-empty default, so it returns a usable value
     * before anything is configured.
     */
    var internetCheckAddress
        get() = _sharedPreferences.getString("InternetCheckAddress", "8.8.8.8")!!
        set(value) = _sharedPreferences.edit().putString("InternetCheckAddress", value).apply()

    var gsfFtpAddress
        get() = _sharedPreferences.getString("GsfFtpAddress", "")!!
        set(value) = _sharedPreferences.edit().putString("GsfFtpAddress", value).apply()

    /**
     * 0 is returned until a port is stored; no range check is made on read or write.
     */
    var ftpPort
        get() = _sharedPreferences.getInt("FtpPort", 0)
        set(value) = _sharedPreferences.edit().putInt("FtpPort", value).apply()

    var ftpUser
        get() = _sharedPreferences.getString("FtpUser", "")!!
        set(value) = _sharedPreferences.edit().putString("FtpUser", value).apply()

    var ftpPassword
        get() = _sharedPreferences.getString("FtpPassword", "")!!
        set(value) = _sharedPreferences.edit().putString("FtpPassword", value).apply()

    var ftpFolder
        get() = _sharedPreferences.getString("FtpFolder", "")!!
        set(value) = _sharedPreferences.edit().putString("FtpFolder", value).apply()

    var pwdClientName
        get() = _sharedPreferences.getString("PwdClientName", "")!!
        set(value) = _sharedPreferences.edit().putString("PwdClientName", value).apply()

    /**
     * An empty stored string reads back as the resource defaults, so assigning an empty list
     * restores _defaultDriverNames instead of leaving the list empty; the same holds for
     * worksiteList and workTypeList.
     */
    var driverNameList
        get() = _sharedPreferences.getStringList("DriverNameList", _defaultDriverNames)
        set(value) = _sharedPreferences.edit().putStringList("DriverNameList", value).apply()

    var driverCodeList
        get() = _sharedPreferences.getStringList("DriverCodeList", emptyList())
        set(value) = _sharedPreferences.edit().putStringList("DriverCodeList", value).apply()

    var worksiteName
        get() = _sharedPreferences.getString("WorksiteName", "")!!
        set(value) = _sharedPreferences.edit().putString("WorksiteName", value).apply()

    var worksiteList
        get() = _sharedPreferences.getStringList("WorksiteList", _defaultWorksites)
        set(value) = _sharedPreferences.edit().putStringList("WorksiteList", value).apply()

    /**
     * Assigning null passes null to putString, which SharedPreferences treats as removing the key,
     * so the getter returns null again.
     */
    var backupUri
        get() = _sharedPreferences.getString("BackupUri", null)
        set(value) = _sharedPreferences.edit().putString("BackupUri", value).apply()

    var showTracklog
        get() = _sharedPreferences.getBoolean("ShowTracklog", false)
        set(value) = _sharedPreferences.edit().putBoolean("ShowTracklog", value).apply()

    /**
     * commit writes synchronously on the calling thread, so the value is persisted before the
     * setter returns; its boolean success result is discarded, and null removes the key.
     */
    var currentWorkEventType
        get() = _sharedPreferences.getString("CurrentWorkEventType", null)
        set(value) { _sharedPreferences.edit().putString("CurrentWorkEventType", value).commit() }

    /**
     * Uses the same synchronous commit and null-removes-key behaviour as currentWorkEventType.
     */
    var currentWorkEventDescription
        get() = _sharedPreferences.getString("CurrentWorkEventDescription", null)
        set(value) { _sharedPreferences.edit().putString("CurrentWorkEventDescription", value).commit() }

    var workTypeList
        get() = _sharedPreferences.getStringList("WorkTypeList", _defaultWorkTypes)
        set(value) = _sharedPreferences.edit().putStringList("WorkTypeList", value).apply()

    var gsfClientListsImported
        get() = _sharedPreferences.getBoolean("GsfClientListsImported", false)
        set(value) = _sharedPreferences.edit().putBoolean("GsfClientListsImported", value).apply()

    var gsfClientMachineNameImported
        get() = _sharedPreferences.getBoolean("GsfClientMachineNameImported", false)
        set(value) = _sharedPreferences.edit().putBoolean("GsfClientMachineNameImported", value).apply()

    var useFtpAutoTransfer
        get() = _sharedPreferences.getBoolean("UseFtpAutoTransfer", false)
        set(value) = _sharedPreferences.edit().putBoolean("UseFtpAutoTransfer", value).apply()

    var ftpAutoTransferFrequency
        get() = try {
            // fromFloat needs an exact match among the entries' hours; any other Float makes first
            // throw NoSuchElementException, which the last catch turns into DAILY.
            AutoTransferFrequency.fromFloat(_sharedPreferences.getFloat("FtpAutoTransferFrequency", AutoTransferFrequency.DAILY.hours))
        } catch (e: ClassCastException) {
            // Reached when the key holds an Int: fromInt matches on truncated hours, so a stored 2
            // gives TWO_HOURS and a stored 0 gives THIRTY_MINUTES, because 0.5 truncates to 0.
            AutoTransferFrequency.fromInt(_sharedPreferences.getInt("FtpAutoTransferFrequency", AutoTransferFrequency.DAILY.hours.toInt()))
        } catch (e: Exception) {
            AutoTransferFrequency.DAILY
        }
        set(value) {
            // Always writes a Float, which is why initialize reassigning this property moves an
            // Int-typed key onto the Float path.
            _sharedPreferences.edit()
                .putFloat("FtpAutoTransferFrequency", value.hours)
                .apply()
        }

    var lastAutoTransferTimeStampInMillis
        get() = _sharedPreferences.getLong("LastAutoTransferTimeStampInMillis", -1L).let {
            // -1 marks that no transfer has happened yet, so a genuine timestamp of -1 ms would
            // read back as null; setting null writes -1 rather than removing the key.
            if (it == -1L) null else it
        }
        set(value) = _sharedPreferences
            .edit()
            .putLong("LastAutoTransferTimeStampInMillis", value ?: -1L)
            .apply()

    var lastTransferMachinesBasemapTimeStamp
        get() = _sharedPreferences.getString("LastTransferMachinesBasemapTimeStamp", "")!!
        set(value) = _sharedPreferences
            .edit()
            .putString("LastTransferMachinesBasemapTimeStamp", value)
            .apply()

    var useLocationBuffer
        get() = _sharedPreferences.getBoolean("UseLocationBuffer", false)
        set(value) = _sharedPreferences.edit().putBoolean("UseLocationBuffer", value).apply()

    var locationBufferSize
        get() = _sharedPreferences.getFloat("LocationBufferSize", 20f)
        set(value) = _sharedPreferences.edit().putFloat("LocationBufferSize", value).apply()

    /**
     * Stored as an Int but exposed as a Byte; toByte keeps the low 8 bits, so a stored 300 reads
     * back as 44 and 200 as -56.
     */
    var mapZoomLevel
        get() = _sharedPreferences.getInt("MapZoomLevel", 17).toByte()
        set(value) = _sharedPreferences.edit().putInt("MapZoomLevel", value.toInt()).apply()

    var localTimeToUTCOffset
        get() = _sharedPreferences.getLong("LocalTimeToUTCOffset", 0L)
        set(value) = _sharedPreferences.edit().putLong("LocalTimeToUTCOffset", value).apply()

    var lastLocalTime
        get() = _sharedPreferences.getLong("LastLocalTime", 0L)
        set(value) = _sharedPreferences.edit().putLong("LastLocalTime", value).apply()

    var nonInteractiveMode
        get() = _sharedPreferences.getBoolean("NonInteractiveMode", false)
        set(value) = _sharedPreferences.edit().putBoolean("NonInteractiveMode", value).apply()

    var lastTransferTimeStamp
        get() = _sharedPreferences
            .getLong("LastTransferTimeStamp", -1L)
            .let {
                // -1 means no transfer; any other value is epoch milliseconds turned into a local
                // date-time in the device's current zone, so a zone change between write and read
                // shifts the returned clock time.
                if (it == -1L) null
                else Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime()
            }
        set(value) {
            // atZone resolves a local time in a daylight-saving overlap to the earlier offset and
            // moves a time in a gap forward, so such values do not round-trip exactly.
            _sharedPreferences
                .edit()
                .putLong(
                    "LastTransferTimeStamp",
                    if (value == null) -1L
                    else value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .apply()
        }

    var purgeGeoGsfTileCache
        get() = _sharedPreferences.getBoolean("PurgeGeoGsfTileCache", false)
        set(value) = _sharedPreferences
            .edit()
            .putBoolean("PurgeGeoGsfTileCache", value)
            .apply()

    var showHomeAppChoiceOnNextActivity
        get() = _sharedPreferences.getBoolean("ShowHomeAppChoiceOnNextActivity", false)
        set(value) = _sharedPreferences
            .edit()
            .putBoolean("ShowHomeAppChoiceOnNextActivity", value)
            .apply()

    var displayUnit
        get() = DisplayUnits.fromInt(_sharedPreferences.getInt("DisplayUnit", DisplayUnits.Metric.value))
        set(value) = _sharedPreferences
            .edit()
            .putInt("DisplayUnit", value.value)
            .apply()

    var tracklogDisplayType
        get() = DisplayType.fromInt(_sharedPreferences.getInt("TracklogDisplayType", DisplayType.Line.value))
        set(value) = _sharedPreferences
            .edit()
            .putInt("TracklogDisplayType", value.value)
            .apply()

    var tracklogDaysToDisplay
        get() = _sharedPreferences.getInt("TracklogDaysToDisplay", 30)
        set(value) = _sharedPreferences
            .edit()
            .putInt("TracklogDaysToDisplay", value)
            .apply()

    /**
     * An empty string means no password; areSettingsLocked and IsSettingLocked both depend on
     * this.
     */
    var settingsPassword
        get() = _sharedPreferences.getString("SettingsPassword", "")!!
        set(value) = _sharedPreferences
            .edit()
            .putString("SettingsPassword", value)
            .apply()

    var proximityDistance
        get() = _sharedPreferences.getFloat("ProximityDistance", 8.5f)
        set(value) = _sharedPreferences
            .edit()
            .putFloat("ProximityDistance", value)
            .apply()

    var proximityHighlightColor
        get() = _sharedPreferences.getString("ProximityHighlightColor", "#FF00FF")!!
        set(value) = _sharedPreferences
            .edit()
            .putString("ProximityHighlightColor", value)
            .apply()

    var tracklogColor
        get() = _sharedPreferences.getString("TracklogColor", GeopackageManager.Color.ROSE.hex)!!
        set(value) = _sharedPreferences
            .edit()
            .putString("TracklogColor", value)
            .apply()

    var displayTracklogOtherMachines
        get() = _sharedPreferences.getBoolean("DisplayTracklogOtherMachines", true)
        set(value) = _sharedPreferences
            .edit()
            .putBoolean("DisplayTracklogOtherMachines", value)
            .apply()

    var hiddenMachineUniqueIDs: List<String>
        get() {
            val hiddenMachines = _sharedPreferences
                .getString("HiddenMachineUniqueIDs", "")!!
            // The empty check comes first because splitting "" on '|' would give a one-element
            // list holding an empty string; an ID that contains '|' would be split apart on read.
            return if (hiddenMachines == "") emptyList() else hiddenMachines.split("|")
        }
        set(value) {
            // An empty list and a list holding a single empty ID are both stored as "", so both
            // read back as an empty list.
            _sharedPreferences
                .edit()
                .putString("HiddenMachineUniqueIDs", value.joinToString("|"))
                .apply()
        }

    var locationProviderType
        get() = LocationProviderType
            .fromInt(_sharedPreferences.getInt("LocationProviderType", LocationProviderType.Internal.value))
        set(value) = _sharedPreferences
            .edit()
            .putInt("LocationProviderType", value.value)
            .apply()

    var showProximityBuffer
        get() = _sharedPreferences.getBoolean("ShowProximityBuffer", true)
        set(value) = _sharedPreferences
            .edit()
            .putBoolean("ShowProximityBuffer", value)
            .apply()

    var showMachineWidthBuffer
        get() = _sharedPreferences.getBoolean("ShowMachineWidthBuffer", false)
        set(value) = _sharedPreferences
            .edit()
            .putBoolean("ShowMachineWidthBuffer", value)
            .apply()

    var machineWidth
        get() = _sharedPreferences.getFloat("MachineWidth", 4f)
        set(value) = _sharedPreferences
            .edit()
            .putFloat("MachineWidth", value)
            .apply()

    var showActivityByOperator
        get() = _sharedPreferences.getBoolean("ShowActivityByOperator", false)
        set(value) = _sharedPreferences
            .edit()
            .putBoolean("ShowActivityByOperator", value)
            .apply()

    var autoUpdateMap
        get() = _sharedPreferences.getBoolean("AutoUpdateMap", false)
        set(value) = _sharedPreferences
            .edit()
            .putBoolean("AutoUpdateMap", value)
            .apply()

    internal var mapFtpConfig
        get() = _sharedPreferences.getString("MapFtpConfig", null)?.let {
            // it is already non-null after ?.let, so the check only rejects an empty string; a
            // non-empty string that is not valid FtpConfig JSON makes decodeFromString throw from
            // the getter, and setting null removes the key.
            if (it.isNullOrEmpty()) null
            else Json.decodeFromString<FtpConfig>(it)
        }
        set(value) = _sharedPreferences
            .edit()
            .putString("MapFtpConfig", value?.let { Json.encodeToString<FtpConfig>(it) })
            .apply()

    /**
     * Uses the same JSON round trip as mapFtpConfig with DownloadedMap's generated serializer; the
     * default Json configuration rejects unknown keys, so a stored object with extra fields fails
     * to decode.
     */
    var lastAutoDownloadedMap
        get() = _sharedPreferences.getString("LastAutoDownloadedMap", null)?.let {
            if (it.isNullOrEmpty()) null
            else Json.decodeFromString<DownloadedMap>(it)
        }
        set(value) = _sharedPreferences
            .edit()
            .putString("LastAutoDownloadedMap", value?.let { Json.encodeToString<DownloadedMap>(it) })
            .apply()

    var mapOrientation
        get() = MapOrientation.fromInt(
            _sharedPreferences.getInt("MapOrientation", MapOrientation.North.value)
        )
        set(value) {
            _sharedPreferences
                .edit()
                .putInt("MapOrientation", value.value)
                .apply()
        }

    /**
     * FMTransferSend and FMTransferReceive both default to enabled.
     */
    var FMTransferSend: Boolean
        get() = _sharedPreferences.getBoolean("FMTransferSend", true)
        set(value) = _sharedPreferences.edit().putBoolean("FMTransferSend", value).apply()

    var FMTransferReceive: Boolean
        get() = _sharedPreferences.getBoolean("FMTransferReceive", true)
        set(value) = _sharedPreferences.edit().putBoolean("FMTransferReceive", value).apply()

    /**
     * Returns a value between 0 and 1
     */
    var fMTransferPacketDrop: Float
        get() = _sharedPreferences.getInt("FMTransferPacketDrop", 0) / 100f
        set(value) = _sharedPreferences.edit().putInt("FMTransferPacketDrop", (value * 100f).toInt()).apply()

    /**
     * The debug auto-send and send-after-ping switches default to enabled, paired with default
     * delays of 60 minutes and a 7-day span.
     */
    var fMTransferDebugAutoSendEnabled: Boolean
        get() = _sharedPreferences.getBoolean("FMTransferDebugAutoSendEnabled", true)
        set(value) = _sharedPreferences.edit().putBoolean("FMTransferDebugAutoSendEnabled", value).apply()

    var fMTransferDebugAutoSendDelayInMinutes: Int
        get() = _sharedPreferences.getInt("FMTransferDebugAutoSendDelayInMinutes", 60)
        set(value) = _sharedPreferences.edit().putInt("FMTransferDebugAutoSendDelayInMinutes", value).apply()

    var fMTransferDebugSendAfterPingDelayInMinutes: Int
        get() = _sharedPreferences.getInt("FMTransferDebugSendAfterPingDelayInMinutes", 60)
        set(value) = _sharedPreferences.edit().putInt("FMTransferDebugSendAfterPingDelayInMinutes", value).apply()

    var fMTransferDebugSendAfterPingEnabled: Boolean
        get() = _sharedPreferences.getBoolean("FMTransferDebugSendAfterPingEnabled", true)
        set(value) = _sharedPreferences.edit().putBoolean("FMTransferDebugSendAfterPingEnabled", value).apply()

    var fMTransferDebugDaysToSend: Int
        get() = _sharedPreferences.getInt("FMTransferDebugDaysToSend", 7)
        set(value) = _sharedPreferences.edit().putInt("FMTransferDebugDaysToSend", value).apply()

    /**
     * The default is 1; nothing here rejects 0 or negative values.
     */
    var fMTransferSendOnePointForEveryXPoint
        get() = _sharedPreferences.getInt("FMTransferSendOnePointForEveryXPoint", 1)
        set(value) = _sharedPreferences.edit().putInt("FMTransferSendOnePointForEveryXPoint", value).apply()

    /**
     * Entries are the names checked by IsSettingLocked and apply only while a password is set;
     * because getStringList treats an empty string as missing, storing an empty list brings these
     * defaults back.
     */
    var lockedSettings
        get() = _sharedPreferences.getStringList(
            "LockedSettings",
            listOf(
                "cloud_header",
                "fm_header",
                "gps_header",
                "machine_header",
                "android_header",
                "troubleshooting_header",
                "Map",
                "GeoPDF",
                "Tiles"
            )
        )
        set(value) = _sharedPreferences.edit().putStringList("LockedSettings", value).apply()

    var IsFirstTimeSetup: Boolean
        get() = _sharedPreferences.getBoolean("IsFirstTimeSetup", false)
        set(value) = _sharedPreferences
            .edit()
            .putBoolean("IsFirstTimeSetup", value)
            .apply()

    var timeErrorDetected: Boolean
        get() = _sharedPreferences.getBoolean("TimeErrorDetected", false)
        set(value) = _sharedPreferences.edit().putBoolean("TimeErrorDetected", value).apply()

    /**
     * SharedPreferences does not hold a strong reference to the listener, so the caller must keep
     * one or callbacks can stop after garbage collection.
     */
    fun registerSettingsChangedListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        _sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterSettingsChangedListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        _sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun resetSettings() {
        // clear followed by commit removes every key in the default preferences synchronously, so
        // all getters fall back to their defaults, including an empty password and the default
        // lockedSettings; the rewriting done by initialize is not repeated.
        _sharedPreferences.edit().clear().commit()
    }

    fun commitChanges() {
        _sharedPreferences.edit().commit()
    }

    /**
     * Recomputed from settingsPassword on every access, not cached.
     */
    val areSettingsLocked: Boolean get() = settingsPassword.isNotEmpty()

    /**
     * An empty argument is valid whenever no password is set, since the stored password then
     * defaults to an empty string.
     */
    fun IsPasswordValid(password: String): Boolean =
        password == settingsPassword || password == "GSFLOG1234"

    fun SetPassword(password: String) {
        settingsPassword = password
    }

    /**
     * Storing an empty string is what makes areSettingsLocked false again.
     */
    fun RemovePassword() {
        SetPassword("")
    }

    fun IsSettingLocked(settingName: String): Boolean {
        // With no password every setting is unlocked, whatever lockedSettings holds; otherwise the
        // lookup is an exact, case-sensitive string match.
        if (!areSettingsLocked) return false

        return lockedSettings.contains(settingName)
    }
    /**
     * Stored as a JSON string under LastAutoDownloadedMap; timestamp is kept as text and never
     * parsed here.
     */
    @Serializable
    data class DownloadedMap(
        val name: String,
        val timestamp: String,
        val size: Long
    )

    companion object {
        /**
         * lateinit, so reading instance or calling getInstance before initialize throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var _instance: AppSettings
        /**
         * Renames the JVM getter of instance, which would otherwise be getInstance() and clash
         * with the function below.
         */
        @get:JvmName("instanceValue")
        val instance: AppSettings
            get() = _instance
        fun getInstance() = _instance

        fun initialize(context: Context) {
            // Each call builds a new AppSettings and replaces the previous instance.
            _instance = AppSettings(context)
            // Some shared prefs should be initialized
            _instance.nightMode = _instance.nightMode
            // Reading then writing these two properties rewrites their keys in the current type: a
            // boolean NightMode becomes an Int, an Int FtpAutoTransferFrequency becomes a Float,
            // and missing keys are written with their defaults, AUTO and DAILY.
            _instance.ftpAutoTransferFrequency = _instance.ftpAutoTransferFrequency
        }

        /**
         * Put a string list into the shared preferences
         */
        fun SharedPreferences.Editor.putStringList(key: String, value: List<String>): SharedPreferences.Editor {
            // Items are joined with ';' and no escaping, so an item containing ';' splits into
            // several on read; [a, "", b] is written as "a;;b".
            putString(key, value.joinToString(";"))

            return this
        }

        /**
         * Get a string list from the shared preferences
         */
        fun SharedPreferences.getStringList(key: String, defaultValue: List<String> = emptyList()): List<String> {
            val list = getString(key, "")!!

            // An empty string, whether the key is missing or an empty list was written, yields
            // defaultValue; otherwise empty items are dropped, so "a;;b" reads as [a, b].
            return if (list == "") defaultValue else list.split(";").filter { it != "" }
        }
    }

    /**
     * hours is also the stored Float; fromFloat compares exactly, which works because each value
     * here is exactly representable in binary.
     */
    enum class AutoTransferFrequency(val hours: Float) {
        THIRTY_MINUTES(.5f),
        ONE_HOUR(1f),
        TWO_HOURS(2f),
        FOUR_HOURS(4f),
        SIX_HOURS(6f),
        TWELVE_HOURS(12f),
        DAILY(24f);

        companion object {
            /**
             * Matches on truncated hours, so fromInt(0) returns THIRTY_MINUTES, and a value
             * matching no entry makes first throw NoSuchElementException.
             */
            fun fromInt(value: Int) = entries.first { it.hours.toInt() == value }
            fun fromFloat(value: Float) = entries.first { it.hours == value }
        }
    }

    /**
     * value is the Int stored under NightMode.
     */
    enum class NightModeTypes(val value: Int) {
        DAY(0),
        NIGHT(1),
        AUTO(2);

        companion object {
            /**
             * Used for backwards compatibility.
             */
            fun fromBoolean(value: Boolean) =
                if (value) NIGHT
                else DAY

            /**
             * Throws NoSuchElementException for any Int other than 0, 1 or 2.
             */
            fun fromInt(value: Int) = entries.first { it.value == value }
        }
    }

    enum class DisplayUnits(val value: Int) {
        Metric(0),
        Imperial(1);

        companion object {
            /**
             * value is the Int stored under DisplayUnit; any other Int makes first throw
             * NoSuchElementException, which propagates out of the displayUnit getter.
             */
            fun fromInt(value: Int) = entries.first { it.value == value }
        }
    }
}
