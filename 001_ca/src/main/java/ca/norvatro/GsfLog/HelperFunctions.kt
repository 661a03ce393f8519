/*
 * Extensions that put a window into immersive mode and show dialogs without bringing the system
 * bars back. hideNavigationBar picks one of three paths by SDK level. Both show(hideNavigationBar)
 * variants call it on the dialog window and keep that window non-focusable while show() runs. They
 * clear the flag right after so the dialog can still take input.
 */
package ca.norvatro.gsflog

import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * From API 30 up, the status and navigation bars are both hidden. Below 30 only the navigation bar
 * is hidden, while the layout flags let content extend under both bars.
 */
fun Window.hideNavigationBar() {
    if (Build.VERSION.SDK_INT >= 31) {
        // Lets content draw behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(this, false)

        // Getting the insets controller may fail; the bars are then left as they are.
        var insetsController: WindowInsetsControllerCompat?
        try {
            insetsController = WindowCompat.getInsetsController(this, this.decorView)
        }
        catch (e: Exception) {
            insetsController = null
        }
        insetsController?.let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            // A swipe from the screen edge shows the bars for a moment, after which they hide
            // again.
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Allow the layout to extend into display cutout areas.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
    else if (Build.VERSION.SDK_INT >= 30) {
        setDecorFitsSystemWindows(false)
        // Getting the insets controller may fail; the bars are then left as they are.
        var insetsController: WindowInsetsController?
        try {
            insetsController = this.insetsController
        }
        catch (e: Exception) {
            insetsController = null
        }
        insetsController?.let {
            it.hide(WindowInsets.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
    else {
        decorView.apply {
            systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
    }
}

/**
 * Creates a new AlertDialog on each call and shows it; the dialog object is not returned.
 */
fun MaterialAlertDialogBuilder.show(hideNavigationBar: Boolean) = this.create().show(hideNavigationBar)

fun AlertDialog.show(hideNavigationBar: Boolean) {
    if(hideNavigationBar) {
        // The dialog must have a window here or !! throws; the plain show path has no such
        // requirement.
        val window = this.window!!
        window.hideNavigationBar()
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        show()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
    else {
        show()
    }
}

/**
 * For AlertDialog receivers Kotlin picks the more specific overload above at compile time. This
 * one serves other Dialog types with the same steps.
 */
fun Dialog.show(hideNavigationBar: Boolean) {
    if(hideNavigationBar) {
        val window = this.window!!
        window.hideNavigationBar()
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        show()
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
    else {
        show()
    }
}
