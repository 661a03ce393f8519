/*
 * Launches the AnyDesk app on click. The title always comes from a string resource.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet

import androidx.core.content.ContextCompat
import androidx.preference.Preference

import ca.norvatro.gsflog.R

class StartAnyDeskPreference(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun onClick() {
        super.onClick()
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launch activity, and then the click does nothing.
        context.packageManager.getLaunchIntentForPackage("com.anydesk.anydeskandroid")
            ?.let { anyDeskIntent ->
                ContextCompat.startActivity(context, anyDeskIntent, null)
            }
    }

    override fun getTitle() = context.getString(R.string.anydesk)
}
