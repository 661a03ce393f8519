/*
 * Opens a file picker for .pwd map cloud configuration files under /storage/, starting at
 * StorageManager.importPath. The map request code lets SettingsActivity route the chosen file to
 * map configuration. The summary shows the client name from mapFtpConfig, or "unset" when that
 * config is null. refresh redraws it after an import.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.R
import ca.norvatro.materialfilepicker.MaterialFilePicker
import java.util.regex.Pattern

class ImportMapFTPConfigPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        Preference(context, attrs) {

    override fun onClick() {
        super.onClick()

        MaterialFilePicker()
                .withSupportFragment((context as SettingsActivity).supportFragmentManager.fragments.first())
                .withRootPath("/storage/")
                .withPath(StorageManager.importPath)
                .withHiddenFiles(true)
                .withFilter(Pattern.compile(".*\\.pwd$"))
                .withFilterDirectories(false)
                .withRequestCode(SettingsActivity.IMPORT_MAP_FTP_CONFIG_FILE_REQUEST_CODE)
                .start()
    }

    override fun getTitle(): CharSequence {
        // Overriding getTitle makes this string win over any title from XML or setTitle.
        return context.getString(R.string.importer_fichier_de_configuration_cloud_pour_les_cartes)
    }

    fun refresh() {
        // Reassigning the summary pushes the current getSummary value through setSummary so a
        // changed client name is redrawn.
        summary = summary
    }

    override fun getSummary(): CharSequence {
        val ftpConfig = AppSettings.instance.mapFtpConfig
        return if (ftpConfig == null)
            context.getString(R.string.unset)
        else
            ftpConfig.clientName
    }
}
