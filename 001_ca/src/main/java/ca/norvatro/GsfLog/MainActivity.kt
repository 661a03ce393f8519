/*
 * The app's main screen. It wires the top-bar buttons to dialogs, other activities and coroutines,
 * switches the display container between the map and the day-activity charts according to the
 * saved display mode, and polls device status once a second while the window has focus.
 * AppSettings is the shared state: button labels and the shown fragment follow it, and a
 * settings-change listener registered in onCreate and removed in onDestroy keeps them in step. The
 * battery receiver uses the same pairing. Pause-detector callbacks are set in onResume and cleared
 * in onPause. The cloud transfer runs in lifecycleScope, maps each failure type to its own message
 * dialog, and hides its progress dialog on every exit path.
 */
package ca.norvatro.gsflog

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Bundle
import android.os.OperationCanceledException
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.Accelerometer.PauseActivityDetector
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.DayActivityChart.DayActivityChartDialogFragment
import ca.norvatro.gsflog.DayActivityChart.DayActivityChartsFragment
import ca.norvatro.gsflog.FM.FMService
import ca.norvatro.gsflog.Feature.FeatureDialogFragment
import ca.norvatro.gsflog.Map.MapFragment
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Settings.SettingsActivity
import ca.norvatro.gsflog.Transfer.Ftp.AutoTransferService
import ca.norvatro.gsflog.Transfer.Ftp.CloudSftpTransfer
import ca.norvatro.gsflog.Transfer.Ftp.DownloadProgressCheck
import ca.norvatro.gsflog.Transfer.Ftp.FtpConnectionException
import ca.norvatro.gsflog.Transfer.Ftp.FtpFolderException
import ca.norvatro.gsflog.Transfer.Ftp.FtpListFilesException
import ca.norvatro.gsflog.Transfer.Ftp.FtpLoginException
import ca.norvatro.gsflog.Transfer.TransferManager
import ca.norvatro.gsflog.Transfer.WifiDirect.WifiDirectService
import ca.norvatro.gsflog.WorkEvent.WorkEventFragment
import ca.norvatro.gsflog.WorkEvent.WorkEventManager
import ca.norvatro.gsflog.WorkEvent.WorkEventPauseDialogFragment
import ca.norvatro.gsfmap.Timer
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.capture.CaptureResult
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import com.google.android.material.button.MaterialButton
import java.io.FileNotFoundException
import java.net.InetAddress
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("WeakerAccess")
class MainActivity : GsfLogActivity() {

    companion object {
        /**
         * Kept in the companion object, so every instance shares it. A result delivered to a
         * recreated activity still resumes the continuation stored by the instance that launched
         * the request. Only the latest launch is held, because a new launch overwrites it.
         */
        private var _currentActivityResultContinuation: CancellableContinuation<Intent>? = null
    }

    //////////////////////////////////////////
    // GUI
    //////////////////////////////////////////
    private lateinit var _dataView: View
    private lateinit var _dividerVertical: View
    private lateinit var _displayFragmentView: View
    private lateinit var _btnDynamicView: View
    private lateinit var _imgTimer: ImageView
    private lateinit var _btnTimeError: Button
    private lateinit var _imgFM: ImageView
    internal lateinit var _imgCloud: ImageView
    private lateinit var _imgBatteryAlert: ImageView
    private lateinit var _btnOperator: MaterialButton
    private lateinit var _btnWorksite: MaterialButton
    private lateinit var _btnFMTransfer: MaterialButton

    //////////////////////////////////////////
    // Fragments
    //////////////////////////////////////////
    private lateinit var _mapFragment: MapFragment
    private lateinit var _dayActivityChartsFragment: DayActivityChartsFragment

    //////////////////////////////////////////
    // System
    //////////////////////////////////////////
    private var _timerCheck: Timer? = null
    private lateinit var _powerManager: PowerManager

    //////////////////////////////////////////
    // Others
    //////////////////////////////////////////
    private lateinit var _batteryManager: BatteryManager

