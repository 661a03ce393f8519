package ca.norvatro.gsfmap

import android.location.Location
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/**
 * The map engine keeps its state in companions, which outlive Robolectric's per-test reset: this
 * clears that state and starts the engine as the app does, on a new map folder (so a new
 * data.gpkg made by GeopackageManager).
 */
object MapTestSupport {
    private fun setStatic(owner: Class<*>, name: String, value: Any?) {
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    private fun clearRateLimiter(owner: Class<*>, name: String) {
        val limiter = owner.getDeclaredField(name).apply { isAccessible = true }.get(null)
        limiter.javaClass.getDeclaredField("_lastExecutionTime").apply { isAccessible = true }.set(limiter, null)
    }

    /** A new start of the app: a new process (fresh state) on the given map folder or a new one. */
    fun initializeMap(existingFolder: File? = null): File {
        setStatic(GsfMap::class.java, "_initialized", false)
        setStatic(GsfMap::class.java, "_initializedAfterPermissions", false)
        setStatic(GeopackageManager::class.java, "_geopackage", null)
        setStatic(Settings::class.java, "_instance", null)
        setStatic(LocationManager::class.java, "_isInitialized", false)
        setStatic(LocationManager::class.java, "_locationProvider", null)
        setStatic(TracklogManager::class.java, "_lastLocation", null)
        setStatic(TracklogManager::class.java, "_lastSaveTimestamp", null)
        clearRateLimiter(TracklogManager::class.java, "_rateLimiter")
        clearRateLimiter(OtherMachinesTracklogManager::class.java, "rateLimiter")

        val folder = existingFolder ?: Files.createTempDirectory("gsfmaps").toFile()
        val context = RuntimeEnvironment.getApplication()
        GsfMap.initialize(context, folder.absolutePath)
        GsfMap.initializeAfterPermissionsReceived(context)
        return folder
    }

    /** A fix metresNorth / metresEast from 46.8 N, 71.2 W, at timeSeconds. */
    fun location(metresNorth: Double, metresEast: Double, timeSeconds: Long): Location =
        Location("test").apply {
            latitude = 46.8 + metresNorth / 111_132.0
            longitude = -71.2 + metresEast / (111_320.0 * Math.cos(Math.toRadians(46.8)))
            time = 1_700_000_000_000L + timeSeconds * 1000
        }
}
