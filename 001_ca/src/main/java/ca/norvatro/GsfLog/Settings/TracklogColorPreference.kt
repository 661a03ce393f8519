/*
 * Shows the saved tracklog color as a tinted icon. On click, it starts ChooseColorActivity for a
 * result delivered to the first fragment of SettingsActivity under TRACKLOG_COLOR_REQUEST_CODE.
 * refresh must run again after the color changes so the icon matches.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.Preference
import ca.norvatro.gsflog.ChooseColorActivity
import ca.norvatro.gsflog.R

class TracklogColorPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    init {
        refresh()
    }

    override fun onClick() {
        val intent = Intent(context, ChooseColorActivity::class.java)
        val fragment = (this.context as SettingsActivity).supportFragmentManager.fragments.first()
        fragment.startActivityForResult(intent, SettingsActivity.TRACKLOG_COLOR_REQUEST_CODE)
    }

    fun refresh() {
        val drawable =
            AppCompatResources.getDrawable(context, R.drawable.white)!!
        val wrappedDrawable = DrawableCompat.wrap(drawable)
        // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for other strings.
        DrawableCompat.setTint(wrappedDrawable, Color.parseColor(AppSettings.instance.tracklogColor))
        this.setIcon(wrappedDrawable)
    }
}
