/*
 * A GridView whose colors property installs a ColorAdapter and passes that adapter's clicks to the
 * color-selected callbacks kept here.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

class ColorGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GridView(context, attrs) {
    private val _colorSelectedListeners = mutableListOf<(String) -> Unit>()

    init {
        isClickable = false
    }

    /**
     * Reading returns an empty list unless the adapter is a ColorAdapter. Each assignment builds a
     * new adapter, but the callback list stays, so earlier callbacks keep receiving selections.
     */
    var colors
        get() = (adapter as? ColorAdapter)?.getColors() ?: emptyList()
        set(value) {
            adapter = ColorAdapter(context, value).apply {
                setOnItemClickListener { color ->
                    // Execute the color selected listeners
                    for (listener in _colorSelectedListeners)
                        listener(color)
                }
            }
        }

    fun setOnColorSelectedListener(onColorSelectedListener: (String) -> Unit) {
        _colorSelectedListeners.add(onColorSelectedListener)
    }
}
