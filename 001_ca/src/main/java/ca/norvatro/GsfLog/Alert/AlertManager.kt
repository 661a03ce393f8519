package ca.norvatro.gsflog.Alert

import android.content.SharedPreferences
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.GsfMap
import java.io.File
import ca.norvatro.gsfmap.alert.AlertManager as MapAlertManager

/**
 * Feeds the map's AlertManager from the settings: the alerts of the current basemap, the
 * proximity distance, the machine width and which buffers to show; then enables alerts.
 * Settings changes are passed on while the app runs.
 */
class AlertManager {
    companion object {
        private var _isInitialized = false

        private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "Map" -> refreshDataSource()
                "ProximityDistance", "ShowProximityBuffer", "ShowMachineWidthBuffer", "MachineWidth" -> refreshSettings()
            }
        }

        fun initialize() {
            if (_isInitialized) return
            _isInitialized = true

            refreshSettings()
            refreshDataSource()
            AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)
            MapAlertManager.enabledAlerts()
        }

        private fun refreshSettings() {
            val settings = AppSettings.instance
            MapAlertManager.proximityDistance = settings.proximityDistance.toDouble()
            MapAlertManager.showProximityBuffer = settings.showProximityBuffer
            MapAlertManager.machineWidth = settings.machineWidth.toDouble()
            MapAlertManager.showMachineWidth = settings.showMachineWidthBuffer
        }

        /** The current basemap's file in the maps folder, or none. */
        private fun refreshDataSource() {
            val map = AppSettings.instance.map
            val path = File(GsfMap.mapStoragePath, map)
            MapAlertManager.setDataSource(GsfMap.applicationContext, if (map.isNotEmpty() && path.exists()) path.absolutePath else null)
        }
    }
}