    /**
     * setContentView must run before any findViewById below. The receivers and settings listener
     * registered here are released in onDestroy.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        _powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        //////////////////////////////////////////
        // GUI
        //////////////////////////////////////////
        _btnFMTransfer = findViewById(R.id.btn_transfer_fm)
        findViewById<View>(R.id.btn_change_user).setOnClickListener { btnChangeUser_OnClick() }
        findViewById<View>(R.id.btn_transfer).setOnClickListener { btnTransfer_OnClick() }
        _btnFMTransfer.setOnClickListener { btnFMTransfer_OnClick() }
        findViewById<View>(R.id.btn_add_waypoint).setOnClickListener { btnAddWaypoint_OnClick() }
        _btnDynamicView = findViewById(R.id.dynamic_view)
        _btnDynamicView.setOnClickListener { btnChangeView() }
        _dividerVertical = findViewById(R.id.divider4)
        findViewById<View>(R.id.btn_settings).setOnClickListener { btnSettings_OnClick() }
        _imgBatteryAlert = findViewById(R.id.battery_alert)
        _imgTimer = findViewById(R.id.img_timer)
        _imgFM = findViewById(R.id.img_fm)
        _imgCloud = findViewById(R.id.img_cloud)
        _btnTimeError = findViewById<Button>(R.id.btn_invalid_date_time)
        // This button only becomes visible when checkDeviceTimeError sees the time-error flag on a
        // timer tick.
        _btnTimeError.setOnClickListener { startActivity(Intent(this, TimeErrorActivity::class.java)) }

        //////////////////////////////////////////
        // Others
        //////////////////////////////////////////

        _batteryManager = application.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver learns the current plug
        // state as soon as it is registered, without waiting for the next change.
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(_batteryBroadcastReceiver, filter)

        _btnOperator = findViewById(R.id.btn_operator)
        // The dialog gets a copy of the stored list (toMutableList always makes a new list). Edits
        // reach AppSettings only through the trailing lambda, while the chosen name goes through
        // the value-changed listener.
        _btnOperator.setOnClickListener {
            val valueChangedListener: (String) -> Unit = DriverValueChangedListener(this@MainActivity)
            EditableListDialog(
                this@MainActivity,
                getString(R.string.operator),
                AppSettings.instance.driverNameList.toMutableList(),
                AppSettings.instance.driverName,
                valueChangedListener
            ) { list -> AppSettings.instance.driverNameList = list }.show()
        }

        _btnWorksite = findViewById(R.id.btn_worksite)
        // Same dialog pattern as the operator button, using the worksite list and the current
        // worksite name.
        _btnWorksite.setOnClickListener {
            val valueChangedListener: (String) -> Unit = WorksiteNameListener
            EditableListDialog(
                this@MainActivity,
                getString(R.string.worksite),
                AppSettings.instance.worksiteList.toMutableList(),
                AppSettings.instance.worksiteName,
                valueChangedListener
            ) { list -> AppSettings.instance.worksiteList = list }.show()
        }

        //////////////////////////////////////////
        // Fragments
        //////////////////////////////////////////
        _dataView = findViewById(R.id.data_fragment)
        _displayFragmentView = findViewById(R.id.display_fragment)

        // On a fresh start both fragments are created and refreshFragments commits the one for the
        // current mode. After recreation the FragmentManager has already restored the fragment in
        // the container, so it is reused rather than added a second time, and only the view
        // visibility is reapplied.
        if (savedInstanceState == null) {
            _mapFragment = createMapFragment()
            _dayActivityChartsFragment = createDayActivityChartsFragment()
            refreshFragments()
        }
        else {
            // Falls back to a new instance when the fragment was never added. For example, the
            // chart fragment is only committed in DataAndAccelerometer mode, so after recreating
            // in Map mode it is not found and is created here.
            _mapFragment = supportFragmentManager.fragments.filterIsInstance<MapFragment>()
                .firstOrNull() ?: createMapFragment()

            _dayActivityChartsFragment=
                supportFragmentManager.fragments.filterIsInstance<DayActivityChartsFragment>()
                    .firstOrNull() ?: createDayActivityChartsFragment()

            refreshDisplayMode()
        }
        // Assigned on both paths because the listener is a plain property that a restored fragment
        // does not keep. Dismissing the chart dialog refreshes only the card for that file.
        // onDestroy clears the listener.
        _dayActivityChartsFragment.apply {
            onCardClickListener = { filePath ->
                val transaction = supportFragmentManager.beginTransaction()
                val dayActivityChartDialogFragment = DayActivityChartDialogFragment.getInstance(filePath)
                dayActivityChartDialogFragment.onDismissListener = { refreshCard(filePath) }
                dayActivityChartDialogFragment.show(transaction, null)
            }
        }

        // The listener reacts to the driver, worksite and map keys.
        AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)
    }

    private fun createMapFragment() = MapFragment()
    /**
     * The chart fragment is built from the tracklog-files database exposed by ShakeService.
     */
    private fun createDayActivityChartsFragment() =
        DayActivityChartsFragment.newInstance(ShakeService.getTracklogFilesDb())

