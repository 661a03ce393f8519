package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.Map.DeleteMapActivity
import ca.norvatro.gsflog.R

/**
 * Class used to manage the Delete Map Preference menu item to delete local maps.
 */
internal class DeleteMapPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    /**
     * This item only opens DeleteMapActivity; it deletes nothing itself.
     */
    override fun onClick() {
        context.startActivity(Intent(context, DeleteMapActivity::class.java))
    }

    /**
     * The title always comes from resources, so any title set in XML is ignored.
     */
    override fun getTitle(): CharSequence = context.getString(R.string.delete_maps)

}
