/*
 * A plain GridView subclass whose overloaded constructors allow inflation from XML.
 */
package ca.norvatro.gsflog.Feature

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

class FeatureAttributesGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridView(context, attrs)
