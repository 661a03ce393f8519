/*
 * Bootstraps app-wide singletons at startup and keeps the map, tracklog and location modules in
 * step with the stored settings. Logging starts first with an empty suffix, then the device ID and
 * settings are loaded, and logging is set up again with the version, machine and device ID. After
 * the listener is registered, every refresh method runs once to apply the current values. From
 * then on the listener sends each changed preference key to exactly one refresh method, which
 * copies one setting into a static manager field.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Accelerometer.PauseActivityDetector
import ca.norvatro.gsflog.Power.PowerManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.WorkEvent.WorkEventManager
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.TracklogManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

open class Application : android.app.Application() {

    companion object {
        private var _instance: Application? = null
        /**
         * _instance is set in init, so calling this before the Application object exists throws a
         * NullPointerException from !!.
         */
        fun getApplicationContext(): Context = _instance!!.applicationContext
        /**
         * The JvmName keeps this getter's JVM signature from clashing with the companion function
         * getApplicationContext().
         */
        @get:JvmName("applicationContextValue") val applicationContext: Context get() = getApplicationContext()
    }

    init {
        _instance = this
    }

    override fun onCreate() {
        super.onCreate()

        try {
            // Starting su can throw, for example when the binary is absent; that failure is only
            // logged and startup continues.
            val suProcess = Runtime.getRuntime().exec("su")
            // The wait happens on an IO coroutine so onCreate is not blocked. Closing stdin at
            // once sends the process no commands, and destroy in finally releases it whether
            // waitFor returns or throws.
            MainScope().launch(Dispatchers.IO) {
                try {
                    suProcess.outputStream.close()
                    suProcess.waitFor()
                } catch (e: Exception) {
                    Log.w("GSFLOG", "su process failed", e)
                } finally {
                    suProcess.destroy()
                }
            }
        } catch (e: Exception) {
            Log.w("GSFLOG", "su could not be started", e)
        }

        // This first setup lets DeviceID failures be logged; it is redone below once the machine
        // name and device ID are known.
        LogManager.initialize("GSFLOG", "")
        try {
            // A device ID failure is logged and swallowed; if logging also throws, that is dropped
            // too, so startup never stops here.
            DeviceID.initialize(this.applicationContext)
        } catch (exception: Exception) {
            try {
                LogManager.logException(exception)
            } catch (e: Exception) {
                // ignore
            }
        }

        // This must come before removeLegacyMapFromSettings and the second LogManager call,
        // because both read AppSettings.instance.
        AppSettings.initialize(this.applicationContext)
        this.removeLegacyMapFromSettings()
        // Refresh log manager with machine name
        LogManager.initialize("GSFLOG", "${BuildConfig.VERSION_NAME} ${AppSettings.instance.machine}-${DeviceID.getDeviceID()}")
        // Initialize exception manager
        ExceptionManager.initialize()

        // Initialize static modules
        GsfMap.initialize(this.applicationContext, StorageManager.mapsPath)
        Theme.initialize(this.applicationContext)
        PowerManager.initialize()
        WorkEventManager.initialize()
        PauseActivityDetector.initialize(this.applicationContext)
        KnoxManager.initialize(this.applicationContext)
        MainScope().launch(Dispatchers.IO) {
            // Runs without being awaited, so nothing after this line can rely on Time being ready.
            Time.initialize()
        }

        // Disable layer visibility settings
        MvtManager.useLayersVisibility = false

        // Enable tracklog
        TracklogManager.useTracklog = true

        // Apply saved settings
        AppSettings.instance.registerSettingsChangedListener(this.onSettingsChangedListener)
        // Each refresh copies the current stored value once at startup; after this only the
        // listener pushes changes.
        this.refreshLocationBufferOnOff()
        this.refreshLocationBufferSize()
        this.refreshTracklogMachineName()
        this.refreshTracklogDriverName()
        this.refreshTracklogEnabled()
        this.refreshTracklogColor()
        this.refreshTracklogDisplayType()
        this.refreshTracklogDaysToDisplay()
        this.refreshLocationProvider()
        this.refreshDisplayTracklogOtherMachines()
        this.refreshMachineNamesToHideOtherMachines()
    }

    private fun removeLegacyMapFromSettings() {
        // The match ignores case, so "area.GEO" is cleared too; maps with any other extension keep
        // their value.
        if (
            AppSettings.instance.map.endsWith(".geo", true) ||
            AppSettings.instance.map.endsWith(".geodatabase", true)
        ) {
            // Clear maps in legacy formats
            AppSettings.instance.map = ""
        }
    }

    /**
     * Keys not listed fall to else and change nothing, and a key must match exactly to be applied.
     */
    private val onSettingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "Machine" -> this.refreshTracklogMachineName()
            "DriverName" -> this.refreshTracklogDriverName()
            "TracklogDaysToDisplay" -> this.refreshTracklogDaysToDisplay()
            "LocationProviderType" -> this.refreshLocationProvider()
            "TracklogDisplayType" -> this.refreshTracklogDisplayType()
            "LocationBufferSize" -> this.refreshLocationBufferSize()
            "TracklogColor" -> this.refreshTracklogColor()
            "HiddenMachineUniqueIDs" -> this.refreshMachineNamesToHideOtherMachines()
            "DisplayTracklogOtherMachines" -> this.refreshDisplayTracklogOtherMachines()
            "ShowTracklog" -> this.refreshTracklogEnabled()
            "UseLocationBuffer" -> this.refreshLocationBufferOnOff()
            else -> {
                // Ignore the others
            }
        }
    }

    private fun refreshTracklogMachineName() {
        TracklogManager.machineName = AppSettings.instance.machine
    }

    private fun refreshTracklogDriverName() {
        TracklogManager.driverName = AppSettings.instance.driverName
    }

    private fun refreshLocationBufferOnOff() {
        LocationManager.bufferOnOff = AppSettings.instance.useLocationBuffer
    }

    private fun refreshLocationBufferSize() {
        LocationManager.bufferSize = AppSettings.instance.locationBufferSize
    }

    private fun refreshTracklogEnabled() {
        TracklogManager.showTracklog = AppSettings.instance.showTracklog
    }

    private fun refreshTracklogColor() {
        // Finds the enum entry whose hex equals the stored string; any unmatched value, including
        // an empty one, falls back to the first entry's code.
        val trackLogEntry = GeopackageManager.Color.entries.find {
            it.hex == AppSettings.instance.tracklogColor
        }
        TracklogManager.tracklogColor = (trackLogEntry ?: GeopackageManager.Color.entries.first()).code
    }

    private fun refreshTracklogDisplayType() {
        TracklogManager.displayType = AppSettings.instance.tracklogDisplayType
    }

    private fun refreshTracklogDaysToDisplay() {
        // Own and other machines' tracklogs share one days-to-display setting, so both are set
        // from the same value.
        TracklogManager.daysToDisplay = AppSettings.instance.tracklogDaysToDisplay
        OtherMachinesTracklogManager.daysToDisplay = AppSettings.instance.tracklogDaysToDisplay
    }

    private fun refreshLocationProvider() {
        LocationManager.locationProviderType = AppSettings.instance.locationProviderType
    }

    private fun refreshDisplayTracklogOtherMachines() {
        OtherMachinesTracklogManager.showOtherMachinesTracklog = AppSettings.instance.displayTracklogOtherMachines
    }

    private fun refreshMachineNamesToHideOtherMachines() {
        // Passes the stored hidden unique IDs through unchanged to select which other machines'
        // tracklogs are hidden.
        OtherMachinesTracklogManager.machineUniqueIDsToHide = AppSettings.instance.hiddenMachineUniqueIDs
    }
}
