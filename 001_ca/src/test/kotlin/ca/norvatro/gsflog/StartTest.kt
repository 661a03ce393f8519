/*
 * Each test drives the app on Robolectric the way a user would, and then reads where it went. An
 * activity is built and set up, and the main looper is idled so work it posted has run. The next
 * started activity is then popped from its shadow and compared with the expected screen. The pick
 * and answer helpers click through the app's list and input dialogs, always taking the latest
 * dialog shown. Permissions are granted on the application through grantAll, and routing depends
 * on the shared AppSettings.instance, so each test sets these before starting the screen it
 * checks.
 */
package ca.norvatro.gsflog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.WorkEvent.WorkEventManager
import ca.norvatro.gsfmap.MapTestSupport
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.start.grantAll
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration

/** The app's start and its main screens, from the launcher activity on, as a user goes through them. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter, so each read returns the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the same singleton the activities read, so values set here steer their routing and
     * checks.
     */
    private val settings get() = AppSettings.instance

    /**
     * Runs the main-looper tasks that come due within the given span, which defaults to two
     * seconds, so delayed posts such as a splash pause fire before anything is asserted.
     */
    private fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * setup() takes the activity through create, start and resume. The idle afterwards lets work
     * posted during startup finish.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /**
     * Pops one started intent from the shadow, so each call consumes it. It returns null when the
     * activity has started nothing since the last call.
     */
    private fun next(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /** The manifest's launcher activity, and the screen it opens after the splash. */
    private fun launch(): String? {
        // The package must declare a launcher activity; otherwise the !! fails the test.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher intent is passed on, so the activity sees what a launcher tap would give
        // it. Only the first screen it starts is returned.
        return next(start(Class.forName(intent.component!!.className) as Class<Activity>, intent))
    }

    /** Picks a value in an EditableListInput as the user does: its list dialog, then the row. */
    private fun pick(input: EditableListInput, value: String) {
        // Clicking the field opens the input's list dialog.
        input.findViewById<View>(R.id.text_input_edit_text).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list_view)
        // The value must be in input.values, because its index there selects the row that is
        // clicked.
        list.adapter.getView(input.values.indexOf(value), null, list as ViewGroup).performClick()
        idle()
    }

    /** Types into the latest input dialog and presses OK. */
    private fun answer(text: String) {
        // The latest dialog must be an appcompat AlertDialog, or the cast fails.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        (dialog.findViewById<EditText>(android.R.id.edit) ?: findEditText(dialog.window!!.decorView))!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null when the
     * tree has none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun startGoesThroughThePermissionChainThenRoutes() {
        // Until the user grants the permissions, the chain asks for them and opens nothing.
        assertNull(launch())

        // With every permission granted and default settings, the chain goes to the operator and
        // worksite screen.
        grantAll(app)
        assertEquals(ChooseOperatorWorksiteActivity::class.java.name, launch())
        // The first-time-setup flag wins over that default route.
        settings.IsFirstTimeSetup = true
        assertEquals(FirstTimeSetupActivity::class.java.name, launch())
        settings.IsFirstTimeSetup = false
        // With setup done, nonInteractiveMode sends the start straight to the main screen.
        settings.nonInteractiveMode = true
        assertEquals(MainActivity::class.java.name, launch())
    }

    @Test
    fun aMapFolderThatCouldNotBeOpenedIsOpenedByTheNextStart() {
        val maps = File.createTempFile("gsfmaps", "") // a file where the map folder should be
        // The map cannot be opened while a plain file stands on its path.
        assertThrows(FileNotFoundException::class.java) { MapTestSupport.initializeMap(maps) }

        // Once that file is gone, merely starting the operator screen must leave GeopackageManager
        // initialized.
        maps.delete()
        grantAll(app)
        start(ChooseOperatorWorksiteActivity::class.java)
        assertTrue(GeopackageManager.isInitialized)
    }

    @Test
    fun aRefusedBackgroundLocationStopsBeingAskedAndTheStartGoesOn() {
        grantAll(app)
        // Everything else is granted, so background location is the only request left in the
        // chain.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val activity = start(SplashScreenActivity::class.java)
        // Android answers at once once the user has refused twice: each answer runs the chain again.
        repeat(50) {
            assertNull(next(activity))
            // -1 is PackageManager.PERMISSION_DENIED. Fifty refusals in a row check that the chain
            // neither opens a screen nor stalls.
            activity.onRequestPermissionsResult(GsfLogActivity.PERMISSIONS_REQUEST_CODE,
                arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf(-1))
        }
        idle()
        // After the refusals, the start goes on to the operator screen anyway.
        assertEquals(ChooseOperatorWorksiteActivity::class.java.name, next(activity))
    }

    @Test
    fun firstTimeSetupRefusesABadNameAndSavesNameAndType() {
        val activity = start(FirstTimeSetupActivity::class.java)
        val name = activity.findViewById<EditText>(R.id.txt_machine_name)
        val type = activity.findViewById<EditableListInput>(R.id.input_machine_type)
        val ok = activity.findViewById<Button>(R.id.btn_ok)

        // The space is refused: the error is the message, a newline, then the bad character in
        // quotes.
        name.setText("Machine 7")
        ok.performClick()
        assertEquals(activity.getString(R.string.machine_name_invalid_character) + "\n' '",
            activity.findViewById<TextInputLayout>(R.id.layout_machine_name).error.toString())
        assertNull(next(activity))

        // A hyphen is accepted.
        name.setText("Machine-7")
        val labels = activity.resources.getStringArray(R.array.machineTypeLabels)
        val codes = activity.resources.getStringArray(R.array.machineTypeCodes)
        // Labels and codes are parallel arrays. Picking label 3 must store code 3, so both arrays
        // need at least four entries.
        pick(type, labels[3])
        ok.performClick()
        assertEquals("Machine-7", settings.machine)
        assertEquals(codes[3], settings.typeMachine)
        // Saving clears the first-time flag, which keeps the next start from coming back here.
        assertFalse(settings.IsFirstTimeSetup)
        assertEquals(ChooseOperatorWorksiteActivity::class.java.name, next(activity))
    }

    @Test
    fun operatorScreenNeedsAllThreeChecksTheCodeAndStartsTheServices() {
        grantAll(app)
        settings.driverNameList = listOf("Alice", "Bruno")
        settings.driverCodeList = listOf("11", "22")
        settings.worksiteList = listOf("Lac Vert")
        WorkEventManager.currentWorkEvent = WorkEventManager.workEventTypes.first()
        val activity = start(ChooseOperatorWorksiteActivity::class.java)
        // Starting this screen also starts ShakeService.
        assertEquals(ShakeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val ok = activity.findViewById<Button>(R.id.btn_ok)
        ok.performClick()
        // With no operator chosen, OK only marks the field required.
        assertEquals(activity.getString(R.string.required), activity._inputOperator.error.toString())
        assertNull(next(activity))

        pick(activity._inputOperator, "Bruno")
        // Codes pair with names by position. The first code does not belong to the second name, so
        // that name is not kept.
        answer("11")
        assertNull(activity._inputOperator.value)
        pick(activity._inputOperator, "Bruno")
        answer("22")
        assertEquals("Bruno", activity._inputOperator.value)
        // A worksite is also needed before OK moves on.
        pick(activity.findViewById(R.id.inputWorksite), "Lac Vert")
        ok.performClick()

        assertEquals("Bruno", settings.driverName)
        assertEquals("Lac Vert", settings.worksiteName)
        assertEquals(MainActivity::class.java.name, next(activity))
    }

    @Test
    fun operatorScreenRefusesANameAddedWithoutACode() {
        grantAll(app)
        settings.driverNameList = listOf("Alice")
        settings.driverCodeList = listOf("11")
        val activity = start(ChooseOperatorWorksiteActivity::class.java)
        activity._inputOperator.findViewById<View>(R.id.text_input_edit_text).performClick()
        // The list dialog's add button asks for a new name.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_add_item).performClick()
        answer("Carl")
        pick(activity._inputOperator, "Carl")
        // A name added here gets no code, so even another operator's code is refused and the
        // code_invalide message is shown.
        answer("11")
        assertNull(activity._inputOperator.value)
        assertEquals(activity.getString(R.string.code_invalide),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun mainScreenChangesOperatorWithItsCodeAndCyclesTheDisplay() {
        grantAll(app)
        settings.driverNameList = listOf("Alice", "Bruno")
        settings.driverCodeList = listOf("11", "22")
        settings.driverName = "Alice"
        val activity = start(MainActivity::class.java)
        val operator = activity.findViewById<Button>(R.id.btn_operator)
        assertEquals("Alice", operator.text.toString())

        operator.performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list_view)
        // Row 1 is the second operator in driverNameList.
        list.adapter.getView(1, null, list).performClick()
        idle()
        // A wrong code leaves the current operator in place.
        answer("11")
        assertEquals("Alice", settings.driverName)
        operator.performClick()
        val list2 = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list_view)
        list2.adapter.getView(1, null, list2).performClick()
        idle()
        answer("22")
        // The right code changes both the setting and the button text.
        assertEquals("Bruno", settings.driverName)
        assertEquals("Bruno", operator.text.toString())

        settings.displayMode = DisplayMode.Map
        // In Map mode, a click on the dynamic view makes the data fragment visible.
        activity.findViewById<View>(R.id.dynamic_view).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.data_fragment).visibility)
        activity.findViewById<View>(R.id.btn_settings).performClick()
        assertEquals(ca.norvatro.gsflog.Settings.SettingsActivity::class.java.name, next(activity))
    }

    @Test
    fun unpluggedTheAppSleepsAndPluggingInReturnsToTheOperatorScreen() {
        // The sticky battery state says nothing is plugged in, which the disconnect broadcast then
        // relies on.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle()
        // Unplugging opens the sleep screen.
        assertEquals(SleepActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val sleep = start(SleepActivity::class.java)
        // The sleep screen stops ShakeService and holds a wake lock.
        assertEquals(ShakeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        // Plugging in goes back to the operator screen and finishes the sleep screen.
        assertEquals(ChooseOperatorWorksiteActivity::class.java.name, next(sleep))
        assertTrue(sleep.isFinishing)
    }
}
