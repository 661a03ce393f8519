package ca.norvatro.gsflog.Alert

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsflibrary.Dialog.MessageDialog.Companion.showOverlay
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.databinding.LayoutHighSeverityAlertBinding
import ca.norvatro.gsflog.databinding.LayoutLowSeverityAlertBinding
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.alert.Alert
import ca.norvatro.gsfmap.alert.AlertSeverity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import ca.norvatro.gsfmap.alert.AlertManager as MapAlertManager

/**
 * Feeds the map's AlertManager from the settings: the alerts of the current basemap, the
 * proximity distance, the machine width and which buffers to show; then enables alerts.
 * Settings changes are passed on while the app runs. Each alert detected is shown over any screen,
 * in an overlay window as MessageDialog shows one: the high severity view for a High alert, the
 * low one otherwise, closed by its button or when the alert clears.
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

        private val _mainHandler = Handler(Looper.getMainLooper())
        private var _alertDialog: AlertDialog? = null

        private val _alertDetectedListener: (Alert) -> Unit = { alert -> _mainHandler.post { showAlert(alert) } }
        private val _alertClearedListener: () -> Unit = { _mainHandler.post { _alertDialog?.dismiss() } }

        fun initialize() {
            if (_isInitialized) return
            _isInitialized = true

            refreshSettings()
            refreshDataSource()
            AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)
            MapAlertManager.registerAlertDetectedListener(_alertDetectedListener)
            MapAlertManager.registerAlertClearedListener(_alertClearedListener)
            MapAlertManager.enabledAlerts()
        }

        private fun showAlert(alert: Alert) {
            _alertDialog?.dismiss()
            val context = ContextThemeWrapper(GsfMap.applicationContext, R.style.Theme_GsfLog_AlertDialog)
            val inflater = LayoutInflater.from(context)
            val type = context.resources.getStringArray(R.array.alert_types)[alert.type.ordinal]
            val view: View
            val btnClose: View
            if (alert.severity == AlertSeverity.High) {
                val binding = LayoutHighSeverityAlertBinding.inflate(inflater)
                alert.message?.let { binding.txtHeader.text = it }
                binding.lblAlertType.text = type
                view = binding.root
                btnClose = binding.btnClose
            } else {
                val binding = LayoutLowSeverityAlertBinding.inflate(inflater)
                alert.message?.let { binding.label.text = it }
                binding.lblAlertType.text = type
                view = binding.root
                btnClose = binding.btnClose
            }

            val dialog = MaterialAlertDialogBuilder(context).setView(view).create()
            btnClose.setOnClickListener { dialog.dismiss() }
            dialog.showOverlay()
            _alertDialog = dialog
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
