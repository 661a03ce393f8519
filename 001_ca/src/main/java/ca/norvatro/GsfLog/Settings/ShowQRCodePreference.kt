/*
 * Opens the QR code screen for the cloud connection, or shows a not-configured message instead.
 * The title always comes from a string resource.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

import androidx.preference.Preference

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.R

class ShowQRCodePreference(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    /**
     * An empty FTP user is the only case treated as not configured; the other FTP fields are not
     * checked here.
     */
    override fun onClick() {
        // Check if the FTP user name is set.
        if (AppSettings.getInstance().ftpUser.isEmpty()) {
            MessageDialog.show(
                context,
                context.getString(R.string.cloud_connection_not_configured),
                context.getString(R.string.ftp_settings)
            )
        } else
            context.startActivity(Intent(context, ShowQRCodeActivity::class.java))
    }

    override fun getTitle() = context.getString(R.string.show_cloud_config_qr_code)
}
