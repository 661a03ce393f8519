/*
 * Gives StartIntentPreference a view intent for any file type, leaving it to the system to resolve
 * an app, with a title from resources.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import ca.norvatro.gsflog.R

class OpenFileExplorerPreference @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null) : StartIntentPreference(context, attrs) {
    override fun getLaunchIntent(): Intent {
        return startFilesApp()

    }

    private fun startFilesApp():Intent {
        // The intent carries a MIME type matching anything but no data URI.
        return Intent(Intent.ACTION_VIEW).apply {
            setType("*/*")
        }

    }



    override fun getTitle(): CharSequence? {
        return context.getString(R.string.file_manager)
    }


}
