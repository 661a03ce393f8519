/*
 * Settings item that opens the cloud lists download screen when tapped, using the preference's own
 * context to start the activity.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.DownloadCloudListsActivity

/**
 * Download cloud lists preference.
 */
internal class DownloadCloudListsPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun onClick() {
        // Start the Download Cloud List activity
        context.startActivity(Intent(context, DownloadCloudListsActivity::class.java))
    }
}
