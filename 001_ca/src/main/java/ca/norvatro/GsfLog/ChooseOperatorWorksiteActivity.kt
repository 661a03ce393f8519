/*
 * Collects the operator, worksite and work event type a user must set before moving on to
 * MainActivity, and shows the machine, the client and this device's Wi-Fi Direct name. Choosing an
 * operator can require a numeric code when AppSettings holds one code per driver name. The chosen
 * values are saved to AppSettings and WorkEventManager only when all three are filled in. A
 * settings listener is registered in onCreate and removed in onDestroy, and keeps the work event
 * field in step with the stored current work event. Background services start only once the base
 * activity reports that permissions have been received.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.content.SharedPreferences
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.Dialog.NumericInputDialog
import ca.norvatro.gsflog.FM.FMService
import ca.norvatro.gsflog.Power.PowerManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Transfer.Ftp.AutoTransferService
import ca.norvatro.gsflog.Transfer.WifiDirect.WifiDirectService
import ca.norvatro.gsflog.WorkEvent.WorkEventManager
import ca.norvatro.gsflog.WorkEvent.WorkEventTypeDialogFragment
import ca.norvatro.gsfmap.tracklog.TracklogManager
import java.io.FileNotFoundException
import java.util.logging.Level
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class ChooseOperatorWorksiteActivity : GsfLogActivity() {
    internal lateinit var _inputOperator: EditableListInput
    private lateinit var _inputWorksite: EditableListInput
    private lateinit var _inputWorkEvent: EditableListInput

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes null instead of savedInstanceState, so the base class gets no saved state and the
        // screen is rebuilt from AppSettings each time.
        super.onCreate(null)

        setContentView(R.layout.activity_choose_operator_worksite)
        _inputOperator = findViewById<EditableListInput>(R.id.inputOperator)
        _inputOperator.values = AppSettings.instance.driverNameList
        // When codes exist, the change is answered with false and the field is set only inside the
        // code dialog's callback once the entered code matches; otherwise true is returned.
        _inputOperator.setOnValueChangedListener { value ->
            if (AppSettings.instance.driverCodeList.size == AppSettings.instance.driverNameList.size) {
                NumericInputDialog.show(
                    this@ChooseOperatorWorksiteActivity,
                    getString(R.string.entrez_le_code)
                ) { code ->
                    val i: Int = AppSettings.instance.driverNameList.indexOf(value)
                    if (code == AppSettings.instance.driverCodeList.getOrNull(i)) _inputOperator.value =
                        value
                    else MessageDialog.show(
                        this@ChooseOperatorWorksiteActivity,
                        getString(R.string.code_invalide),
                        getString(R.string.operator)
                    )
                }
                return@setOnValueChangedListener false
            }
            true
        }
        _inputWorksite = findViewById<EditableListInput>(R.id.inputWorksite)
        _inputWorksite.setValue(AppSettings.instance.worksiteName)
        _inputWorksite.values = AppSettings.instance.worksiteList
        _inputWorkEvent = findViewById<EditableListInput>(R.id.inputWorkEvent)
        _inputWorkEvent.value = WorkEventManager.Factory.currentWorkEvent
        // Clicking the field opens the work event type dialog instead of editing it directly. The
        // field itself is refreshed by the settings listener when "CurrentWorkEventType" changes.
        _inputWorkEvent.setClickListenerOverride {
            val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
            val workEventsFragment =
                WorkEventTypeDialogFragment.getInstance(WorkEventManager.Factory.workEventTypes)
            workEventsFragment.show(ft, null)
        }
        // The listener property is declared further down, but property initializers run during
        // construction, so it is already set when onCreate runs.
        AppSettings.instance.registerSettingsChangedListener(_onSettingsChangedListener)

        val machineLabel = findViewById<TextView>(R.id.lbl_machine_name)
        machineLabel.setText(AppSettings.instance.machine)

        // The client label shows only for a non-empty name; otherwise it is hidden along with its
        // separator.
        if (AppSettings.instance.pwdClientName.length > 0) {
            findViewById<TextView>(R.id.lbl_client).setText(AppSettings.instance.pwdClientName)
        } else {
            findViewById<TextView>(R.id.lbl_client).setVisibility(View.GONE)
            findViewById<TextView>(R.id.lbl_separator).setVisibility(View.GONE)
        }

        // Show this device's Wi-Fi Direct name if it can be read within 5 seconds
        lifecycleScope.launch {
            try {
                // After 5000 ms withTimeout cancels the wait. invokeOnCancellation then closes the
                // channel, and the timeout exception reaches the catch below, so the label keeps
                // its layout text.
                val name = withTimeout(5000) {
                    suspendCancellableCoroutine<String?> { cc ->
                        val wifi = getSystemService(android.content.Context.WIFI_P2P_SERVICE) as WifiP2pManager
                        val channel = wifi.initialize(this@ChooseOperatorWorksiteActivity, mainLooper, null)
                        cc.invokeOnCancellation { runCatching { channel.close() } }
                        // Closes the channel before resuming. The name is null when no device info
                        // is returned.
                        wifi.requestDeviceInfo(channel) { device ->
                            channel.close()
                            cc.resume(device?.deviceName)
                        }
                    }
                }
                findViewById<TextView>(R.id.lbl_wifi_device_name).setText(name)
            }
            catch (e: Throwable) {
                LogManager.logMessage("Wi-Fi Direct device name unavailable: ${e.message}", Level.WARNING)
            }
        }

        val shutdownButton = findViewById<Button>(R.id.btn_shutdown)
        // Hides the button when shutdown is not supported, so it never gets a click handler.
        if (PowerManager.isShutdownSupported()) {
            shutdownButton.setOnClickListener { btnShutdown_OnClick() }
        } else { shutdownButton.setVisibility(View.GONE) }

        val okButton = findViewById<Button>(R.id.btn_ok)
        okButton.setOnClickListener { btnGo_OnClick() }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppSettings.instance.unregisterSettingsChangedListener(_onSettingsChangedListener)
    }

    private fun btnShutdown_OnClick() {
        lifecycleScope.launch {

            // Suspends until the dialog is answered. Comparing with true treats null, a cancel or
            // a dismissal as "no".
            val response = MessageDialog.showAsync(
                this@ChooseOperatorWorksiteActivity,
                getString(R.string.shutdown_device_confirmation),
                getString(R.string.shutdown),
                getString(R.string.shutdown_device),
                getString(R.string.cancel)
            )

            if (response == true) {
                LogManager.logMessage("User requested shutdown.", Level.INFO)
                PowerManager.shutdownDevice()
            }
        }
    }

    private fun btnGo_OnClick() {
        val operator: String? = _inputOperator.value
        val worksite: String? = _inputWorksite.value
        val workEventType: String? = _inputWorkEvent.value
        // Checks the fields in order and stops at the first empty or null one, so only one error
        // shows at a time.
        if (operator == null || operator.length == 0) {
            _inputOperator.setError(getString(R.string.required))
            return
        } else if (worksite == null || worksite.length == 0) {
            _inputWorksite.setError(getString(R.string.required))
            return
        } else if (workEventType == null || workEventType.length == 0) {
            _inputWorkEvent.setError(getString(R.string.required))
            return
        }

        // Saves the choices before starting MainActivity. This activity is not finished, so it
        // stays on the back stack.
        AppSettings.instance.driverName = operator
        AppSettings.instance.worksiteName = worksite
        WorkEventManager.Factory.currentWorkEvent = workEventType

        val intent = Intent(this@ChooseOperatorWorksiteActivity, MainActivity::class.java)
        startActivity(intent)
    }

    @Throws(FileNotFoundException::class)
    override fun initializeAfterPermissionsReceived() {
        super.initializeAfterPermissionsReceived()
        startServices()
    }

    private val _onSettingsChangedListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            if (key == null) return@OnSharedPreferenceChangeListener
            when (key) {
                "CurrentWorkEventType" -> _inputWorkEvent.value =
                    WorkEventManager.Factory.currentWorkEvent

                else -> {}
            }
        }

    /**
     * An empty body that never calls super, so saved view state is not restored into the inputs.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {}

    /**
     * Starts the shake, Wi-Fi Direct, auto-transfer, tracklog and FM services, in that order.
     */
    private fun startServices() {
        ShakeService.start(this)
        WifiDirectService.start(this)
        AutoTransferService.start(this)
        TracklogManager.startService(this)
        FMService.start(this)
    }
}
