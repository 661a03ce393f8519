/*
 * Builds Material alert dialogs with a title, a message and one or two buttons, and reports which
 * button was pressed either to a callback or as the result of a suspending call. Every path ends
 * in one of the show(hideNavigationBar) extensions. These hide the navigation bar on the dialog
 * window and keep that window unfocusable while it is being shown, so the bar stays hidden. A
 * context that is not an AppCompatActivity gets an application-overlay window instead. The JvmName
 * wrappers give the same showing logic plain two-argument entry points.
 */
package ca.norvatro.gsflibrary.Dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import ca.norvatro.gsflibrary.R

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.CompletableDeferred

open class MessageDialog {

    companion object {

        /**
         * Suspends until the user picks a button or the dialog is dismissed, and returns true only
         * for the positive button. Unlike show, it always passes negativeLabel to the builder and
         * always hides the navigation bar.
         */
        suspend fun showAsync(
            context: Context,
            message: String,
            title: String,
            positiveLabel: String,
            negativeLabel: String?
        ): Boolean {
            return showDialog(context, message, title, positiveLabel, negativeLabel)
        }

        /**
         * resultListener gets true or false only from a button click. Dismissing the dialog any
         * other way calls nothing, since no dismiss listener is set here.
         */
        fun show(
            context: Context,
            message: String,
            title: String,
            positiveLabel: String = context.getString(R.string.ok),
            negativeLabel: String? = null,
            resultListener: ((Boolean) -> Unit)? = null
        ) {

            val builder = MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(positiveLabel) { _, _ ->
                    resultListener?.invoke(true)
                }

            // Without a negative label the dialog has a single button, so false is never reported.
            if(negativeLabel != null)
                builder.setNegativeButton(negativeLabel) { _, _ ->
                    resultListener?.invoke(false)
                }

            // A context that is not an AppCompatActivity, such as an application context, is shown
            // as a TYPE_APPLICATION_OVERLAY window, which needs the overlay permission.
            if (context !is AppCompatActivity)
                builder.create().showOverlay()
            else
                builder.show(true)
        }

        /**
         * Shows the dialog over any screen, in an overlay window that takes no key input.
         */
        fun AlertDialog.showOverlay() {
                this.also {

                    // The window type must be set before show() adds the window. The !! throws if
                    // the dialog has no window.
                    it.window!!.also { window ->
                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)

                        // show(true) below sets FLAG_NOT_FOCUSABLE again and clears it once the
                        // dialog is shown, so the flag added here does not outlast that call.
                        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            or WindowManager.LayoutParams.FLAG_FULLSCREEN
                            or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        )
                    }

                }.show(true)
        }

        private suspend fun showDialog(
            context: Context,
            message: String,
            title: String,
            positiveLabel: String,
            negativeLabel: String?
        ): Boolean {

            // Completed once by whichever button or the dismissal comes first
            val deferred = CompletableDeferred<Boolean>()

            // A button click also dismisses the dialog, so the dismiss listener runs after the
            // button listener. A CompletableDeferred completes only once, so a positive click
            // stays true, while back or any other dismissal yields false.
            MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(positiveLabel) { _, _ -> deferred.complete(true) }
                .setNegativeButton(negativeLabel) { _, _ -> deferred.complete(false) }
                .setOnDismissListener { deferred.complete(false) }
                .show(true)

            // Suspends the caller, without blocking the thread, until one of the three listeners
            // completes the deferred.
            return deferred.await()

        }

        /**
         * Hides only the navigation bar. On API 30 and later a swipe brings it back briefly; on
         * older versions the sticky immersive flags give the same behaviour.
         */
        fun Window.hideNavigationBar() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Lets content lay out behind the system bars, so the hidden bar leaves no empty
                // strip.
                this.setDecorFitsSystemWindows(false)
                // If insetsController is null, only the layout change applies and the bar stays
                // visible.
                this.insetsController?.let {
                    it.hide(WindowInsets.Type.navigationBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        )

            }
        }

        /**
         * JvmName stops these from clashing at the JVM level with the extension functions below,
         * which compile to the same name and parameter types.
         */
        @JvmName("showBuilder") fun show(builder: MaterialAlertDialogBuilder, hideNavigationBar: Boolean) = builder.show(hideNavigationBar)
        @JvmName("showDialog") fun show(dialog: Dialog, hideNavigationBar: Boolean) = dialog.show(hideNavigationBar)

        fun MaterialAlertDialogBuilder.show(hideNavigationBar: Boolean) {

            this.create().show(hideNavigationBar)

        }

        fun AlertDialog.show(hideNavigationBar: Boolean) {
            if(!hideNavigationBar)
                this.show()
            else {

                // Order matters here. The window is marked unfocusable before show(), so gaining
                // focus as it appears does not bring the navigation bar back. The flag is cleared
                // afterwards so the buttons still take input.
                this.window!!.hideNavigationBar()

                //Set the dialog to not focusable.
                this.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

                //show your dialog
                this.show()

                //Clear the not focusable flag from the window
                this.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

            }

        }

        /**
         * Same sequence for a plain Dialog. The AlertDialog overload is chosen when the static
         * type is AlertDialog.
         */
        fun Dialog.show(hideNavigationBar: Boolean) {

            if(!hideNavigationBar)
                this.show()
            else {

                this.window!!.hideNavigationBar()

                //Set the dialog to not focusable.
                this.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

                //show your dialog
                this.show()

                //Clear the not focusable flag from the window
                this.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

            }

        }

    }

}
