/*
 * Base for entries that start an activity on click; subclasses supply the intent.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

import androidx.preference.Preference

/**
 * A [Preference] that executes an [Intent] when clicked.
 */
abstract class StartIntentPreference(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    /**
     * Called on every click, so the intent can reflect state at the time of the click.
     */
    abstract fun getLaunchIntent(): Intent

    override fun onClick() {
        context.startActivity(getLaunchIntent())
    }
}
