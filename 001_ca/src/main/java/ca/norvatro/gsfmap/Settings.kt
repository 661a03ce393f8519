package ca.norvatro.gsfmap

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import mil.nga.sf.Point
import java.time.LocalDateTime

/**
 * The map engine's persisted state. It uses the app's default preferences file, the same one
 * AppSettings writes, so keys such as PurgeGeoGsfTileCache are shared.
 */
class Settings private constructor(context: Context) {
    companion object {
        private var _instance: Settings? = null

        fun initialize(context: Context) {
            if (_instance == null) _instance = Settings(context.applicationContext)
        }

        fun getInstance(): Settings = _instance!!
    }

    private val _sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun registerSettingsChangedListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        _sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterSettingsChangedListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        _sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    var purgeGeoGsfTileCache: Boolean
        get() = _sharedPreferences.getBoolean("PurgeGeoGsfTileCache", false)
        set(value) = _sharedPreferences.edit().putBoolean("PurgeGeoGsfTileCache", value).apply()

    var lastKnownLatitude: Double?
        get() = _sharedPreferences.getString("LastKnownLatitude", null)?.toDoubleOrNull()
        set(value) = _sharedPreferences.edit().putString("LastKnownLatitude", value?.toString()).apply()

    var lastKnownLongitude: Double?
        get() = _sharedPreferences.getString("LastKnownLongitude", null)?.toDoubleOrNull()
        set(value) = _sharedPreferences.edit().putString("LastKnownLongitude", value?.toString()).apply()

    /**
     * Stored as "x,y" pairs joined by ";".
     */
    private var _currentTracklineSegment: List<Point>? = null
    var currentTracklineSegment: List<Point>
        get() = _currentTracklineSegment ?: (_sharedPreferences.getString("CurrentTracklineSegment", "") ?: "")
            .split(';').filter { it.isNotEmpty() }
            .map { p -> p.split(',').let { Point(it[0].toDouble(), it[1].toDouble()) } }
            .also { _currentTracklineSegment = it }
        set(value) {
            _currentTracklineSegment = value
            _sharedPreferences.edit()
                .putString("CurrentTracklineSegment", value.joinToString(";") { "${it.x},${it.y}" }).apply()
        }

    var currentTracklineStartTimestamp: LocalDateTime?
        get() = _sharedPreferences.getString("CurrentTracklineStartTimestamp", null)?.let { LocalDateTime.parse(it) }
        set(value) = _sharedPreferences.edit().putString("CurrentTracklineStartTimestamp", value?.toString()).apply()
}
