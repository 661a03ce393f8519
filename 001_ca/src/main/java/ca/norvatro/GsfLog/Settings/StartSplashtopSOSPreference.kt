/*
 * Launches an external app from a settings row. If no activity matches the launch, it downloads
 * and installs that app through UpdateManager instead. The click first runs the base Preference
 * handling, then builds an explicit launcher intent. Any other failure is shown in a message
 * dialog.
 */
package ca.norvatro.gsflog.Settings

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.GsfLogActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.UpdateManager
import kotlinx.coroutines.launch

class StartSplashtopSOSPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun getTitle(): CharSequence {
        return context.getString(R.string.splashtop_sos)
    }

    override fun onClick() {
        super.onClick()

        // The explicit component sends the launch to that single activity, so a missing package
        // throws ActivityNotFoundException and the download branch runs.
        try {
            val intent2 = Intent(Intent.ACTION_MAIN)
            intent2.addCategory(Intent.CATEGORY_LAUNCHER)
            intent2.`package` = "com.splashtop.sos"
            // The new-task flag lets the start succeed from a context that is not an activity.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent2.component = ComponentName(
                "com.splashtop.sos",
                "com.splashtop.sos.oobe.FirstActivity"
            )
            ContextCompat.startActivity(context, intent2, null)
        } catch (_: ActivityNotFoundException) {
            // Splashtop SOS is not installed: download and install it
            (context as GsfLogActivity).lifecycleScope.launch {
                UpdateManager.downloadAndInstallSplashtop(context)
            }
        } catch (e: Exception) {
            // A null exception message becomes empty dialog text rather than failing.
            MessageDialog.show(context, e.message ?: "", context.getString(R.string.error))
        }
    }
}
