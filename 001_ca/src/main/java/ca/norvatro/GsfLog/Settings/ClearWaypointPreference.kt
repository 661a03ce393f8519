/*
 * Provides a settings item that, after the user confirms in a message dialog, removes every
 * feature from the geopackage waypoint table and then from the polyline table. The work runs in a
 * coroutine on the host activity's lifecycle scope. A spinner dialog is shown on the main thread,
 * both deletes run on the IO dispatcher, and a completion or error dialog follows before the
 * spinner closes.
 */
package ca.norvatro.gsflog.Settings

import android.app.ProgressDialog
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The JvmOverloads constructors include the (Context, AttributeSet) form that is used when the
 * preference is inflated from XML.
 */
internal class ClearWaypointPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun onClick() {
        super.onClick()

        val messageSubject = context.getString(R.string.delete_waypoints_lines_warning)
        val messageTitle = context.getString(R.string.delete_waypoints_lines)
        val positiveButton = context.getString(R.string.delete)
        val negativeButton = context.getString(R.string.cancel)
        MessageDialog.show(
            context,
            messageSubject,
            messageTitle,
            positiveButton,
            negativeButton
        ) { isOkClicked ->
            // Deletion confirmed by the user
            if (isOkClicked) {
                // Delete waypoints in the background and show dialog
                (context as AppCompatActivity).lifecycleScope.launch(Dispatchers.Main) {
                    val dialog = ProgressDialog(context)
                    dialog.setTitle(context.getString(R.string.delete_waypoints_lines))
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    // The user cannot dismiss the spinner; only the finally block below closes it.
                    dialog.setCancelable(false)
                    dialog.show()

                    try {
                        withContext(Dispatchers.IO) {
                            // If this delete throws, the polyline delete is skipped and the error
                            // dialog is shown.
                            GeopackageManager.waypointFeatureTable.deleteAllFeatures()
                            GeopackageManager.polylineFeatureTable.deleteAllFeatures()
                        }

                        MessageDialog.show(
                            context,
                            context.getString(R.string.operation_completed),
                            context.getString(R.string.delete_waypoints_lines)
                        )
                    } catch (e: CancellationException) {
                        // This catch must stay ahead of the generic one, so a cancelled scope ends
                        // the coroutine instead of being reported as a deletion error.
                        throw e
                    } catch (e: Exception) {
                        ExceptionManager.showMessageDialogAndLogException(
                            context,
                            context.getString(R.string.error_while_deleting_waypoint),
                            e,
                            context.getString(R.string.delete_waypoints_lines)
                        )
                    } finally {
                        // Runs on success, failure and cancellation alike, so the spinner never
                        // outlives the coroutine.
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    override fun getTitle(): CharSequence = context.getString(R.string.delete_waypoints_lines)

}
