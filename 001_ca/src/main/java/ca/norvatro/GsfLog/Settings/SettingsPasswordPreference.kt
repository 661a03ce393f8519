/*
 * A single entry that locks or unlocks the settings, with a title that reflects the current lock
 * state. When settings are locked, a click asks for the password. A valid password removes the
 * lock, rebuilds the settings screens through the activity and updates this title; an invalid one
 * shows a message. When unlocked, a click switches the activity into choose-locks mode, where the
 * password is chosen after picking what to lock. The context is cast to SettingsActivity.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.Preference

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.Dialog.PasswordDialog
import ca.norvatro.gsflog.R

class SettingsPasswordPreference(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    /** Handle a preference click. Toggle the mode. */
    override fun onClick() {
        super.onClick()

        if (AppSettings.getInstance().areSettingsLocked) {
            PasswordDialog.show(
                context,
                context.getString(R.string.password)
            ) { password ->
                if (AppSettings.getInstance().IsPasswordValid(password)) {
                    AppSettings.getInstance().RemovePassword()
                    (context as SettingsActivity).refresh()
                    refresh()
                } else {
                    MessageDialog.show(
                        context,
                        context.getString(R.string.mot_de_passe_invalide),
                        context.getString(R.string.password)
                    )
                }
            }
        } else
            (context as SettingsActivity).setActivityInChooseLocksMode()
    }

    override fun getTitle(): CharSequence {
        if (AppSettings.getInstance().areSettingsLocked)
            return context.getString(R.string.d_verrouiller_les_param_tres)
        else
            return context.getString(R.string.verouiller_les_param_tres)
    }

    /**
     * Passes the lock-dependent text from getTitle back to the setter so the displayed title
     * follows the new lock state.
     */
    fun refresh() {
        title = title
    }
}
