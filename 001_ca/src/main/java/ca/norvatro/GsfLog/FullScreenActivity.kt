/*
 * Base activity for screens that stay visible and awake. It lets the activity show over the lock
 * screen, asks the system to dismiss the keyguard, keeps the screen on and hides the system bars.
 * Hiding is applied in onCreate and again on every window focus change, because the bars can come
 * back when focus returns, for example after a dialog closes. A window insets listener pads the
 * bottom of the decor view so content sits above the system bars when they show.
 */
package ca.norvatro.gsflog

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding

abstract class FullScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setShowWhenLocked(true)
        hideSystemUI()
        forceScreenOn()

        // Pad the bottom of the decor view by the system bars inset
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom padding is replaced; left, top and right keep their current values.
            view.updatePadding(
                left = view.paddingLeft,
                top = view.paddingTop,
                right = view.paddingRight,
                bottom = insets.bottom
            )
            // Returning CONSUMED stops the insets from reaching child views, so they add no
            // padding of their own.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun forceScreenOn() {
        // Keeps the display on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        // Wakes the screen when the activity starts, working together with setShowWhenLocked from
        // onCreate.
        setTurnScreenOn(true)

        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // With a null callback, the outcome of the dismiss request is not reported back; on a
        // secure lock the user is still asked to unlock.
        keyguardManager.requestDismissKeyguard(this, null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        hideSystemUI()
    }

    private fun hideSystemUI() {
        window?.let {
            hideNavigationBar(it)
        }
    }

    private fun hideNavigationBar(window: Window) {
        // There are three paths by API level: 31 and up use the AndroidX compat controller, 30
        // uses the platform controller, and older levels use the deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= 31) {
            // Lets the layout extend behind the system bars instead of being inset by them.
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // Failures to get the insets controller are ignored
            val controller = try { WindowCompat.getInsetsController(window, window.decorView) } catch (e: Exception) { null }
            if (controller != null) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // Hidden bars reappear briefly on a swipe from the screen edge and then hide
                // again.
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // Lets content extend into the display cutout area.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        } else if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)

            // Failures to get the insets controller are ignored
            val controller = try { window.insetsController } catch (e: Exception) { null }
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        } else {
            // Below API 30, IMMERSIVE_STICKY gives the same swipe-to-peek behaviour, and the
            // LAYOUT flags keep the layout from resizing when the bars show or hide.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}
