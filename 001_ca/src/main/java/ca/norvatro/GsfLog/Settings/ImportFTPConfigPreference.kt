/*
 * Clicking opens a file picker for .pwd files under /storage/, starting at
 * StorageManager.importPath. The pick is tagged with the FTP-config request code so
 * SettingsActivity can handle the chosen file. The title is fixed. The summary shows the client
 * name, or "unset" while the FTP user is empty. refresh redraws the summary after an import.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.R
import ca.norvatro.materialfilepicker.MaterialFilePicker
import java.util.regex.Pattern

class ImportFTPConfigPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun onClick() {
        // super.onClick is called first so the standard click handling still happens before the
        // picker opens.
        super.onClick()

        MaterialFilePicker()
                .withSupportFragment((context as SettingsActivity).supportFragmentManager.fragments.first())
                .withRootPath("/storage/")
                .withPath(StorageManager.importPath)
                .withHiddenFiles(true)
                .withFilter(Pattern.compile(".*\\.pwd$"))
                .withFilterDirectories(false)
                .withRequestCode(SettingsActivity.IMPORT_FTP_CONFIG_FILE_REQUEST_CODE)
                .start()
    }

    override fun getTitle(): CharSequence {
        return context.getString(R.string.import_ftp_config_file)
    }

    fun refresh() {
        summary = summary
    }

    override fun getSummary(): CharSequence {
        // Emptiness of ftpUser, not of pwdClientName, decides whether "unset" is shown.
        return if (AppSettings.instance.ftpUser.isEmpty())
            context.getString(R.string.unset)
        else
            AppSettings.instance.pwdClientName
    }
}
