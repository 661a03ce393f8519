/*
 * Hosts the settings screens as preference fragments swapped in one container, in either normal
 * mode or a mode for choosing which settings to lock. A preference that names a fragment is routed
 * through onPreferenceStartFragment to loadFragment, which pushes that screen on the back stack
 * and updates the title. Each LockablePreferenceFragmentCompat subclass inflates one XML screen.
 * Depending on the activity's mode flag and the current lock state, it then turns leaf preferences
 * into lock choices or hides the locked ones. Mode switches update the action bar, title and
 * options menu, then rebuild from a fresh MenuFragment. Results of launched activities are handled
 * by the fragment that started them.
 */
package ca.norvatro.gsflog.Settings

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.get
import ca.norvatro.gsflog.BackupManager
import ca.norvatro.gsflog.Dialog.PasswordDialog
import ca.norvatro.gsflog.GsfLogActivity
import ca.norvatro.gsflog.Map.ManageMapActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Encryption
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflog.Transfer.Ftp.FtpConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/** Tag for the settings activity title. */
private const val TITLE_TAG = "settingsActivityTitle"
/**
 * Bundle key that carries the choose-locks flag across activity recreation.
 */
private const val CHOOSE_LOCKS_MODE_TAG = "settingsActivityChooseLocksMode"

