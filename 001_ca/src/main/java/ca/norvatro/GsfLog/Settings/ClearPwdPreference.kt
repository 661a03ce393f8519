/*
 * Clears the stored cloud connection settings and deletes saved .pwd files once the user confirms
 * a warning dialog; cancelling does nothing. On confirmation, the FTP fields and client name in
 * the AppSettings singleton are blanked, then matching files are gathered from the import folder
 * and from both config folders (external and internal storage) and deleted. A completion dialog
 * follows.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.GsfClientConfigManager
import ca.norvatro.gsflog.R
import java.io.File
import java.io.FilenameFilter

/**
 * This class represents a preference used to clear the FTP settings and client name from the app
 * settings and to delete the .pwd files from the import folder and the config folders.
 */
class ClearPwdPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    /**
     * The title always comes from the string resource, so any title set in the layout XML is
     * replaced.
     */
    override fun getTitle(): CharSequence {
        return context.getString(R.string.delete_cloud_config)
    }

    override fun onClick() {
        super.onClick()
        MessageDialog.show(context,
            context.getString(R.string.clear_pwd_warning),
            context.getString(R.string.delete_cloud_config),
            context.getString(R.string.delete),
            context.getString(R.string.cancel),
            { confirmed: Boolean ->
                if (confirmed) {
                    // Each field is written through its own getInstance() call. Strings are set to
                    // empty and the port to 0.
                    AppSettings.getInstance().ftpAddress = ""
                    AppSettings.getInstance().ftpPort = 0
                    AppSettings.getInstance().ftpUser = ""
                    AppSettings.getInstance().ftpPassword = ""
                    AppSettings.getInstance().ftpFolder = ""

                    AppSettings.getInstance().pwdClientName = ""

                    // Files from all three folders are collected into this single list, and
                    // deletion starts only after every folder has been scanned.
                    val filteredFiles: ArrayList<File> = ArrayList()
                    // from import folder on external storage
                    val importFolder: File = File(StorageManager.importPath)
                    // listFiles returns null when the folder is missing or can't be listed, hence
                    // the null check. The true argument makes the match case-insensitive, so both
                    // "a.pwd" and "a.PWD" are picked up.
                    val importFiles: Array<File>? = importFolder.listFiles(FilenameFilter { dir, name -> name.endsWith(".pwd", true) })
                    if (importFiles != null) filteredFiles.addAll(importFiles)
                    // From config folder on external storage
                    GsfClientConfigManager.getConfigFolderOnSDCard()?.let { configFolder ->
                        val configFiles: Array<File>? = configFolder.listFiles(FilenameFilter { dir, name -> name.endsWith(".pwd", true) })
                        if (configFiles != null) filteredFiles.addAll(configFiles)
                    }
                    // From config folder on internal storage
                    GsfClientConfigManager.getConfigFolderOnInternalStorage()?.let { configFolder ->
                        val configFiles: Array<File>? = configFolder.listFiles(FilenameFilter { dir, name -> name.endsWith(".pwd", true) })
                        if (configFiles != null) filteredFiles.addAll(configFiles)
                    }

                    // File.delete reports failure through its Boolean result, which isn't read
                    // here. The catch only covers thrown exceptions, and each file is attempted
                    // regardless of earlier failures.
                    for (file in filteredFiles) {
                        try 
                        {
                            file.delete()
                        } 
                        catch (e: Exception) {
                            // Ignore any errors
                        }
                    }

                    // This dialog is reached only in the confirmed branch, after the deletion loop
                    // ends.
                    MessageDialog.show(context,
                        context.getString(R.string.operation_completed),
                        context.getString(R.string.delete_cloud_config))
                }
            }
        )
    }
}
