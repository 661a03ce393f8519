/*
 * Shows which app handles a generic view intent for any MIME type, and lets the user pick one.
 * validate only reports an app name and never sets a pass or fail flag. A click launches the same
 * view intent from the hosting activity with SettingsActivity.FILE_MANAGER_REQUEST_CODE, so the
 * result returns there.
 */
package ca.norvatro.gsflog.Settings.Validation

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.SettingsActivity

class FileManagerValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ValidationPreference(context, context.getString(R.string.file_manager), attrs) {

    fun refresh() {
        refreshValidation()
    }

    /**
     * An unresolved intent or any lookup error counts as unset.
     */
    private fun isFileManagerAppSet(): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.type = "*/*"
            val pm = context.packageManager
            // API 33 and later need the ResolveInfoFlags overload of resolveActivity.
            val resolveInfo = if (Build.VERSION.SDK_INT >= 33) {
                pm.resolveActivity(
                    intent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                )
            } else {
                pm.resolveActivity(intent, 0)
            }
            val packageName = resolveInfo!!.activityInfo.applicationInfo.packageName
            // When no default handler is chosen, the intent resolves to the system chooser in the
            // "android" package, so that result means unset.
            packageName != "android"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns null on any failure, and that null then becomes the summary text.
     */
    private fun getCurrentFileManagerAppName(): String? {
        return try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.type = "*/*"
            val pm = context.packageManager
            val resolveInfo = pm.resolveActivity(intent, 0)
            val applicationInfo = resolveInfo!!.activityInfo.applicationInfo
            pm.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun validate(): ValidationResult {
        return if (isFileManagerAppSet()) {
            ValidationResult(null, getCurrentFileManagerAppName())
        } else {
            ValidationResult(null, context.getString(R.string.unset))
        }
    }

    override fun onClick() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The context must be an AppCompatActivity, and the result is delivered to its
        // onActivityResult.
        intent.type = "*/*"
        (context as AppCompatActivity).startActivityForResult(intent, SettingsActivity.FILE_MANAGER_REQUEST_CODE)
    }
}
