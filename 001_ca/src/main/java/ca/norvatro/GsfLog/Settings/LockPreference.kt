/*
 * A preference row that carries a switch, which adds lockKey to or removes it from AppSettings'
 * lockedSettings list. Tapping the row flips the switch when the preference opens no fragment.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.allViews
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class LockPreference @JvmOverloads constructor(context: Context, val lockKey: String, attrs: AttributeSet? = null) : Preference(context, attrs) {

    private var _switch: SwitchCompat? = null
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val rootView = holder.itemView as ViewGroup

        // A row bound again keeps the switch added on an earlier bind, so a new switch is appended
        // only when none is present.
        var mSwitch = rootView.allViews.filterIsInstance<SwitchCompat>().firstOrNull()

        if (mSwitch == null) {
            mSwitch = SwitchCompat(this.context)
            rootView.addView(mSwitch)
        }

        // Clearing the listener first keeps the isChecked assignment below from writing
        // lockedSettings during binding.
        mSwitch.setOnCheckedChangeListener(null)
        mSwitch.isChecked = AppSettings.instance.lockedSettings.contains(lockKey)
        mSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // distinct keeps each key in the list only once, so the single removal in the else
                // branch clears it fully.
                AppSettings.instance.lockedSettings = (AppSettings.instance.lockedSettings + lockKey).distinct()
            } else {
                AppSettings.instance.lockedSettings = (AppSettings.instance.lockedSettings - lockKey)
            }
        }

        _switch = mSwitch
    }

    override fun onClick() {
        if (fragment == null) {
            // Toggle the switch when no fragment is set
            _switch?.isChecked = _switch?.isChecked != true
        }
    }
}
