/*
 * Reports whether backups go to removable storage and lets the user pick the backup folder. A
 * click runs the folder picker of the hosting SettingsActivity, saves the returned URI to
 * AppSettings, then revalidates. On a rooted device, validate only checks for an SD card path
 * found through root. Otherwise it inspects the saved tree URI.
 */
package ca.norvatro.gsflog.Settings.Validation

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.RootManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Settings.SettingsActivity
import ca.norvatro.gsflog.Storage.StorageManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupLocationValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ValidationPreference(context, context.getString(R.string.backup_location), attrs) {
    init {
        // The context must be a SettingsActivity. The picker runs in that activity's lifecycle
        // scope and ends with it.
        setOnPreferenceClickListener {
            val settingsActivity = context as SettingsActivity
            settingsActivity.lifecycleScope.launch {
                try {
                    // If the picker coroutine is cancelled, the catch below leaves the saved URI
                    // and the summary as they were.
                    val uri = settingsActivity.backupManager.browseForBackupUriPermission()
                    AppSettings.instance.backupUri = uri.toString()
                    notifyChanged()
                    refreshValidation()
                } catch (e: CancellationException) {/*ignored*/
                }
            }
            true
        }
    }

    override suspend fun validate(): ValidationResult {
        if (RootManager.isDeviceSuperUser()) {
            // Any exception from the root lookup counts as an empty path, so the result is no SD
            // card.
            val sdCardPath = withContext(Dispatchers.IO) { try {
                StorageManager.getSDCardPathUsingRoot()
            } catch (e: Exception) {
                ""
            } }
            return if (!sdCardPath.isNullOrEmpty()) {
                ValidationResult(true, context.getString(R.string.on_sd_card_with_root))
            } else {
                ValidationResult(false, context.getString(R.string.no_sd_card))
            }
        }

        // No saved URI gives unset. A saved tree URI whose path is "/tree/primary:Backups" fails
        // as internal storage, while a path naming any other volume passes.
        return AppSettings.instance.backupUri?.let {
            val uri = Uri.parse(it)
            if (isOnPrimaryStorage(getRealPathFromURI(uri))) {
                ValidationResult(false, context.getString(R.string.not_on_sd_card))
            } else {
                ValidationResult(true, context.getString(R.string.on_sd_card))
            }
        } ?: ValidationResult(false, context.getString(R.string.unset))
    }

    private fun getRealPathFromURI(contentUri: Uri): String {
        // Wrapping the path in File normalizes it, for example by dropping a trailing slash. A URI
        // without a path throws here.
        return File(contentUri.path!!).path
    }

    private fun isOnPrimaryStorage(path: String): Boolean {
        return path.startsWith("/tree/primary:")
    }
}
