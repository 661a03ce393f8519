/*
 * A ListView with no dividers that is not clickable, set once at construction and inflatable from
 * XML layouts.
 */
package ca.norvatro.gsflog.Feature

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

class FeatureAttributesListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListView(context, attrs) {
    init {
        this.divider = null
        this.isClickable = false
    }
}