    /**
     * Cancelling any previous timer first keeps at most one polling timer alive. Each tick goes
     * through runOnUiThread because every check touches views or shows dialogs.
     */
    private fun startTimerCheck() {
        _timerCheck?.cancel()

        val timer = Timer()
        timer.repeat(1, 1, TimeUnit.SECONDS) { runOnUiThread { timerCheck_OnTick() } }
        _timerCheck = timer
    }

    private fun stopTimerCheck() {
        _timerCheck?.cancel()
        _timerCheck = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Polling runs only while the window has focus, so status checks stop whenever another
        // window covers this one.
        if (hasFocus) startTimerCheck() else stopTimerCheck()
    }

    override fun onResume() {
        super.onResume()

        // Labels are reloaded on each resume so they show whatever was chosen while another
        // activity was in front.
        _btnOperator.text = AppSettings.instance.driverName
        _btnWorksite.text = AppSettings.instance.worksiteName

        // The detector passes a callback that must reach the pause dialog's dismiss handling. A
        // pause dialog is shown directly unless another dialog fragment is already on screen.
        PauseActivityDetector.instance.registerShowPauseDialogCallback { dialogDismissedCallback ->
            val isDialogFragmentAdded = supportFragmentManager.fragments
                .filterIsInstance<DialogFragment>()
                .any { it.isAdded }

            if (isDialogFragmentAdded) {
                // Wait until the open dialog is gone before showing the pause dialog
                val fragmentDetachedCallback = object : FragmentManager.FragmentLifecycleCallbacks() {
                    // Removes itself on the first DialogFragment detach, so the deferred pause
                    // dialog is shown exactly once.
                    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
                        super.onFragmentDetached(fm, f)
                        if (f is DialogFragment) {
                            fm.unregisterFragmentLifecycleCallbacks(this)
                            showPauseFragment(dialogDismissedCallback)
                        }
                    }
                }
                // With false, only fragments directly managed by supportFragmentManager are
                // observed, not those of child fragment managers.
                supportFragmentManager.registerFragmentLifecycleCallbacks(
                    fragmentDetachedCallback,
                    false
                )
            }
            else {
                showPauseFragment(dialogDismissedCallback)
            }
        }

        // These listeners toggle the pause icon on state changes. The line after them sets the
        // icon from currentState, because the listeners only report changes made after they are
        // assigned.
        PauseActivityDetector.instance.activityDetectedListener = {
            _imgTimer.visibility = View.GONE
        }
        PauseActivityDetector.instance.pauseDetectedListener = {
            _imgTimer.visibility = View.VISIBLE
        }

