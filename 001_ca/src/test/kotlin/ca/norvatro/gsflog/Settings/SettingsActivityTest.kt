/*
 * Robolectric tests of SettingsActivity and the screens reached from its menu. They cover
 * navigation and titles, values reaching TracklogManager and AppSettings, the settings lock,
 * confirmed clear and reset actions, device validations, machine fields, the launcher install and
 * home app check, the backup folder and the about screen. start() must run first in each test: it
 * prepares brightness, per-activity contexts, a locked keyguard and the map store, then builds the
 * activity. The helpers act on the fragment currently in R.id.settings and idle the main looper
 * after clicks and dialog answers. started() collects only the activities launched by one action.
 */
package ca.norvatro.gsflog.Settings

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.allViews
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import androidx.preference.TwoStatePreference
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsfdebug.HomeAppValidationPreference
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.SplashScreenActivity
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.TimeErrorActivity
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.tracklog.DisplayType
import ca.norvatro.gsfmap.tracklog.TracklogManager
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.io.File
import java.security.Permission
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the current default shared preferences.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Set by start(). Every helper that reads screen or dialogs needs start() to have run.
     */
    private lateinit var activity: SettingsActivity

    private fun start(): SettingsActivity {
        // Seeds a system brightness value before the activity is built.
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        // Activities get their own display-bound context, as on a device (SettingsActivity reads display.cutout).
        System.setProperty("robolectric.createActivityContexts", "true")
        // A locked keyguard, so FullScreenActivity's requestDismissKeyguard(this, null) has something to dismiss.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // What GsfLogActivity does once every permission is granted (the map store the track screen reads).
        GsfMap.mapStoragePath = StorageManager.mapsPath
        // The path is assigned first so this initialisation sees it.
        GsfMap.initializeAfterPermissionsReceived(context)
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return activity
    }

    @After
    fun tearDown() {
        // Clears the property start() set, so later test classes in the same JVM do not inherit
        // it.
        System.clearProperty("robolectric.createActivityContexts")
    }

    private fun idle() = ShadowLooper.idleMainLooper()
    /**
     * Read again on each use, so after a header click or navigate-up it returns the newly shown
     * fragment.
     */
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    /**
     * Throws if the key is not in the current screen, so a wrong screen fails at once.
     */
    private fun <T : Preference> pref(key: String): T = screen.findPreference<T>(key)!!
    /**
     * The looper is idled after the click so fragment changes and dialogs exist before the next
     * step.
     */
    private fun click(key: String) = pref<Preference>(key).performClick().also { idle() }
    private fun open(header: String) = click(header)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks a button of the latest dialog, the positive one unless another is given, then idles.
     */
    private fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) = dialog().getButton(button).performClick().also { idle() }
    private fun typeInDialog(text: String) {
        // Types into the first EditText among the latest dialog's views, then confirms with the
        // positive button.
        dialog().window!!.decorView.allViews.filterIsInstance<EditText>().first().setText(text)
        answer()
    }
    /** The activities started while [action] runs. */
    private fun started(action: () -> Unit): List<Intent> {
        val shadow = shadowOf(activity)
        // Drains starts recorded earlier so only those made by action are returned. The collecting
        // sequence ends at the first null.
        while (shadow.nextStartedActivity != null) { }
        action()
        return generateSequence { shadow.nextStartedActivity }.toList()
    }
    /** What the EditTextPreference dialog does with the text typed. */
    private fun EditTextPreference.enter(value: String) { if (callChangeListener(value)) text = value }

    /** The switch LockPreference adds to its bound row. */
    private fun lockSwitch(key: String): SwitchCompat {
        val list = screen.listView
        // Measures and lays out the list at 1080 by 4000 so its rows are bound. A row below that
        // height would have no view holder, and the !! would throw.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        // Finds the adapter position of the key, then the first SwitchCompat among that row's
        // views.
        val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.allViews.filterIsInstance<SwitchCompat>().first()
    }

    @Test
    fun eachMenuEntryOpensItsScreenAndSavedValuesReachTheApp() {
        start()
        val screens = mapOf(
            "map_header" to SettingsActivity.MapFragment::class, "cloud_header" to SettingsActivity.CloudFragment::class,
            "fm_header" to SettingsActivity.FMFragment::class, "gps_header" to SettingsActivity.GpsFragment::class,
            "track_header" to SettingsActivity.TrackFragment::class, "display_header" to SettingsActivity.DisplayFragment::class,
            "machine_header" to SettingsActivity.MachineFragment::class, "android_header" to SettingsActivity.AndroidFragment::class,
            "troubleshooting_header" to SettingsActivity.TroubleshootingFragment::class,
            "about_header" to SettingsActivity.AboutFragment::class
        )
        // For each header the title is read before opening. The screen must be the mapped fragment
        // class with the header title as the activity title, and navigate-up must restore the
        // settings title.
        for ((header, fragment) in screens) {
            val title = pref<Preference>(header).title
            open(header)
            assertTrue(header, fragment.isInstance(screen))
            assertEquals(title, activity.title)
            activity.onSupportNavigateUp(); idle()
            assertEquals(context.getString(R.string.title_activity_settings), activity.title)
        }
        // Not connected to the FM module: its entry is hidden.
        assertFalse(pref<Preference>("fm_header").isVisible)

        open("track_header")
        // The click toggles the switch, so showTracklog being true afterwards means it starts off.
        pref<TwoStatePreference>("ShowTracklog").performClick()
        pref<ListPreference>("TracklogDisplayType").value = DisplayType.Point.toString()
        // 500 is typed, but the value reaching TracklogManager is 120.
        pref<EditTextPreference>("TracklogDaysToDisplay").enter("500")
        assertTrue(TracklogManager.showTracklog)
        assertEquals(DisplayType.Point, TracklogManager.displayType)
        assertEquals(120, TracklogManager.daysToDisplay)
        // The display type, set as the enum's name, is stored as the int 1.
        assertEquals(1, prefs.getInt("TracklogDisplayType", -1))

        activity.onSupportNavigateUp(); idle()
        open("display_header")
        pref<ListPreference>("NightMode").value = "NIGHT"
        // The string value NIGHT maps to the NightModeTypes enum.
        assertEquals(AppSettings.NightModeTypes.NIGHT, AppSettings.instance.nightMode)
    }

    @Test
    fun lockedSettingsAreHiddenUntilTheRightPasswordIsGiven() {
        start()
        // Clicking the password row while unlocked enters lock mode. In that mode the plain header
        // row is hidden and its _lock row is used.
        click("settings_password")
        assertFalse(pref<Preference>("display_header").isVisible)
        // Display is locked. Map is flipped twice, so it ends unlocked.
        lockSwitch("display_header_lock").performClick()
        lockSwitch("map_header_lock").performClick()
        lockSwitch("map_header_lock").performClick()
        assertTrue(AppSettings.instance.lockedSettings.contains("display_header"))
        assertFalse(AppSettings.instance.lockedSettings.contains("map_header"))
        // A header's lock row opens its screen, still in lock mode; a leaf's row flips its lock.
        open("track_header_lock")
        lockSwitch("ShowTracklog_lock")   // its row shown, as on screen
        click("ShowTracklog_lock")
        assertTrue(AppSettings.instance.lockedSettings.contains("ShowTracklog"))
        activity.onSupportNavigateUp(); idle()

        // The options menu is built by hand into a MenuBuilder. Item 1 asks for the new password.
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        menu.performItemAction(menu.getItem(1), 0)   // OK
        assertEquals(context.getString(R.string.choisissez_le_mot_de_passe), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Choosing 1234 locks the settings at once.
        typeInDialog("1234")
        idle()
        assertTrue(AppSettings.instance.areSettingsLocked)
        // Locked entries disappear. Display and ShowTracklog were locked here, and cloud_header is
        // hidden too although this test never flipped it. map_header stays visible.
        assertFalse(pref<Preference>("display_header").isVisible)
        assertFalse(pref<Preference>("cloud_header").isVisible)
        assertTrue(pref<Preference>("map_header").isVisible)
        // While locked, the password row offers unlocking.
        assertEquals(context.getString(R.string.d_verrouiller_les_param_tres), pref<Preference>("settings_password").title)
        open("track_header")
        assertFalse(pref<Preference>("ShowTracklog").isVisible)
        assertTrue(pref<Preference>("TracklogColor").isVisible)
        activity.onSupportNavigateUp(); idle()

        // A wrong password shows the invalid message and the settings stay locked. answer() closes
        // that message.
        click("settings_password"); typeInDialog("0000")
        assertEquals(context.getString(R.string.mot_de_passe_invalide), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        assertTrue(AppSettings.instance.areSettingsLocked)
        answer()

        // The right password unlocks, and the locked header shows again.
        click("settings_password"); typeInDialog("1234")
        idle()
        assertFalse(AppSettings.instance.areSettingsLocked)
        assertTrue(pref<Preference>("display_header").isVisible)
    }

    @Test
    fun clearActionsDeleteOnlyAfterConfirmation() {
        start()
        // Creates a log file in ShakeService's tracklog folder, along with the folder.
        val log = ShakeService.getTracklogFolder().toFile().apply { mkdirs() }.resolve("2026-01-01.log").apply { writeText("x") }
        open("troubleshooting_header")
        // The negative answer must leave the file; only the positive one deletes it.
        click("troubleshooting_clear_logs"); answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(log.exists())
        click("troubleshooting_clear_logs"); answer()
        assertFalse(log.exists())
        activity.onSupportNavigateUp(); idle()

        // The .pwd file is named after pwdClientName. list.csv sits in the same folder to show
        // that clearing deletes only that file.
        AppSettings.instance.ftpUser = "gsf"; AppSettings.instance.pwdClientName = "site"
        val pwd = File(StorageManager.importPath).apply { mkdirs() }.resolve("site.pwd").apply { writeText("a") }
        val other = File(StorageManager.importPath, "list.csv").apply { writeText("b") }
        open("cloud_header")
        assertEquals("site", pref<Preference>("ftp").summary)
        // After confirmation both fields are empty strings.
        click("cloud_clear_pwd"); answer()
        assertEquals("", AppSettings.instance.ftpUser)
        assertEquals("", AppSettings.instance.pwdClientName)
        assertFalse(pwd.exists())
        assertTrue(other.exists())
    }

    @Test
    fun validationsShowTheDeviceStateAndOpenTheirFixScreen() {
        start()
        // Power saving is turned on and Wi-Fi off before the screen opens, so the summaries show
        // active and disabled.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        activity.getSystemService(android.net.wifi.WifiManager::class.java)!!.isWifiEnabled = false
        open("troubleshooting_header")
        assertEquals(context.getString(R.string.active), pref<Preference>("troubleshooting_battery_saving").summary)
        assertEquals(context.getString(R.string.desactive), pref<Preference>("troubleshooting_wifi").summary)
        assertEquals(context.getString(R.string.not_rooted), pref<Preference>("troubleshooting_root").summary)
        // single() fails unless exactly one activity, TimeErrorActivity, was started.
        assertEquals(TimeErrorActivity::class.java.name, started { click("troubleshooting_device_time") }.single().component!!.className)

        activity.onSupportNavigateUp(); idle()
        open("gps_header")
        // The GPS entry opens the system location source settings.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", started { click("gps_device_only") }.single().action)
    }

    @Test
    fun machineNameTypeWidthCalibrationAndDeviceId() {
        // Imperial units are set before start, so widths are typed in feet.
        AppSettings.instance.displayUnit = AppSettings.DisplayUnits.Imperial
        start()
        open("machine_header")
        val name = pref<EditTextPreference>("Machine")
        // A name with a space brings up a dialog titled with the machineName string. The name with
        // a hyphen and underscore is then stored.
        name.enter("Abatteuse 7")
        assertEquals(context.getString(R.string.machineName), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        name.enter("Abatteuse-7_b")
        assertEquals("Abatteuse-7_b", AppSettings.instance.machine)

        assertEquals(context.getString(R.string.default_type_machine), pref<ListPreference>("TypeMachine").value)

        val width = pref<EditTextPreference>("MachineWidth")
        width.enter("10")
        // 10 feet times 0.3048 gives 3.048 metres.
        assertEquals(3.048f, AppSettings.instance.machineWidth, 0.001f)
        width.enter("2")
        // 2 feet would be 0.6096 metres, yet 1 is stored.
        assertEquals(1f, AppSettings.instance.machineWidth, 0f)

        // Idling three seconds of main-looper time runs the click's work, after which
        // LastCalibration is in the preferences.
        click("LastCalibration")
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(prefs.contains("LastCalibration"))

        // The device ID row shows DeviceID.deviceID as its summary.
        assertEquals(ca.norvatro.gsflog.DeviceID.deviceID, pref<Preference>("machine_device_id").summary)
    }

    /** Stops exitProcess(0), which ends the reset actions, from ending the test JVM. */
    private fun withoutExit(block: () -> Unit) {
        // Keeps the previous manager and installs one that allows every permission but throws on
        // exit.
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            block()
        } catch (e: Throwable) {
            // Only a throw with a SecurityException in its cause chain, meaning the blocked exit,
            // is swallowed. Any other failure is rethrown.
            if (generateSequence(e) { it.cause }.none { it is SecurityException }) throw e
        } finally {
            // Restored in finally, even when the block fails.
            System.setSecurityManager(previous)
        }
    }

    @Test
    fun resetAndFirstTimeUseClearDataAndRestartFromTheSplashScreen() {
        start()
        // Cleared first, so the assertion below shows that the action set it back.
        AppSettings.instance.IsFirstTimeSetup = false
        val export = File(StorageManager.exportPath).apply { mkdirs() }.resolve("a.csv").apply { writeText("x") }
        open("troubleshooting_header")
        click("troubleshooting_set_first_time_use")
        // The confirmation runs inside started, so the restart intent is caught before the exit is
        // blocked.
        val restart = started { withoutExit { answer() } }.single()
        assertTrue(AppSettings.instance.IsFirstTimeSetup)
        assertFalse(export.exists())
        assertEquals(SplashScreenActivity::class.java.name, restart.component!!.className)
        // Masking with both flags checks that NEW_TASK and CLEAR_TASK are set, whatever other
        // flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

        AppSettings.instance.machine = "Abatteuse-7"
        val map = File(StorageManager.mapsPath).apply { mkdirs() }.resolve("north.basemap").apply { writeText("m") }
        // Resetting the device removes the Machine preference, sets driverName back to the first
        // of driverNameList and deletes north.basemap.
        click("troubleshooting_reset_device")
        val restart2 = started { withoutExit { answer() } }.single()
        assertFalse(prefs.contains("Machine"))
        assertEquals(AppSettings.instance.driverNameList.first(), AppSettings.instance.driverName)
        assertFalse(map.exists())
        assertEquals(SplashScreenActivity::class.java.name, restart2.component!!.className)
    }

    @Test
    fun installingTheLauncherCopiesItStartsTheInstallerThenTheHomeChooser() {
        start()
        open("android_header")
        val apk = File(StorageManager.getStoragePath(), "gsf_launcher.apk")
        // A different file is written first. After the click its bytes must equal the raw
        // resource, so the copy overwrites it.
        apk.writeText("the launcher of an older version")
        val opened = started { click("android_install_gsf_launcher") }
        val raw = context.resources.openRawResource(R.raw.gsf_launcher).use { it.readBytes() }
        assertTrue(apk.readBytes().contentEquals(raw))
        assertTrue(AppSettings.instance.showHomeAppChoiceOnNextActivity)
        // The last started activity is the installer, with the APK MIME type and a content URI.
        val install = opened.last()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)

        // Installer closed without installing: no home chooser, the flag stays for the next activity.
        assertTrue(started { shadowOf(activity).receiveResult(install, 0, null) }.isEmpty())
        assertTrue(AppSettings.instance.showHomeAppChoiceOnNextActivity)

        // With the package present, the same result code 0 now opens the home settings and clears
        // the flag. The outcome follows the installed package, not the result code.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "ca.norvatro.gsfloglauncher" })
        val home = started { shadowOf(activity).receiveResult(install, 0, null) }
        assertFalse(AppSettings.instance.showHomeAppChoiceOnNextActivity)
        assertEquals(Settings.ACTION_HOME_SETTINGS, home.single().action)
    }

    @Test
    fun theHomeAppCheckPassesWithTheInstalledLauncherAsHomeApp() {
        start()
        // The launcher as the installer leaves it: the APK GsfLog ships, its activity the home app.
        val apk = File(StorageManager.getStoragePath(), "gsf_launcher.apk")
        // Copies the shipped APK to storage and takes the first activity from its archive info.
        // Its application is then pointed at the APK so its resources can be loaded.
        context.resources.openRawResource(R.raw.gsf_launcher).use { input -> apk.outputStream().use { input.copyTo(it) } }
        val launcher = context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_ACTIVITIES)!!.activities!![0]
        launcher.applicationInfo.apply { sourceDir = apk.path; publicSourceDir = apk.path }
        shadowOf(context.packageManager).addOrUpdateActivity(launcher)
        // The MAIN, HOME and DEFAULT filter makes this activity resolve as the home app.
        shadowOf(context.packageManager).addIntentFilterForActivity(ComponentName(launcher.packageName, launcher.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) })

        // Robolectric's package manager reads another app's label from the resources it is given: the APK's.
        ShadowPackageManager.resources[launcher.packageName] = context.createPackageContext(launcher.packageName, 0).resources

        open("android_header")
        val check = pref<HomeAppValidationPreference>("android_home_app")
        // validate is a suspend function, run here with runBlocking. It passes with the launcher's
        // label read from the APK resources.
        assertEquals(ValidationPreference.ValidationResult(true, "GSF Launcher"), runBlocking { check.validate() })
    }

    @Test
    fun theBackupFolderIsPickedInTheDocumentTreeAndMustBeOnTheSdCard() {
        start()
        open("android_header")
        val backup = pref<Preference>("android_backup_location")
        // No folder has been chosen yet.
        assertEquals(context.getString(R.string.unset), backup.summary)
        // The primary volume is reported as not on the SD card; any other volume is reported as on
        // it.
        for ((volume, summary) in listOf("primary" to R.string.not_on_sd_card, "1A2B-3C4D" to R.string.on_sd_card)) {
            val picker = started { click("android_backup_location") }.single()
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
            // Builds a document-tree URI for the volume, with the colon percent-encoded as %3A.
            val tree = android.net.Uri.parse("content://com.android.externalstorage.documents/tree/$volume%3AGsfBackup")
            shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, Intent().setData(tree))
            idle()
            // The tree URI is stored as text in backupUri, and the summary is updated.
            assertEquals(tree.toString(), AppSettings.instance.backupUri)
            assertEquals(context.getString(summary), backup.summary)
        }
    }

    @Test
    fun aboutShowsTheVersionAndTheLicencesOfTheShippedLibraries() {
        start()
        open("about_header")
        // The version summary is the version followed by a newline and more text.
        assertTrue(pref<Preference>("about_version").summary!!.startsWith("2.5.12\n"))
        val intent = started { click("about_open_source_licenses") }.single()
        assertEquals(OssLicensesMenuActivity::class.java.name, intent.component!!.className)

        // The licences activity is built from the started intent. Its first ListView lists the
        // library names.
        val licences = Robolectric.buildActivity(OssLicensesMenuActivity::class.java, intent).setup().get()
        assertEquals(context.getString(R.string.open_source_licenses), licences.title)
        val list = licences.window.decorView.allViews.filterIsInstance<ListView>().first()
        val names = (0 until list.count).map { list.getItemAtPosition(it).toString() }
        assertTrue(names.contains("Mapsforge"))
        // Clicking Mapsforge opens a dialog whose message contains lgpl-3.0.
        list.performItemClick(null, names.indexOf("Mapsforge"), 0)
        assertTrue(shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.contains("lgpl-3.0"))
    }
}
