/*
 * Preference row that, once the user confirms a delete/cancel prompt, removes GeoGsf data. It asks
 * the transfer and GeoGsf managers to clear their files, sets the tile cache purge flag, then
 * deletes each .geogsf file in the import folder. The run ends in one message dialog: completion,
 * or the text of an ApplicationException.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.TransferManager
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import java.io.File

class ClearGeogsfPreference(context : Context, attrs : AttributeSet? = null) : Preference(context, attrs)
{
    override fun getTitle() = context.getString(R.string.delete_geogsf)

    override fun onClick()
    {
        super.onClick()

        val title = context.getString(R.string.delete_all_geogsf)
        val msg = context.getString(R.string.delete_geogsf)
        val yes = context.getString(R.string.delete)
        val no = context.getString(R.string.cancel)

        // The callback receives false on cancel, so all the deletion work below runs only after
        // the user confirms.
        MessageDialog.show(context, title, msg, yes, no) { result ->

            if (result == false) return@show

            try
            {
                // This will delete downloaded geogsfs if any
                TransferManager.clearDownloadedGeogsfFiles()

                // This will delete imported geogsfs if any
                GeoGsfManager.deleteImportedGeogsf()
                // Only a flag is set here; the tile cache is purged wherever AppSettings reads
                // purgeGeoGsfTileCache.
                AppSettings.instance.purgeGeoGsfTileCache = true

                val path = StorageManager.getImportPath()

                // The match ignores case, so both "A.GEOGSF" and "b.geogsf" are picked up.
                // listFiles returns null when the path is not a readable directory, and the safe
                // call then skips the loop.
                val files = File(path).listFiles({ _, filename -> filename.endsWith(".geogsf", true) })
                files?.forEach {
                    try
                    {
                        // A failed delete is reported through the error dialog below
                        it.delete()
                    } catch (ex : Exception) {
                        val errorMsg = context.getString(R.string.geogsf_delete_error)
                        // Throwing ends the loop, so files after the failing one are left in place
                        // and the success dialog is skipped.
                        throw ApplicationException(errorMsg)
                    }
                }

                val successMsg = context.getString(R.string.operation_completed)
                val successTitle = context.getString(R.string.delete_geogsf)
                MessageDialog.show(context, successMsg, successTitle)
            }
            catch (ex: ApplicationException)
            {
                val errTitle = context.getString(R.string.delete_geogsf)
                // This catch covers only ApplicationException; any other exception from the
                // manager calls is not handled in this callback.
                MessageDialog.show(context, ex.message!!, errTitle)
            }
        }


    }

}
