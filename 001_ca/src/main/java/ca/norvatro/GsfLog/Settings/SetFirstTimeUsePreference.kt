/*
 * Sends the app back to its first-time setup after the user confirms a warning dialog, then
 * restarts it from the splash screen. Unlike ResetDevicePreference, it keeps the documents and
 * maps folders, and it only changes the first-time flag in the settings. It removes backups, all
 * track logs and the import, export and tracklog folders.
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
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.SplashScreenActivity
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.TracklogManager

import java.io.File

class SetFirstTimeUsePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : Preference(context, attrs)
{
    override fun getTitle(): CharSequence? {
        return context.getString(R.string.reset_device_first_time_use)
    }

    override fun onClick() {
        MessageDialog.show(context,
            context.getString(R.string.reset_device_first_time_use_warning),
            context.getString(R.string.reset_device_first_time_use),
            context.getString(R.string.reset),
            context.getString(R.string.cancel)) { result ->
            if(!result)
                return@show

            // The flag is set and committed before any deletion and before the process exits.
            AppSettings.instance.IsFirstTimeSetup = true
            AppSettings.instance.commitChanges()

            //delete backups
            BackupManager.deleteAllBackupFiles(context)

            //delete track logs
            TracklogManager.removeAllTracks()
            // Tracks from other machines are cleared as well as this device's own tracks.
            OtherMachinesTracklogManager.removeAllTracks()

            //delete folders
            val foldersToDelete: List<String> = listOf(
                StorageManager.importPath,
                StorageManager.exportPath,
                ShakeService.getTracklogFolder().toAbsolutePath()
                    .toString()
            )

            for (folderToDelete in foldersToDelete) {
                // Deletion results are ignored, so a folder that fails to delete does not stop the
                // restart.
                File(folderToDelete).deleteRecursively()
            }

            val i: Intent = Intent(context, SplashScreenActivity::class.java)
            // The splash screen starts in a new task that replaces the current activity stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(i)
            // The process is ended right after the splash screen is launched.
            kotlin.system.exitProcess(0)
        }
    }
}
