/*
 * Preference row that, after the user confirms, deletes the entries of the shake service's
 * tracklog folder and then reports completion. listFiles does not recurse, so only the folder's
 * direct entries are deleted.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.R

class ClearLogPreference(context : Context, attrs : AttributeSet? = null) : Preference(context, attrs)
{
    override fun getTitle() = context.getString(R.string.delete_logs)

    override fun onClick()
    {
        super.onClick()

        val title = context.getString(R.string.delete_all_logs)
        val msg = context.getString(R.string.delete_logs)
        val yes = context.getString(R.string.delete)
        val no = context.getString(R.string.cancel)

        MessageDialog.show(context, title, msg, yes, no) { result ->

            if (result == false) return@show

            // A null listing, from a missing or unreadable folder, ends the callback with no
            // dialog at all.
            val files = ShakeService.getTracklogFolder().toFile().listFiles() ?: return@show

            files.forEach {
                try
                {
                    it.delete()
                } catch (ex : Exception) {
                    // Files that can't be deleted are skipped
                }
            }

            // The success dialog appears whether or not each delete actually removed its file.
            val successMsg = context.getString(R.string.operation_completed)
            val successTitle = context.getString(R.string.delete_logs)
            MessageDialog.show(context, successMsg , successTitle)
        }
    }

}
