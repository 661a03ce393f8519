/*
 * Wipes the device's app data after the user confirms a warning dialog, then relaunches the app
 * from the splash screen. The confirmed path runs in a fixed order: it deletes backups, resets and
 * commits settings, deletes the local data folders, deletes the GsfConfig and GsfImport folders on
 * each storage volume, and finally restarts. Those volume folders are removed through root
 * commands when the device is rooted, and through ordinary file deletion otherwise.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

import androidx.preference.Preference

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.BackupManager
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.RootManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.SplashScreenActivity
import ca.norvatro.gsflog.Storage.StorageManager

import java.io.File
import java.nio.file.Paths

class ResetDevicePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : Preference(context, attrs)
{
    /**
     * The title always comes from the string resource, whatever title the layout XML sets.
     */
    override fun getTitle(): CharSequence? {
        return context.getString(R.string.reset_device)
    }

    override fun onClick() {
        MessageDialog.show(context,
            context.getString(R.string.reset_device_warning),
            context.getString(R.string.reset_device),
            context.getString(R.string.reset),
            context.getString(R.string.cancel)) { result ->
            if(!result)
                // Cancelling leaves all files and settings untouched.
                return@show

            //delete backups
            BackupManager.deleteAllBackupFiles(context)

            //reset app settings
            AppSettings.instance.resetSettings()
            // The driver and worksite are set to the first entry of their lists, and first()
            // throws if either list is empty.
            AppSettings.instance.driverName = AppSettings.instance.driverNameList.first()
            AppSettings.instance.worksiteName = AppSettings.instance.worksiteList.first()
            // Settings are committed here, before the process is ended at the bottom of this
            // callback.
            AppSettings.instance.commitChanges()

            //delete folders
            val foldersToDelete: List<String> = listOf(
                StorageManager.importPath,
                StorageManager.documentsPath,
                StorageManager.exportPath,
                StorageManager.mapsPath,
                StorageManager.mapsArchivePath,
                ShakeService.getTracklogFolder().toAbsolutePath()
                    .toString()
            )

            for (folderToDelete in foldersToDelete) {
                // The result of each deletion is not checked, so the loop always moves on to the
                // next folder.
                File(folderToDelete).deleteRecursively()
            }

            //delete gsf config and import folders
            if ( RootManager.isDeviceSuperUser() ) {
                // If no SD card path can be found through root, nothing is deleted in this branch.
                StorageManager.getSDCardPathUsingRoot()?.let { sdCardPath ->
                    val configFolderPath =
                        Paths.get(sdCardPath, "GsfConfig").toAbsolutePath().toString()
                    val importFolderPath =
                        Paths.get(sdCardPath, "GsfImport").toAbsolutePath().toString()

                    StorageManager.deleteFolderUsingRoot(configFolderPath)
                    StorageManager.deleteFolderUsingRoot(importFolderPath)
                }
            } else {
                // Without root, the app-specific directory on each storage volume is used to find
                // that volume's root.
                val appFolders = context.getExternalFilesDirs("")
                for ( folder in appFolders ) {
                    // Strips the app-specific suffix to get the volume root. For example,
                    // "/storage/emulated/0/Android/data/ca.norvatro.gsflog/files" becomes
                    // "/storage/emulated/0/".
                    val externalStorage = folder.absolutePath.replace("Android/data/ca.norvatro.gsflog/files", "")
                    val configFolderPath = Paths.get(externalStorage, "GsfConfig").toAbsolutePath().toString()
                    val importFolderPath = Paths.get(externalStorage, "GsfImport").toAbsolutePath().toString()
                    File(configFolderPath).deleteRecursively()
                    File(importFolderPath).deleteRecursively()
                }
            }

            // The GsfConfig folder under storagePath is deleted whichever branch ran above.
            val configFolderPath = Paths.get(StorageManager.storagePath ,"GsfConfig")
                .toAbsolutePath().toString()
            File(configFolderPath).deleteRecursively()

            val i: Intent = Intent(context, SplashScreenActivity::class.java)
            // NEW_TASK together with CLEAR_TASK starts the splash screen in a fresh task and
            // clears the current activity stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(i)
            // Ending the process discards in-memory state held by objects such as AppSettings.
            kotlin.system.exitProcess(0)
        }
    }
}
