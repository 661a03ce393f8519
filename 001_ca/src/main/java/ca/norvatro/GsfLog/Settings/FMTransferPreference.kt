/*
 * Shows this preference only when FMService.isConnected is true at creation, because visibility is
 * set once in init.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.Preference

import ca.norvatro.gsflog.FM.FMService

class FMTransferPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : Preference(context, attrs)
{
    init {
        isVisible = FMService.isConnected
    }
}
