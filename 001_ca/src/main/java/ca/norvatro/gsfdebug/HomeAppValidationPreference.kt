/*
 * Finds the app that answers the home intent and passes only when its label equals one fixed
 * launcher name. The label, or null when lookup fails, becomes the summary.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

class HomeAppValidationPreference(context: Context, attrs: AttributeSet? = null) : ValidationPreference(context, context.getString(R.string.home_app), attrs) {

    private fun getCurrentHomeApp(): String? {
        return try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            val pm = context.packageManager
            // resolveActivity returns null when nothing handles the intent; the !! then throws,
            // and the catch turns that into a null label.
            val info = pm.resolveActivity(intent, 0)
            return pm.getApplicationLabel(info!!.activityInfo.applicationInfo).toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses the label resource when its id is nonzero, otherwise the plain label text.
     */
    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
                stringId)
    }

    override suspend fun validate(): ValidationResult {
        val currentHomeApp = getCurrentHomeApp()
        // Exact, case-sensitive match; a null label never matches, so it fails with no message.
        return if (currentHomeApp == "GSF Launcher") {
            ValidationResult(true, currentHomeApp)
        } else {
            ValidationResult(false, currentHomeApp)
        }
    }
}