class SettingsActivity : GsfLogActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Request codes matched in the onActivityResult overrides below; each value must stay distinct
     * so a result reaches the right branch.
     */
    companion object {
        const val IMPORT_FTP_CONFIG_FILE_REQUEST_CODE = 1
        const val FILE_MANAGER_REQUEST_CODE = 2
        const val GSF_LAUNCHER_INSTALL_REQUEST_CODE = 3
        const val MAP_REQUEST_CODE = 4
        const val TILES_REQUEST_CODE = 5
        const val GEOPDF_REQUEST_CODE = 6
        const val TRACKLOG_COLOR_REQUEST_CODE = 7
        const val OTHER_MACHINES_VISIBILITY_REQUEST_CODE = 8
        const val IMPORT_MAP_FTP_CONFIG_FILE_REQUEST_CODE = 9
    }

    /**
     * Read by the nested fragments through a cast of their activity, so it must be set before
     * those fragments inflate.
     */
    private var _isInChooseLocksMode = false
    val backupManager: BackupManager = BackupManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, which rebuilds the fragments that check this mode.
        _isInChooseLocksMode = savedInstanceState?.getBoolean(CHOOSE_LOCKS_MODE_TAG) ?: false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Only a fresh start adds the root MenuFragment; on recreation the fragment manager
        // restores the stack itself.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, MenuFragment())
                .commit()
        } else {
            // Restores the title saved in onSaveInstanceState.
            title = savedInstanceState.getCharSequence(
                TITLE_TAG
            )
        }
        // When the stack empties, the up arrow and default title come back only in normal mode; in
        // choose-locks mode the root has no up arrow and keeps the lock prompt as its title.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                supportActionBar?.setDisplayHomeAsUpEnabled(!_isInChooseLocksMode)
                if (!_isInChooseLocksMode)
                    setTitle(R.string.title_activity_settings)
            }
        }
        // In choose-locks mode the up arrow shows only while a sub-screen is on the back stack.
        supportActionBar?.setDisplayHomeAsUpEnabled(
            !_isInChooseLocksMode || supportFragmentManager.backStackEntryCount > 0
        )


        // On API 30 and later, pads the layout by the cutout's safe left inset so content stays
        // clear of it; with no cutout the inset is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val leftInsets = display?.cutout?.safeInsetLeft ?: 0

            val l = findViewById<ConstraintLayout>(R.id.layout)

            l.setPadding(leftInsets, 0, 0, 0)
        }
    }

    /**
     * Pops the top back-stack entry, then replaces the container with a new MenuFragment. The
     * rebuilt screen inflates again and picks up the current mode and lock state.
     */
    fun refresh() {
        supportFragmentManager.popBackStackImmediate()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, MenuFragment())
            .commit()
    }

    /**
     * Saves the title and mode flag that onCreate reads back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putCharSequence(TITLE_TAG, title)
        outState.putBoolean(CHOOSE_LOCKS_MODE_TAG, _isInChooseLocksMode)
    }

    /**
     * Up first leaves a sub-screen; only at the root does it fall back to the default behaviour.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }
        return super.onSupportNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar home button acts as back.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat,
        pref: Preference
    ): Boolean {
        // Instantiate the new Fragment

        loadFragment(caller, pref)
        // Returning true tells the preference library this activity handled the navigation itself.
        return true
    }

    /**
     * Builds the fragment class named by pref.fragment through the fragment factory; the !! throws
     * if the preference names no fragment. The new screen gets the preference's extras as
     * arguments and the caller as target, and goes on the back stack so back returns to the
     * caller.
     */
    private fun loadFragment(caller: PreferenceFragmentCompat, pref: Preference) {
        val args = pref.extras
        val fragment = supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            pref.fragment!!
        ).apply {
            arguments = args
            setTargetFragment(caller, 0)
        }
        // Replace the existing Fragment with the new Fragment

        supportFragmentManager.beginTransaction()
            .replace(R.id.settings, fragment)
            .addToBackStack(null)
            .commit()

        // In choose-locks mode the lock prompt title is kept on every sub-screen.
        if (!_isInChooseLocksMode)
            title = pref.title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The flag is set before refresh so the rebuilt fragments inflate as lock choices.
     * invalidateOptionsMenu makes onCreateOptionsMenu run again and add the Cancel and OK actions.
     */
    fun setActivityInChooseLocksMode() {
        _isInChooseLocksMode = true
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        title = getString(R.string.choisissez_les_param_tres_verrouiller)
        invalidateOptionsMenu()
        refresh()
    }

    /**
     * Clearing the flag before refresh makes the rebuilt screens inflate normally, and
     * invalidating the menu drops the Cancel and OK actions.
     */
    fun setActivityInNormalMode() {
        _isInChooseLocksMode = false
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.title_activity_settings)
        invalidateOptionsMenu()
        refresh()
    }

    /**
     * Only choose-locks mode adds actions; the menu is assumed non-null there.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (_isInChooseLocksMode) {
            val cancel = menu!!.add(getString(R.string.cancel))
            cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            cancel.setOnMenuItemClickListener {
                setActivityInNormalMode()
                true
            }

            val ok = menu.add(getString(R.string.ok))
            ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            ok.setOnMenuItemClickListener {
                val title = getString(R.string.choisissez_le_mot_de_passe)
                // An empty password sets nothing, but either way the activity returns to normal
                // mode once the dialog answers.
                PasswordDialog.show(this, title) { str ->
                    if (str.isNotEmpty()) {
                        AppSettings.getInstance().SetPassword(str)
                    }
                    setActivityInNormalMode()
                }
                true
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handles the return from the launcher install request. API 33 and later use the
     * PackageInfoFlags overload of getPackageInfo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If the launcher package is not found, the method returns without action. Any other
        // lookup exception is ignored and the flow continues.
        if (requestCode == GSF_LAUNCHER_INSTALL_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    packageManager.getPackageInfo(
                        "ca.norvatro.gsfloglauncher",
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } catch (ex: PackageManager.NameNotFoundException) {
                    return
                } catch (ex: Exception) {
                }
            } else {
                try {
                    packageManager.getPackageInfo("ca.norvatro.gsfloglauncher", 0)
                } catch (ex: PackageManager.NameNotFoundException) {
                    return
                } catch (ex: Exception) {
                }
            }


            // Once the launcher is installed, clears the home-app prompt flag and opens the system
            // home-app settings.
            AppSettings.getInstance().showHomeAppChoiceOnNextActivity = false
            val intent = Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
            startActivity(intent)
        }
    }

    /**
     * Base for every settings screen; subclasses call setPreferences from onCreatePreferences
     * instead of inflating directly.
     */
    abstract class LockablePreferenceFragmentCompat : PreferenceFragmentCompat() {

        protected fun setPreferences(preferences: Int, rootKey: String?) {
            setPreferencesFromResource(preferences, rootKey)

            // Choose-locks mode takes precedence, so every keyed preference is offered as a lock
            // choice even if settings are currently locked.
            if ((requireActivity() as SettingsActivity)._isInChooseLocksMode) {
                val preferenceScreen = preferenceManager.preferenceScreen

                replacePreferencesWithLockChoicePreferences(preferenceScreen)

            } else if (AppSettings.getInstance().areSettingsLocked) {
                val preferenceScreen = preferenceManager.preferenceScreen

                hideLockedPreferences(preferenceScreen)
            }
        }

        /**
         * Depth-first: leaves whose key is locked are hidden, and a group is hidden after its own
         * children if none of them remains visible. Keyless leaves always stay visible. For
         * example, a category with two keyed leaves that are both locked ends up hidden, while one
         * unlocked leaf keeps it shown.
         */
        private fun hideLockedPreferences(preferenceGroup: PreferenceGroup) {
            for (i in 0 until preferenceGroup.preferenceCount) {
                val preference = preferenceGroup[i]
                if (preference is PreferenceGroup) {
                    val group: PreferenceGroup = preference
                    hideLockedPreferences(group)

                    if (areAllChildPreferencesHidden(group)) {
                        group.isVisible = false
                    }
                } else if (preference.key != null && AppSettings.getInstance().IsSettingLocked(
                        preference.key!!
                    )
                ) {
                    preference.isVisible = false
                }
            }
        }

        /**
         * Only leaves are tested for visibility; a nested group counts as hidden when all its
         * leaves are. An empty group returns true.
         */
        private fun areAllChildPreferencesHidden(preferenceGroup: PreferenceGroup): Boolean {
            for (i in 0 until preferenceGroup.preferenceCount) {
                val preference = preferenceGroup[i]
                if (preference is PreferenceGroup) {
                    if (!areAllChildPreferencesHidden(preference)) {
                        return false
                    }
                } else if (preference.isVisible) {
                    return false
                }
            }
            return true
        }

        /**
         * Every leaf is hidden, and each keyed leaf other than SettingsPasswordPreference gets a
         * LockPreference twin at the same order. So key "Tiles" becomes "Tiles_lock" at the
         * original position. The twins are added after the loop so preferenceCount and the indices
         * do not shift while iterating.
         */
        private fun replacePreferencesWithLockChoicePreferences(preferenceGroup: PreferenceGroup) {
            val preferencesToAdd = ArrayList<Preference>()

            for (i in 0 until preferenceGroup.preferenceCount) {
                val preference = preferenceGroup[i]
                if (preference is PreferenceGroup) {
                    replacePreferencesWithLockChoicePreferences(preference)
                } else {

                    // Hidden even when keyless or a SettingsPasswordPreference, so those leaves
                    // vanish entirely in this mode.
                    preference.isVisible = false
                    if (preference.key != null && preference !is SettingsPasswordPreference) {

                        val lockPreference = LockPreference(requireContext(), preference.key!!)
                        lockPreference.title = preference.title
                        lockPreference.order = preference.order
                        lockPreference.fragment = preference.fragment
                        // Icons are copied only on the root menu screen.
                        if (this is MenuFragment) {
                            lockPreference.icon = preference.icon
                        }
                        lockPreference.key = preference.key!!.plus("_lock")

                        preferencesToAdd.add(lockPreference)
                    }
                }
            }

            for (preference in preferencesToAdd) {
                preferenceGroup.addPreference(preference)
            }
        }
    }

    /**
     * Root screen, created by onCreate on a fresh start and by every refresh.
     */
    class MenuFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.menu_preferences, rootKey)
        }

    }

    class MapFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.map_preferences, rootKey)
        }

        /**
         * A changed map finishes the whole settings activity. Tile and GeoPDF results redraw their
         * entries. An accepted file pick imports the map FTP config; the path extra is required
         * there and !! throws if it is absent.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            if (requestCode == MAP_REQUEST_CODE) {
                if (resultCode == ManageMapActivity.MAP_CHANGED_RESULT_CODE) {
                    requireActivity().finish()
                }
            } else if (requestCode == TILES_REQUEST_CODE) {
                val prefTiles = findPreference<TilesPreference>("Tiles")
                prefTiles?.refresh()
            } else if (requestCode == GEOPDF_REQUEST_CODE) {
                val prefGeopdf = findPreference<GeoPDFPreference>("GeoPDF")
                prefGeopdf?.refresh()
            } else if (requestCode == IMPORT_MAP_FTP_CONFIG_FILE_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    val filePath = data!!.getStringExtra("result_file_path")!!
                    importMapFtpConfig(filePath)
                    val prefFtp = findPreference<ImportMapFTPConfigPreference>("mapFtp")
                    prefFtp?.refresh()
                }
            }
        }

        /**
         * A parse failure shows the exception message, or the invalid-format text when the
         * exception has no message, and leaves mapFtpConfig as it was.
         */
        private fun importMapFtpConfig(filePath: String) {
            try {
                AppSettings.getInstance().mapFtpConfig = FtpConfig.fromPWDFile(filePath)
            } catch (ex: Exception) {
                val message = ex.message ?: getString(R.string.ftp_config_file_format_invalid)
                MessageDialog.show(requireContext(), message, "title")
            }
        }
    }

    class CloudFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.cloud_preferences, rootKey)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            // Only an accepted file pick is imported; the path extra is required and !! throws if
            // it is absent.
            if (requestCode == IMPORT_FTP_CONFIG_FILE_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    val filePath = data!!.getStringExtra("result_file_path")!!
                    importFtpConfig(filePath)
                    val prefFtp = findPreference<ImportFTPConfigPreference>("ftp")
                    prefFtp?.refresh()
                }
            }
        }

        /**
         * Expects at least five lines: address, port, user, encoded password, folder; extra lines
         * are ignored. All fields are parsed and decoded before any setting is written, so a bad
         * port such as "21a" throws NumberFormatException, shows a message and changes nothing.
         * The client name comes from the file name without its extension, for example "siteA.pwd"
         * gives "siteA".
         */
        private fun importFtpConfig(filePath: String) {
            try {

                val file = File(filePath)
                var lines: List<String>
                FileInputStream(file).use { fis ->
                    BufferedReader(InputStreamReader(fis)).use { reader ->
                        lines = reader.readLines()
                    }
                }

                if (lines.size < 5) {
                    val message = getString(R.string.ftp_config_file_format_invalid)
                    throw ApplicationException(message)
                }

                val address = lines[0]
                val port = lines[1].toInt()
                val user = lines[2]
                val password = Encryption.decodeString(lines[3])
                val folder = lines[4]

                AppSettings.getInstance().ftpAddress = address
                AppSettings.getInstance().ftpPort = port
                AppSettings.getInstance().ftpUser = user
                AppSettings.getInstance().ftpPassword = password
                AppSettings.getInstance().ftpFolder = folder
                AppSettings.getInstance().pwdClientName = file.nameWithoutExtension
            } catch (ex: Exception) {
                // Falls back to the invalid-format text when the exception carries no message.
                val message = ex.message ?: getString(R.string.ftp_config_file_format_invalid)
                MessageDialog.show(requireContext(), message, "title")
            }
        }
    }

    class TroubleshootingFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.troubleshooting_preferences, rootKey)
        }

        /**
         * Rechecks the device time entry each time the screen resumes.
         */
        override fun onResume() {
            super.onResume()

            val pref = findPreference<DeviceTimeValidationPreference>("troubleshooting_device_time")
            pref?.refresh()
        }
    }

    class AndroidFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.android_preferences, rootKey)
        }
    }

    class GpsFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.gps_preferences, rootKey)
        }
    }

    class DisplayFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.display_preferences, rootKey)
        }
    }

    class TrackFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.track_preferences, rootKey)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            // An accepted color pick stores its hex string and redraws the color entry; the hex
            // extra is required and !! throws if it is absent.
            if (requestCode == TRACKLOG_COLOR_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    val newColor =
                        data!!.getStringExtra("SELECTED_HEX_RESULT_KEY")!!
                    AppSettings.getInstance().tracklogColor = newColor
                    val prefTrackLogColor = findPreference<TracklogColorPreference>("TracklogColor")
                    prefTrackLogColor?.refresh()
                }
            } else if (requestCode == OTHER_MACHINES_VISIBILITY_REQUEST_CODE) {
                val prefOtherMachinesVisibility =
                    findPreference<OtherMachinesVisibilityPreference>("HiddenMachineNames")
                prefOtherMachinesVisibility?.refresh()
            }
        }
    }

    class MachineFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.machine_preferences, rootKey)
        }
    }

    class FMFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.fm_preferences, rootKey)
        }
    }

    class AboutFragment : LockablePreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferences(R.xml.about_preferences, rootKey)
        }
    }
}
