/*
 * Deletes every tracklog after the user confirms a warning dialog. The deletion runs in a
 * coroutine on the activity's lifecycleScope, so the preference's context must be an
 * AppCompatActivity. A non-cancelable spinner is shown on the main thread while
 * TracklogManager.removeAllTracks runs on the IO dispatcher. The user then sees either a
 * completion dialog or an error dialog from ExceptionManager, and the spinner is dismissed either
 * way.
 */
package ca.norvatro.gsflog.Settings

import android.app.ProgressDialog
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import ca.norvatro.gsfmap.tracklog.TracklogManager
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class represents a preference used to delete all tracklogs.
 */
class ClearTracklogPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    /**
     * The title always comes from the string resource, replacing any XML-supplied title.
     */
    override fun getTitle(): CharSequence {
        return context.getString(R.string.delete_tracklog)
    }

    override fun onClick() {
        super.onClick()
        MessageDialog.show(context, context.getString(R.string.delete_tracklog_warning),
            context.getString(R.string.delete_tracklog),
            context.getString(R.string.delete),
            context.getString(R.string.cancel),
            { confirmed: Boolean ->
                if (confirmed) {
                    // Use Kotlin coroutines to delete tracklogs on background thread
                    (context as AppCompatActivity).lifecycleScope.launch(Dispatchers.Main) {
                        // The progress dialog is created and shown on Main before switching
                        // dispatchers. setCancelable(false) stops the user from dismissing it
                        // while deletion runs.
                        val progressDialog = ProgressDialog(context)
                        progressDialog.setTitle(context.getString(R.string.delete_tracklog))
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                        progressDialog.setCancelable(false)
                        progressDialog.show()
                        try {
                            // withContext suspends until removeAllTracks returns, so the success
                            // dialog appears only after the deletion finishes. Any exception
                            // thrown inside it propagates to the catch clauses below.
                            withContext(Dispatchers.IO) {
                                // Delete all tracks
                                TracklogManager.removeAllTracks()
                            }
                            // Execution is back on Main here, so showing UI is allowed.
                            MessageDialog.show(context,
                                context.getString(R.string.operation_completed),
                                context.getString(R.string.delete_tracklog))
                        } catch (ex: CancellationException) {
                            // This clause rethrows cancellation, for example when the activity's
                            // scope ends, instead of reporting it as a deletion error. It must
                            // come before the Exception clause because CancellationException is a
                            // subclass of it.
                            throw ex
                        } catch (ex: Exception) {
                            // An error occured while deleting tracklogs
                            ExceptionManager.showMessageDialogAndLogException(context,
                                context.getString(R.string.error_while_deleting_tracklog),
                                ex,
                                context.getString(R.string.delete_tracklog))
                        } finally {
                            // This runs on success, error or cancellation, so the spinner never
                            // stays on screen.
                            progressDialog.dismiss()
                        }
                    }
                }
            }
        )
    }
}
