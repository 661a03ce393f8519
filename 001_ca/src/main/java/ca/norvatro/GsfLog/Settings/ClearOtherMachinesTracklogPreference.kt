/*
 * Preference row that, after confirmation, deletes tracklogs and basemaps belonging to other
 * machines. The work runs in the hosting activity's lifecycleScope. A non-cancelable spinner is
 * shown on the main thread, and both deletions run on the IO dispatcher. The result or error
 * dialog then appears back on the main thread, and the spinner is dismissed last.
 */
package ca.norvatro.gsflog.Settings

import android.app.ProgressDialog
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.MachinesBasemapManager
import ca.norvatro.gsflog.R
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClearOtherMachinesTracklogPreference(context : Context, attrs : AttributeSet? = null) : Preference(context, attrs)
{
    override fun getTitle() = context.getString(R.string.delete_tracklog_other_machines)

    override fun onClick()
    {
        super.onClick()

        val msg = context.getString(R.string.delete_tracklog_other_machines_warning)
        val title = context.getString(R.string.delete_tracklog_other_machines)
        val yes = context.getString(R.string.delete)
        val no = context.getString(R.string.cancel)

        MessageDialog.show(
            context, msg, title, yes, no) { result ->

            if (result == false) return@show       // User canceled

            // The host must be an AppCompatActivity; any other context makes this cast throw
            // ClassCastException.
            val activity = context as AppCompatActivity

            // lifecycleScope cancels this coroutine when the activity is destroyed.
            activity.lifecycleScope.launch(Dispatchers.Main) {

                val progressDialog = ProgressDialog(context)
                progressDialog.setTitle(context.getString(R.string.delete_tracklog_other_machines))
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                // A non-cancelable dialog can't be dismissed with back or outside taps while the
                // deletion is still running.
                progressDialog.setCancelable(false)
                progressDialog.show()

                try
                {
                    // Tracks are removed before basemaps; if removeAllTracks throws, the basemap
                    // deletion never runs and the error dialog is shown instead.
                    withContext(Dispatchers.IO)
                    {
                        OtherMachinesTracklogManager.removeAllTracks()
                        // Delete basemaps from other machines
                        MachinesBasemapManager.deleteMachinesBasemap()
                    }

                    // withContext has returned to the Main dispatcher, so this dialog is created
                    // on the UI thread.
                    MessageDialog.show(
                        context,
                        context.getString(R.string.operation_completed),
                        context.getString(R.string.delete_tracklog_other_machines))

                } catch (ex : Exception) {
                    // Any Exception from either deletion is logged and shown here under the same
                    // title as the prompt.
                    ExceptionManager.showMessageDialogAndLogException(
                        context,
                        context.getString(R.string.error_while_deleting_tracklog),
                        ex,
                        context.getString(R.string.delete_tracklog_other_machines)
                    )
                }
                finally
                {
                    // Because it sits in finally, the spinner is dismissed after success, failure
                    // or cancellation alike.
                    progressDialog.dismiss()
                }
            }
        }
    }
}
