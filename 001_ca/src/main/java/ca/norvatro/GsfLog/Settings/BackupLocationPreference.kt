/*
 * Lets the user pick and show a backup location as a settings entry. A click starts a coroutine on
 * the host activity that asks the backup manager for a folder URI and stores its text in
 * AppSettings. Then notifyChanged makes the summary provider re-read that stored string and turn
 * it into a short path for display.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class BackupLocationPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) :
    Preference(context, attrs) {

    init {
        setOnPreferenceChangeListener { preference, newValue ->
            Log.i("GSFLOG", newValue.toString())
            true
        }
        setOnPreferenceClickListener {
            val preference = this
            // The cast needs the preference to be hosted by a SettingsActivity; any other host
            // throws ClassCastException on click.
            val activity = context as SettingsActivity
            activity.lifecycleScope.launch {
                try {
                    // Let the user choose a new backup location
                    val uri = activity.backupManager.browseForBackupUriPermission()
                    // Save the backup location
                    AppSettings.getInstance().backupUri = uri.toString()

                    // Update summary provider with new path
                    preference.notifyChanged()
                }
                catch (e: CancellationException) {
                    // User cancelled the operation
                }
            }
            true
        }
        setSummaryProvider{
            val uriString = AppSettings.getInstance().backupUri
            // With no stored location the summary is null, so no summary text is shown.
            if(uriString == null) {
                null
            }
            else {
                try {
                    val uri = Uri.parse(uriString)
                    getRealPathFromURI(uri)
                }
                catch (e: Exception) {
                    // If the path cannot be reduced, for example a null path or one with no colon,
                    // the raw URI string is shown instead.
                    uriString
                }
            }
        }
    }

    private fun getRealPathFromURI(contentUri: Uri): String {
        // The text after the first colon is returned, so a path "/tree/primary:Backups" yields
        // "Backups".
        val result: String = File(contentUri.path!!).path
        val cutString = result.split(":")
        return cutString[1]
    }
}
