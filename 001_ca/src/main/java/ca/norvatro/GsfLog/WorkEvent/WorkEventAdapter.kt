/*
 * Supplies the rows of a list of work events, drawing each one as a WorkEventTypeButton whose
 * color marks the selected row. Setting selectedPosition redraws the list. getView then picks the
 * selected or normal color, applies an optional fixed height, and splits long labels over two
 * lines. It also gives the button the text after the last line feed. Clicks are reported through
 * onItemClickListener with the original string and its position.
 */
package ca.norvatro.gsflog.WorkEvent

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.constraintlayout.widget.ConstraintLayout

import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme

import kotlin.math.max

class WorkEventAdapter(
    context: Context,
    private val workEvents: List<String>,
    private val itemHeightOverride: Int? = null,
    private val itemColor: Int? = null,
    private val selectedItemColor: Int? = null,
    private val showCurrentEventTime: Boolean = true
) : ArrayAdapter<String>(context, R.layout.work_event_item, R.id.button, workEvents) {

    /**
     * Null means no row is selected, so every row gets the normal color.
     */
    private var _selectedPosition: Int? = null
    var selectedPosition: Int?
        get() = _selectedPosition
        set(value) {
            _selectedPosition = value
            notifyDataSetChanged()
        }
    var onItemClickListener: ((workEventText: String, position: Int) -> Unit)? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Recycled rows are reused as they are; otherwise ArrayAdapter inflates work_event_item
        // and puts the string on R.id.button.
        val itemView: ConstraintLayout = if (convertView != null) {
            convertView as ConstraintLayout
        } else {
            super.getView(position, convertView, parent) as ConstraintLayout
        }

        val button = itemView.findViewById<WorkEventTypeButton>(R.id.button)
        val bgColor: Int = if (selectedPosition == position) {
            selectedItemColor ?: Theme.getColorFromAttr(context, R.attr.colorSecondary)
        } else {
            itemColor ?: Theme.getColorFromAttr(context, R.attr.colorPrimary)
        }

        if (null != itemHeightOverride) {
            // The height is in pixels, and the width fills the row.
            button.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                itemHeightOverride
            )
        }

        var workEventText = workEvents[position]
        var workEvent = workEventText
        // For "Line A\nMix" the event becomes "Mix"; without a line feed it is the whole string.
        if (workEvent.contains('\n')) {
            workEvent = workEvent.substring(workEvent.lastIndexOf('\n') + 1)
        }

        // Split long labels into two lines at the space that best balances them.
        if (workEventText.length > 8 && workEventText.contains(' ')) {

            val indexesOf = ArrayList<Int>()
            for (i in workEventText.indices) {
                if (workEventText[i] == ' ') {
                    indexesOf.add(i)
                }
            }

            // Starts at the first space; because the comparison below is strict, a tie keeps the
            // earlier space.
            var minSpaceIdx = indexesOf.iterator().next()
            var minLengthDiff = Int.MAX_VALUE

            for (space in indexesOf) {
                val s1 = workEventText.substring(0, space)
                val s2 = workEventText.substring(
                    space + 1)

                // Length of the longer of the two resulting lines
                val maxLength = max(
                    s1.length,
                    s2.length
                )

                // For "Machine setup done" the spaces at 7 and 13 give longest parts of 10 and 13,
                // so the break goes at 7: "Machine\nsetup done".
                if (minLengthDiff > maxLength) {
                    minSpaceIdx = space
                    minLengthDiff = maxLength
                }
            }

            workEventText = workEventText.substring(0, minSpaceIdx) + '\n' + workEventText.substring(minSpaceIdx + 1)
        }

        button.showTimeIfCurrentEvent = showCurrentEventTime
        button.setBackgroundColor(bgColor)
        button.label = workEventText
        button.workEvent = workEvent // Work event after the last line feed

        // Lines are counted from the button's text after the label is set, one more than its line
        // feeds.
        var lineCount = button.text.count { it == '\n' }
        lineCount += 1
        button.setLines(lineCount)

        // Handle on click specifically
        button.setOnClickListener {
            // The listener gets the unsplit string from the list, not the label shown.
            this.onItemClickListener?.invoke(workEvents[position], position)
        }

        return itemView
    }

    fun <E> Iterable<E>.indexesOf(e: E) = mapIndexed { i, item -> i to item }
            .filter {
                it.second == e
            }.map { it.first }
}
