package ca.norvatro.start

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/**
 * The README's start command: starts the module's app under Robolectric as Android does (the Application,
 * then the manifest's MAIN/LAUNCHER activity), prints each screen (activity, title, visible texts and buttons,
 * the intents it started), saves a PNG of it under target/, and follows the activities it opens in its own
 * package. -Dstart.installed=package/activity stands for another app installed beside it; -Dstart.grant=true
 * stands for a user who grants every permission and special access the app asks for; -Dstart.prefs=Key=value,...
 * sets the app's settings first (booleans and strings). It runs on a machine's tablet, in landscape.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("start.installed")?.split(",")?.filter { it.isNotBlank() }?.forEach {
            val component = ComponentName.unflattenFromString(it)!!
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        if (System.getProperty("start.grant") == "true") grantAll(app)
        System.getProperty("start.prefs")?.split(",")?.filter { it.contains("=") }?.forEach {
            val (key, value) = it.split("=", limit = 2)
            val prefs = app.getSharedPreferences(app.packageName + "_preferences", android.content.Context.MODE_PRIVATE).edit()
            if (value == "true" || value == "false") prefs.putBoolean(key, value.toBoolean()) else prefs.putString(key, value)
            prefs.commit()
        }
        println("Application: ${app.javaClass.name}")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        while (intent != null && screen < (System.getProperty("start.screens") ?: "6").toInt()) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            screen++
            println("\n== Screen $screen: ${activity.javaClass.name}, title \"${activity.title}\"")
            printViews(activity.window.decorView, "  ")
            savePng(activity, screen)
            intent = null
            while (true) {
                val started = shadowOf(app).nextStartedActivity ?: break
                println("  started: $started")
                if (started.component?.packageName == app.packageName && intent == null) intent = started
            }
        }
    }

    private fun printViews(view: View, indent: String) {
        if (!view.isShown) return
        when (view) {
            is Button -> println("$indent[button] ${view.text}")
            is TextView -> if (view.text.isNotBlank()) println("$indent${view.text}")
            // a text field's label (Material's TextInputLayout holds it)
            is ViewGroup -> view.javaClass.methods.firstOrNull { it.name == "getHint" && it.parameterCount == 0 }
                ?.invoke(view)?.let { if (it.toString().isNotBlank()) println("$indent[field] $it") }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), indent)
    }

    private fun savePng(activity: Activity, screen: Int) = try {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: ${file.absolutePath}")
    } catch (e: Throwable) {
        println("  (no picture: ${e.message})")
    }
}

/** What a user grants at the app's prompts and settings pages: its manifest permissions and special accesses. */
fun grantAll(app: android.app.Application) {
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
    shadowOf(app).grantPermissions(*(info.requestedPermissions ?: emptyArray()))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
    for (op in listOf(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW))
        appOps.setMode(op, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    ShadowSettings.setCanDrawOverlays(true)
}