        _imgTimer.visibility = if (PauseActivityDetector.instance.currentState == PauseActivityDetector.State.Pause) {
            View.VISIBLE
        }
        else View.GONE
    }

    /**
     * The dialog lists WorkEventManager.workEventTypes. Its dismiss handler wraps the detector's
     * callback in PauseFragmentCallback, so the detector learns when the dialog closes.
     */
    internal fun showPauseFragment(dialogDismissedCallback: () -> Unit) {
        val pauseFragment = WorkEventPauseDialogFragment.getInstance(
            WorkEventManager.workEventTypes
        )

        pauseFragment.onDismissListener = PauseFragmentCallback(dialogDismissedCallback)
        pauseFragment.show(supportFragmentManager.beginTransaction(), "")
    }

    override fun onPause() {
        super.onPause()
        // All three hooks are cleared so the detector does not show dialogs on, or change views
        // of, an activity that is not in the foreground. onResume sets them again.
        PauseActivityDetector.instance.unregisterShowPauseDialogCallback()
        PauseActivityDetector.instance.activityDetectedListener = null
        PauseActivityDetector.instance.pauseDetectedListener = null
    }

    /**
     * A GPS fix is required first. Without one, an ApplicationException carries the user message
     * to the dialog below. Both cancellation exception types end the capture without any message.
     */
    private fun btnAddWaypoint_OnClick() = lifecycleScope.launch {
        try {
            val position = LocationManager.currentLocation  ?: throw ApplicationException(
                getString(R.string.must_have_gps_position_waypoint)
            )
            val captureResult = Capture.captureWaypoint(
                position.latitude,
                position.longitude
            )
            showSaveFeatureDialogFragment(captureResult, FeatureDialogFragment.FeatureType.Waypoint)
        } catch (_: OperationCanceledException) {
        } catch (_: CancellationException) {
        } catch (e: ApplicationException) {
            MessageDialog.show(
                this@MainActivity,
                e.message!!,
                getString(R.string.waypoint),
                getString(R.string.close)
            )
        } catch (e: Exception) {
            ExceptionManager.showMessageDialogAndLogException(
                this@MainActivity, getString(R.string.error_while_creating_waypoint),
                e, getString(R.string.waypoint)
            )
        }
    }

    /**
     * Attaches the names of the configured map and tiles to the capture before the save dialog
     * opens. For example, a set map with empty tiles gives a one-item list, and both empty gives
     * an empty list. SaveFeatureCallback receives the capture when the user confirms.
     */
    fun showSaveFeatureDialogFragment(
        captureResult: CaptureResult,
        featureType: FeatureDialogFragment.FeatureType
    ) {
        val maps = mutableListOf<String>()

        AppSettings.instance.map.let { if (it.isNotEmpty()) maps.add(it) }

        AppSettings.instance.tiles.let { if (it.isNotEmpty()) maps.add(it) }

        captureResult.maps = maps

        val featureDialog = FeatureDialogFragment.newInstance(FeatureDialogFragment.Mode.New, featureType)
        featureDialog.onConfirmListener = SaveFeatureCallback(captureResult)
        featureDialog.show(supportFragmentManager.beginTransaction(), "")
    }

    /**
     * Cycles through DisplayMode in declaration order and wraps around. With N values, index N−1
     * goes to 0. If the stored mode were not found, indexOf gives −1 and the next mode is the
     * first value.
     */
    private fun btnChangeView() {
        val values = enumValues<DisplayMode>()
        val currentIndex = values.indexOf(AppSettings.instance.displayMode)
        val nextIndex = (currentIndex + 1) % values.size
        AppSettings.instance.displayMode = values[nextIndex]
        refreshFragments()
    }

    /**
     * Data mode replaces nothing, so the container keeps its current fragment and is only hidden
     * by refreshDisplayMode.
     */
    private fun refreshFragments() {
        when (AppSettings.instance.displayMode) {
            DisplayMode.Map -> showMapFragment()
            DisplayMode.DataAndAccelerometer -> changeDisplayFragment(_dayActivityChartsFragment)
            else -> {}
        }
        refreshDisplayMode()
    }

    /**
     * Only view visibility changes here. The WorkEventFragment in the data container is then asked
     * to refresh its grid, since its available width may have changed.
     */
    private fun refreshDisplayMode() {
        when (AppSettings.instance.displayMode) {
            DisplayMode.Map -> {
                _dataView.visibility = View.GONE
                _dividerVertical.visibility = View.GONE
                _displayFragmentView.visibility = View.VISIBLE
            }
            DisplayMode.DataAndAccelerometer -> {
                _dataView.visibility = View.VISIBLE
                _dividerVertical.visibility = View.VISIBLE
                _displayFragmentView.visibility = View.VISIBLE
            }
            DisplayMode.Data -> {
                _dataView.visibility = View.VISIBLE
                _displayFragmentView.visibility = View.GONE
            }
            else -> {}
        }

        val dataFragment = supportFragmentManager.findFragmentById(R.id.data_fragment)

        if (dataFragment is WorkEventFragment) dataFragment.refreshGridViewItemsDeferred()
    }

    private fun showMapFragment() = changeDisplayFragment(_mapFragment)

    /**
     * commitAllowingStateLoss lets the replace happen even after the state has been saved, for
     * example when the settings listener fires a map change while the activity is stopped, instead
     * of throwing IllegalStateException.
     */
    private fun changeDisplayFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.display_fragment, fragment)
            .commitAllowingStateLoss()
    }

    private fun btnSettings_OnClick() {
        val intent = Intent(this@MainActivity, SettingsActivity::class.java)
        startActivity(intent)
    }

    private fun btnChangeUser_OnClick() {
        val intent = Intent(this@MainActivity, ChooseOperatorWorksiteActivity::class.java)
        startActivity(intent)
    }

    /**
     * The progress bar stays indeterminate until the remote listing is known. The general folder
     * is handled first (upload, then the basemap download), then the map folder when auto-update
     * is on. use closes each connection when its block ends, including when it ends with an
     * exception.
     */
    private fun btnTransfer_OnClick() = lifecycleScope.launch {
        val progressWebTransfer = ProgressDialog(this@MainActivity)

        progressWebTransfer.setTitle(getString(R.string.ftp_transfer))
        progressWebTransfer.max = 100
        progressWebTransfer.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressWebTransfer.setCancelable(false)
        progressWebTransfer.isIndeterminate = true
        progressWebTransfer.show()

        try {
            // An empty address stops the transfer before any connection is opened and shows the
            // not-configured message.
            if (AppSettings.instance.ftpAddress.isEmpty()) {
                throw ApplicationException(
                    getString(R.string.cloud_connection_not_configured)
                )
            }

            try {
                CloudSftpTransfer(CloudSftpTransfer.DataType.General).use { remoteFolder ->
                    val remoteFiles = remoteFolder.getFiles()

                    // Maps each remote file's name to its size. If a name
                    // repeats, the last entry wins. Upload selection is computed against this map.
                    val remoteFileSizes = remoteFiles.associate { file ->
                        file.fileName to file.fileSize
                    }

                    // The upload list is computed from the remote name-to-size map built above.
                    val filesToUpload = TransferManager.getFilesToUploadToFTP(this@MainActivity, remoteFileSizes)
                    val machinesBasemapFile = remoteFolder.getMachinesBasemapFile(remoteFiles)

                    // From here the bar shows percentages, which are reset to 0 before each
                    // download.
                    withContext(Dispatchers.Main) { progressWebTransfer.isIndeterminate = false }

                    if (filesToUpload.any()) {
                        // Each progress value is posted to the main dispatcher as a child
                        // coroutine of this launch.
                        remoteFolder.uploadFiles(filesToUpload) { progress: Int ->
                            launch(Dispatchers.Main) { progressWebTransfer.progress = progress }
                        }

                        // The timestamp is only updated when at least one file was uploaded, so a
                        // transfer with nothing to send leaves it unchanged.
                        AppSettings.instance.lastTransferTimeStamp = LocalDateTime.now()
                    }

                    if (machinesBasemapFile != null) {
                        progressWebTransfer.progress = 0
                        remoteFolder.downloadFile(
                            "/", machinesBasemapFile,
                            MachinesBasemapManager.getFilePath()
                        ) { transferred: Long, total: Long ->
                            launch(Dispatchers.Main) {
                                // The product is computed in Long before toInt, so large files do
                                // not overflow. For example, 750,000 of 3,000,000 bytes gives 25.
                                // A total of 0 skips the update and avoids dividing by zero.
                                if (total > 0) progressWebTransfer.progress = (transferred * 100 / total).toInt()
                            }
                            DownloadProgressCheck(transferred, total)
                        }
                        // The basemap update is triggered only after the file has been written to
                        // MachinesBasemapManager's path.
                        MachinesBasemapManager.triggerMachinesBasemapUpdate()
                    }
                }

                // getMapToAutoUpdateIfNeeded returning null means no download. Otherwise the
                // downloaded file becomes the current map, and its name, time and size are
                // recorded as lastAutoDownloadedMap.
                if (AppSettings.instance.autoUpdateMap) {
                    CloudSftpTransfer(CloudSftpTransfer.DataType.Map).use { mapFolder ->
                        mapFolder.getMapToAutoUpdateIfNeeded()?.also { file ->
                            progressWebTransfer.progress = 0
                            mapFolder.downloadMap(file) { transferred: Long, total: Long ->
                                launch(Dispatchers.Main) {
                                    if (total > 0) progressWebTransfer.progress = (transferred * 100 / total).toInt()
                                }
                                DownloadProgressCheck(transferred, total)
                            }
                            // Cleared first, as AutoTransferService does, so the map is reloaded
                            // even when the new one has the current map's file name.
                            AppSettings.instance.map = ""
                            AppSettings.instance.map = file.fileName
                            AppSettings.instance.lastAutoDownloadedMap =
                                AppSettings.DownloadedMap(file.fileName, file.fileTime, file.fileSize)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown unchanged so that coroutine cancellation is not wrapped as a transfer
                // error by the next catch.
                throw e
            } catch (e: Exception) {
                // The FTP connection, login, folder and listing failures go on to their own
                // messages below. Every other failure inside this block is rethrown as
                // ApplicationException. The message is the transfer_error text and a period, then
                // the original message on its own line when there is one.
                if (e is FtpConnectionException || e is FtpLoginException || e is FtpFolderException || e is FtpListFilesException) throw e
                val details = if (e.message.isNullOrEmpty()) "" else "\n" + e.message
                throw ApplicationException(getString(R.string.transfer_error) + "." + details)
            }

            // Reached only when both folder blocks finish without an exception.
            MessageDialog.show(
                this@MainActivity,
                getString(R.string.operation_completed),
                getString(R.string.ftp_transfer),
                getString(R.string.close)
            )
        } catch (_: FtpConnectionException) {
            // Each FTP failure type, rethrown as-is from the inner catch, gets its own message
            // under the ftp_transfer title.
            MessageDialog.show(
                this@MainActivity, getString(R.string.ftp_unable_connect),
                getString(R.string.ftp_transfer), getString(R.string.close)
            )
        } catch (_: FtpLoginException) {
            MessageDialog.show(
                this@MainActivity,
                getString(R.string.ftp_unable_login),
                getString(R.string.ftp_transfer),
                getString(R.string.close)
            )
        } catch (_: FtpFolderException) {
            MessageDialog.show(
                this@MainActivity, getString(R.string.ftp_unable_find_folder),
                getString(R.string.ftp_transfer), getString(R.string.close)
            )
        } catch (_: FtpListFilesException) {
            MessageDialog.show(
                this@MainActivity, getString(R.string.ftp_unable_list_files),
                getString(R.string.ftp_transfer), getString(R.string.close)
            )
        } catch (e: ApplicationException) {
            // Covers both the not-configured address and the wrapped inner failures, whose message
            // already holds any details.
            MessageDialog.show(
                this@MainActivity,
                e.message!!,
                getString(R.string.ftp_transfer),
                getString(R.string.close)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Anything else is logged and shown under the generic transfer_error text.
            ExceptionManager.showMessageDialogAndLogException(
                this@MainActivity,
                getString(R.string.transfer_error),
                e,
                getString(R.string.ftp_transfer)
            )
        } finally {
            // Runs on every path, including cancellation, so the non-cancelable dialog never stays
            // on screen.
            progressWebTransfer.hide()
        }
    }

    private fun btnFMTransfer_OnClick() = lifecycleScope.launch {
        // lifecycleScope cancels this coroutine when the activity is destroyed.
        fmTransferSend()
    }

    /**
     * Registered in a property initializer, because registerForActivityResult must be called
     * before the activity is started. An OK result with data resumes the waiting caller with that
     * Intent. Any other result cancels it, so the suspended caller sees a CancellationException.
     */
    private val _activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                result: ActivityResult ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                _currentActivityResultContinuation?.resume(result.data!!)
            }
            else {
                _currentActivityResultContinuation?.cancel()
            }
        }

    /**
     * Lets suspending code start an activity and wait for its result through the shared
     * continuation.
     */
    val activityResultContinuation =
        ActivityResultContinuationInner(_activityResultLauncher)

    inner class ActivityResultContinuationInner(
        val activityResultLauncher: ActivityResultLauncher<Intent>
    ) {
        fun launch(intent: Intent, continuation: CancellableContinuation<Intent>)
        {
            // The continuation must be stored before launching, because the result callback reads
            // the companion field rather than a captured value.
            _currentActivityResultContinuation = continuation
            activityResultLauncher.launch(intent)
        }
    }

    ///////////////////////////////////////////////////////////////
    //
    // Services and Timer
    //
    ///////////////////////////////////////////////////////////////
    private fun startServices() {
        // Called only from initializeAfterPermissionsReceived, so no service starts before
        // permissions are granted.
        ShakeService.start(this)
        WifiDirectService.start(this)
        TracklogManager.startService(this)
        AutoTransferService.start(this)
        FMService.start(this)
    }

    @Throws(FileNotFoundException::class)
    public override fun initializeAfterPermissionsReceived() {
        super.initializeAfterPermissionsReceived()

        // Default settings are imported before startServices, so the import finishes before any
        // service starts.
        GsfClientConfigManager.importDefaultSettingsIfNeeded()
        startServices()
    }

    /**
     * Runs the checks in this order on the UI thread. If checkLocationEnabled stops the timer, the
     * remaining checks still run for this tick.
     */
    private fun timerCheck_OnTick() {
        checkLocationPowerSavingMode()
        checkLocationEnabled()
        checkFMConnected()
        checkInternetConnected()
        checkDeviceTimeError()
    }

    /**
     * Every mode other than the ones listed returns without a toast. Because this runs on every
     * tick, the toast repeats each second while one of the listed modes is active.
     */
    private fun checkLocationPowerSavingMode() {
        val manager = _powerManager

        val msg = when (manager.locationPowerSaveMode) {
            PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF -> {
                "LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF"
            }
            PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF -> {
                "LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF"
            }
            PowerManager.LOCATION_MODE_FOREGROUND_ONLY -> {
                "LOCATION_MODE_FOREGROUND_ONLY"
            }
            PowerManager.LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF -> {
                "LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF"
            }
            else -> return
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Airplane mode is checked first. While it is on, the location check is skipped for that tick.
     */
    private fun checkLocationEnabled() {
        if (Settings.Global.getInt(
                this.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON, 0
            ) == 1
        ) {
            // Polling stops while the dialog is up, so a new dialog is not stacked every second.
            // It restarts in the finally block once the user confirms.
            stopTimerCheck()

            MessageDialog.show(this,
                getString(R.string.disable_airplane_mode),
                getString(R.string.airplane_mode),
                getString(R.string.ok), null,
                { _: Boolean ->
                    try {
                        // Opens the quick-settings panel through reflection on StatusBarManager.
                        // If that throws, the wireless settings screen opens instead.
                        val statusBarManager = getSystemService("statusbar")
                        val statusBarManagerClass = Class.forName("android.app.StatusBarManager")
                        val method = statusBarManagerClass.getMethod("expandSettingsPanel")
                        method.invoke(statusBarManager)
                    }
                    catch (e: Exception) {
                        val intent = Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    finally {
                        startTimerCheck()
                    }
                })
        }
        else if (!LocationManager.isLocationEnabled) {
            stopTimerCheck()

            // Same flow as the airplane-mode dialog, except that a failed panel expansion is
            // ignored with no fallback screen.
            MessageDialog.show(this,
                getString(R.string.enable_location),
                getString(R.string.localisation),
                getString(R.string.ok), null,
                { _: Boolean ->
                    try {
                        val statusBarManager = getSystemService("statusbar")
                        val statusBarManagerClass = Class.forName("android.app.StatusBarManager")
                        val method = statusBarManagerClass.getMethod("expandSettingsPanel")
                        method.invoke(statusBarManager)
                    } catch (_: Exception) {
                    } finally {
                        startTimerCheck()
                    }
                })
        }
    }

    /**
     * The FM transfer button is shown only when connected and FMTransferSend is on, and it is
     * hidden whenever FM is disconnected. When connected with the setting off, its visibility is
     * left unchanged.
     */
    private fun checkFMConnected() {
        val connected = FMService.isConnected

        if (connected) {
            _imgFM.visibility = View.VISIBLE
            if (AppSettings.instance.FMTransferSend)
                _btnFMTransfer.visibility = View.VISIBLE
        }
        else {
            _imgFM.visibility = View.GONE
            _btnFMTransfer.visibility = View.GONE
        }
    }

    /**
     * Runs on the IO dispatcher because name lookup and isReachable, with its 500 ms timeout,
     * block. Any exception counts as unreachable. The result is applied to the views on the main
     * dispatcher.
     */
    private fun checkInternetConnected() = lifecycleScope.launch(Dispatchers.IO) {
        var reachable = false

        try {
            reachable = InetAddress.getByName(AppSettings.instance.internetCheckAddress).isReachable(500)
        } catch (_: Exception) {
        }

        withContext(Dispatchers.Main) { checkInternetConnectedUi(reachable, this@MainActivity) }
    }

    private fun checkDeviceTimeError() {
        _btnTimeError.visibility = if (AppSettings.instance.timeErrorDetected)
            View.VISIBLE else View.GONE
    }

    ///////////////////////////////////////////////////////////////
    //
    // Broadcast Receivers
    //
    ///////////////////////////////////////////////////////////////
    private val _batteryBroadcastReceiver = object : BroadcastReceiver() {
        // EXTRA_PLUGGED is 0 when running on battery, which shows the alert. Any plugged source,
        // or the −1 default when the extra is absent, hides it.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> {
                    val chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

                    if (chargePlug == 0) _imgBatteryAlert.visibility = View.VISIBLE
                    else _imgBatteryAlert.visibility = View.GONE
                }
            }
        }
    }

    /**
     * refreshFragments on the map key reapplies the current display fragment and view visibility.
     * All other keys are ignored.
     */
    private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "DriverName" -> _btnOperator.text = AppSettings.instance.driverName
            "WorksiteName" -> _btnWorksite.text = AppSettings.instance.worksiteName
            "Map" -> refreshFragments()
        }
    }

    /**
     * Clears the fragment's card listener so it no longer refers to this destroyed activity, and
     * stops polling before the receivers are released.
     */
    override fun onDestroy() {
        super.onDestroy()

        Log.d("GSFLOG_MEMORY", "onDestroy MainActivity")

        Log.i("GSFLOG_TEST", "onDestroy")

        _dayActivityChartsFragment.onCardClickListener = null
        stopTimerCheck()

        // Pairs with the registrations in onCreate.
        AppSettings.instance.unregisterSettingsChangedListener(_settingsChangedListener)
        unregisterReceiver(_batteryBroadcastReceiver)
    }
}
