/*
 * Copies the launcher APK bundled as a raw resource into the app's storage directory and hands it
 * to the system package installer when the preference is tapped. The installer is started for a
 * result with SettingsActivity's request code, so the outcome returns to the hosting activity.
 * AppSettings is flagged beforehand so a home-app choice is offered on the next activity. Any
 * failure in these steps is shown in a message dialog and does not propagate.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.preference.Preference
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Storage.StorageManager
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths

class InstallGsfLauncherPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun onClick() {
        super.onClick()

        try {
            // The use block closes the resource stream even when the copy or the launch throws.
            context.resources.openRawResource(R.raw.gsf_launcher).use { inputStream ->
                val fileName = "gsf_launcher.apk"
                val filePath = Paths.get(StorageManager.getStoragePath(), fileName).toAbsolutePath().toString()

                val file = File(filePath)
                // The APK is copied out of the raw resource every time, so a file left at that path
                // by an interrupted copy or an older version is replaced by the bundled one.
                FileOutputStream(filePath).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }

                AppSettings.instance.showHomeAppChoiceOnNextActivity = true

                val intent = Intent(Intent.ACTION_VIEW)
                // A content URI from this FileProvider authority, plus the read-grant flag added
                // below, lets the installer open the copied file.
                val uri = FileProvider.getUriForFile(
                    context,
                    "ca.norvatro.gsflog.provider",
                    file
                )
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                (context as AppCompatActivity).startActivityForResult(intent, SettingsActivity.GSF_LAUNCHER_INSTALL_REQUEST_CODE)
            }
        } catch (e: Exception) {
            // A null exception message becomes an empty dialog body.
            MessageDialog.show(context, e.message ?: "", context.getString(R.string.error))
        }
    }

    override fun getTitle(): CharSequence? {
        return context.getString(R.string.install_gsf_launcher)
    }
}
