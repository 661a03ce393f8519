/*
 * Base activity that holds back app initialization until runtime permissions, special settings
 * pages and a disabled Play Store are all in place. requestPermissionsAndInitialize is entered
 * from onCreate, from the permission dialog result and from the settings page launcher. Each pass
 * stops at the first unmet requirement, asks for it and returns, and the next pass starts again
 * from the top. A pass that clears every check initializes the root, device ID and Knox helpers
 * and may open the home app picker once. It then calls initializeAfterPermissionsReceived, which
 * subclasses extend.
 */
package ca.norvatro.gsflog

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.CallSuper

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.Alert.AlertManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.GsfMap

import java.io.FileNotFoundException

abstract class GsfLogActivity : FullScreenActivity() {
    // Runs the permission checks again when a settings page opened for a permission returns.
    private val _startPermissionIntentForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        requestPermissionsAndInitialize()
    }
    /**
     * Counts rounds where a dialog permission was still missing. It is never reset, so once past
     * 50, every later missing step 1 permission goes straight to the settings dialog, and background
     * location is no longer requested, while this activity lives.
     */
    private var _permissionCheckedCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each new instance starts with the counter at 0, so a recreated activity gets a fresh set
        // of request attempts.
        requestPermissionsAndInitialize()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant results are not read here; the next pass checks each permission again with
        // checkSelfPermission.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            requestPermissionsAndInitialize()
        }
    }

    private fun requestPermissionsAndInitialize() {
        // Rebuilt on every pass from the running SDK level. API 33 gives five entries: fine and
        // coarse location, NEARBY_WIFI_DEVICES, BLUETOOTH_CONNECT and BLUETOOTH_SCAN. API 30 gives
        // four: the two location permissions plus external storage read and write.
        val requiredPermissions = mutableListOf<String>()

        requiredPermissions += Manifest.permission.ACCESS_FINE_LOCATION
        requiredPermissions += Manifest.permission.ACCESS_COARSE_LOCATION

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            requiredPermissions += Manifest.permission.READ_EXTERNAL_STORAGE
            requiredPermissions += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions += Manifest.permission.NEARBY_WIFI_DEVICES
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions += Manifest.permission.BLUETOOTH_CONNECT
            requiredPermissions += Manifest.permission.BLUETOOTH_SCAN
        }

        // Step 1 - Requesting permissions that require the user to press Allow in the permissions dialog
        for (permissionTag in requiredPermissions) {
            if (checkSelfPermission(permissionTag) != PackageManager.PERMISSION_GRANTED) {
                // Because of the pre-increment, passes 1 to 50 that find a gap show the permission
                // dialog, and the 51st and later show the settings message instead.
                if (++_permissionCheckedCount <= 50) { // If permission not granted and we haven't tried too much
                    Log.i("GSFLOG_TEST", "requesting permissions: " + requiredPermissions.joinToString())
                    requestPermissions(requiredPermissions.toTypedArray(), PERMISSIONS_REQUEST_CODE)
                    return
                }
                else { // Too many attempts, send the user to the application settings
                    MessageDialog.show(
                        this,
                        getString(R.string.vous_devez_accorder_la_permission_de_gestion_du_stockage_gsflog_pour_continuer),
                        getString(R.string.gsflog)
                    ) {
                        // Opened with startActivity, not the result launcher, so returning from
                        // this page does not run the launcher's callback.
                        val intentPermissions = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intentPermissions.data = Uri.fromParts("package", packageName, null)
                        startActivity(intentPermissions)
                    }
                    return
                }
            }
        }
        // Background location is requested on its own, after the other location permissions.

        var isBackgroundLocationGranted = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Because of short-circuit order, the counter only grows when the permission is missing on
        // API 29 or later. Once it passes 50, this step is skipped and the pass goes on without
        // background location.
        if (!isBackgroundLocationGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ++_permissionCheckedCount <= 50) {
            Log.i("GSFLOG_TEST", "requesting permission: ACCESS_BACKGROUND_LOCATION")
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), PERMISSIONS_REQUEST_CODE)
            return
        }

        var isBluetoothAdminGranted = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
        // This request has no SDK check and is not counted against _permissionCheckedCount.
        if (!isBluetoothAdminGranted) {
            Log.i("GSFLOG_TEST", "requesting permission: BLUETOOTH_ADMIN")
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_ADMIN), PERMISSIONS_REQUEST_CODE)
            return
        }

        // Step 2 - Requesting permissions that go in the app configuration page but that cannot be requested in the permission dialog.
        // Only one settings page is opened at a time; the result callback runs these checks again.

        if (!packageManager.canRequestPackageInstalls()) {
            Log.i("GSFLOG_TEST", "requesting ACTION_MANAGE_UNKNOWN_APP_SOURCES")
            val appPermissionsIntentData = Uri.fromParts("package", packageName, null)
            val appPermissionsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            appPermissionsIntent.data = appPermissionsIntentData
            _startPermissionIntentForResult.launch(appPermissionsIntent)
            return
        }

        // All-files access exists only from API 30 (R), so older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val isStorageManagerEnabled = Environment.isExternalStorageManager()
            if (!isStorageManagerEnabled) {
                Log.i("GSFLOG_TEST", "requesting ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
                val moreStoragePermissionsIntentData = Uri.fromParts("package", packageName, null)
                val moreStoragePermissionsIntent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                moreStoragePermissionsIntent.data = moreStoragePermissionsIntentData
                _startPermissionIntentForResult.launch(moreStoragePermissionsIntent)
                return
            }
        }

        if (!Settings.System.canWrite(this)) {
            Log.i("GSFLOG_TEST", "requesting ACTION_MANAGE_WRITE_SETTINGS")
            val writeSystemIntentData = Uri.fromParts("package", packageName, null)
            val writeSystemIntent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            writeSystemIntent.data = writeSystemIntentData
            _startPermissionIntentForResult.launch(writeSystemIntent)
            return
        }

        if (!Settings.canDrawOverlays(this)) {
            Log.i("GSFLOG_TEST", "requesting ACTION_MANAGE_OVERLAY_PERMISSION")
            val drawOverlayIntentData = Uri.fromParts("package", packageName, null)
            val drawOverlayIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            drawOverlayIntent.data = drawOverlayIntentData
            _startPermissionIntentForResult.launch(drawOverlayIntent)
            return
        }

        // A device without the Play Store has nothing to disable
        val googlePlayStoreAppInfo = try {
            packageManager.getApplicationInfo("com.android.vending", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // While the Play Store package stays enabled, every pass ends here with the dialog, whose
        // button opens the Play Store app details page.
        if (googlePlayStoreAppInfo?.enabled == true) {
            MessageDialog.show(
                this,
                getString(R.string.vous_devez_d_sactiver_google_play_store_pour_assurer_le_bon_fonctionnement_de_gsflog),
                getString(R.string.gsflog)
            ) {
                val intentPermissions = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intentPermissions.data = Uri.fromParts("package", "com.android.vending", null)
                startActivity(intentPermissions)
            }
            return
        }

        // Reached only when every earlier check in the same pass has succeeded.
        RootManager.initialize()
        DeviceID.initialize(this)
        KnoxManager.initialize(this)

        if (AppSettings.instance.showHomeAppChoiceOnNextActivity) {
            // Cleared before the settings page opens, so the home app picker is shown once even if
            // later passes reach this point.
            AppSettings.instance.showHomeAppChoiceOnNextActivity = false
            val intent = Intent(Settings.ACTION_HOME_SETTINGS)
            startActivity(intent)
        }

        initializeAfterPermissionsReceived()
    }

    /**
     * Subclasses that override this must call super so that AlertManager and GsfMap get
     * initialized. The declared FileNotFoundException is not caught in
     * requestPermissionsAndInitialize, so it propagates out of that method.
     */
    @CallSuper
    @Throws(FileNotFoundException::class)
    open fun initializeAfterPermissionsReceived() {
        AlertManager.initialize()
        GsfMap.initializeAfterPermissionsReceived(applicationContext)
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult; requests with any other code do not restart the
         * chain.
         */
        const val PERMISSIONS_REQUEST_CODE = 1
    }
}
