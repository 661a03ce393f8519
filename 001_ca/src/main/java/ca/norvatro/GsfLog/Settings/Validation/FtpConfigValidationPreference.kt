/*
 * Checks the FTP settings. An empty ftpUser fails at once, with no network access. Otherwise
 * CloudSftpTransfer.testConnection decides pass or fail. Both connection outcomes append
 * pwdClientName, giving a summary such as "<valid> - name".
 */
package ca.norvatro.gsflog.Settings.Validation

import android.content.Context
import android.util.AttributeSet
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Transfer.Ftp.CloudSftpTransfer

class FtpConfigValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ValidationPreference(context, context.getString(R.string.ftp_settings), attrs) {
    override suspend fun validate(): ValidationResult {
        // Only an empty user name is rejected before the connection test.
        if (AppSettings.instance.ftpUser == "") {
            return ValidationResult(
                false, context.getString(R.string.invalid)
            )
        }
        return if (CloudSftpTransfer.testConnection()) {
            ValidationResult(
                true, context.getString(R.string.valid) + " - " + AppSettings.instance.pwdClientName
            )
        } else {
            ValidationResult(
                false, context.getString(R.string.unable_to_connect) + " - " + AppSettings.instance.pwdClientName
            )
        }
    }
}
