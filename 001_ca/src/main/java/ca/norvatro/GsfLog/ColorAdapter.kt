/*
 * Shows each color string from the list as a text-free MaterialButton tinted with that color, and
 * reports clicks as the color string. getView builds each row from the list item layout, takes the
 * color at the same position, and attaches a click handler that runs every callback added through
 * setOnItemClickListener in the order they were added.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import com.google.android.material.button.MaterialButton

class ColorAdapter(context: Context,
                   private val colors: List<String>
    ): ArrayAdapter<String>(context,
                            R.layout.feature_attribute_domain_list_item,
                            colors), Filterable {
    /**
     * Callbacks are only ever added; each one runs on every click.
     */
    private val _clickListeners = mutableListOf<(String) -> Unit>()

    fun getColors() = colors

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * The constraint is ignored, so the results are always the full color list.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                filterResults.values = colors
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val color = colors[position]

        // The cast requires the list item layout's root view to be a MaterialButton.
        val view = super.getView(position, convertView, parent) as MaterialButton

        // The handler is set again each time the view is reused, so it reports the color for the
        // current position.
        view.setOnClickListener {
            // Execute the click listeners
            for (listener in _clickListeners)
                listener(color)
        }

        // Color.parseColor takes forms like "#FF0000", which gives a red tint. A string it cannot
        // parse throws IllegalArgumentException.
        val colorTintStateList = ColorStateList.valueOf(Color.parseColor(color))
        view.backgroundTintList = colorTintStateList

        // Ensure there is no text
        view.text = ""

        return view
    }

    fun setOnItemClickListener(onItemClickListener: (String) -> Unit) {
        _clickListeners.add(onItemClickListener)
    }
}
