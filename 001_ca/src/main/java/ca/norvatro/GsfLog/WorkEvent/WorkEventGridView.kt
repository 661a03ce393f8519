/*
 * Shows work event type strings in a GridView, capped to the number of cells that fit its laid-out
 * size, with any remainder collapsed into one trailing "other" cell. The suspending refresh must
 * run first: it waits for a layout, sizes the grid, creates the WorkEventAdapter and wires clicks.
 * Until then refreshAdapter does nothing and the setters only store values. While resumed, changes
 * to WorkEventManager's current work event trigger a rebuild on the main thread.
 */
package ca.norvatro.gsflog.WorkEvent

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.GridView

import androidx.annotation.ColorInt
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner

import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WorkEventGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridView(context, attrs), DefaultLifecycleObserver

{
    private var _adapter: WorkEventAdapter? = null
    var selectedItem: String? = null
        set(value)
        {
            field = value
            refreshAdapter()
        }
    var onOtherSelected: ((List<String>)->Unit)? = null
    var onWorkEventTypeSelected: ((String)->Unit)? = null
    var limitItemsToDisplay: Boolean = true
        set(value)
        {
            field = value
            refreshAdapter()
        }
    // Cell capacity set by refresh; it starts unbounded, so every item counts as displayed until
    // then.
    private var _maxNumberOfItemsToDisplay: Int = Int.MAX_VALUE
    internal val _workEventTypesToDisplay: List<String>
        get()
        {
            // When items overflow, one cell is kept for "other". For example, a cap of 16 with 20
            // items shows 15 items plus "other", while a cap of 1 shows only "other".
            if(!limitItemsToDisplay || items.size <= _maxNumberOfItemsToDisplay)
                return items
            else
                return items.take(_maxNumberOfItemsToDisplay-1)
        }
    internal val _workEventTypesOverflow
        get(): List<String>
        {
            // Holds every item past the displayed prefix, and is empty when limiting is off or all
            // items fit.
            return items.drop(_workEventTypesToDisplay.size)
        }
    open var items : List<String> = listOf()
        set(value)
        {
            field = value
            refreshAdapter()
            _adapter?.notifyDataSetChanged()
        }
    var itemDisplayHeight: Int = 85
    @ColorInt
    var itemColor = Theme.getColorFromAttr(context, R.attr.colorPrimary)
    @ColorInt
    var selectedItemColor = Theme.getColorFromAttr(context, R.attr.colorSecondary)
    // Cell labels given to the adapter; refreshAdapter clears and refills this same list instead
    // of replacing it.
    val _gridViewItems = mutableListOf<String>()
    var showCurrentEventTime = true
    // Does nothing when the view tree has no lifecycle owner.
    private val _listener : ()->Unit = {
        ViewTreeLifecycleOwner.get(this)?.lifecycleScope?.launch(Dispatchers.Main)
        {
            refreshAdapter()
        }
    }

    // Registered only between resume and pause of a lifecycle this view observes.
    override fun onResume(owner: LifecycleOwner) {
        WorkEventManager.registerCurrentWorkEventTypeChangedListener(_listener)
    }

    override fun onPause(owner: LifecycleOwner) {
        WorkEventManager.unregisterCurrentWorkEventTypeChangedListener(_listener)
    }

    open suspend fun refresh()
    {
        waitForGridViewMeasure()
        val gridViewHeight = height - (paddingTop + paddingBottom)
        val gridViewWidth = width - (paddingLeft + paddingRight)

        val view = LayoutInflater.from(context).inflate(R.layout.work_event_item, null)
        view.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9999, View.MeasureSpec.AT_MOST))

        val metrics = context.resources.displayMetrics
        val itemHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemDisplayHeight.toFloat(), metrics)
        val cellHeight = itemHeightPx.toInt() + verticalSpacing / 2
        val itemWidth = columnWidth + horizontalSpacing / 2

        // A zero size would divide by zero below; returning leaves no adapter, so refreshAdapter
        // stays inactive.
        if(cellHeight == 0 || itemWidth == 0)
        {
            return
        }
        // Columns times rows: a 600px width over 150px cells and a 500px height over 120px cells
        // give 4×4 = 16 cells. It never drops below 1, so the "other" cell always fits.
        _maxNumberOfItemsToDisplay = ((gridViewWidth / itemWidth)*(gridViewHeight / cellHeight)).coerceAtLeast(1)

        _adapter = WorkEventAdapter(context!!, _gridViewItems, itemHeightPx.toInt(), itemColor, selectedItemColor, showCurrentEventTime)
        adapter = _adapter
        _adapter?.onItemClickListener = { _, position ->

            if(_workEventTypesOverflow.any() && position == _gridViewItems.count()-1)
            {
                onOtherSelected?.invoke(_workEventTypesOverflow)
            }
            else
            {
                onWorkEventTypeSelected?.invoke(_workEventTypesToDisplay[position])
            }
        }

        refreshAdapter()
    }

    // Rebuilds the shown items, e.g. when the selection or the current work event changes
    internal fun refreshAdapter()
    {
        if(_adapter == null)
        {
            return
        }

        _gridViewItems.clear()

        (0 until _workEventTypesToDisplay.size).forEach{
            _gridViewItems.add(_workEventTypesToDisplay[it])
        }

        if(_workEventTypesOverflow.any())
        {
            var otherString = this.context.getString(R.string.other)
            // Appends the current work event on a second line so it stays visible while it sits in
            // the overflow.
            if(_workEventTypesOverflow.contains(WorkEventManager.currentWorkEvent))
            {
                otherString += "\n" + WorkEventManager.currentWorkEvent
            }
            _gridViewItems.add(otherString)
        }

        // A selection in the prefix keeps its index, and one in the overflow marks the "other"
        // cell at index prefix size. Otherwise selectedPosition keeps its previous value.
        val selectedItemIsInPersistentList = _workEventTypesToDisplay.contains(selectedItem)
        if(selectedItemIsInPersistentList)
        {
            val selectedItemPosition = _workEventTypesToDisplay.indexOf(selectedItem)
            _adapter?.selectedPosition = selectedItemPosition
        }
        else if (_workEventTypesOverflow.contains(selectedItem))
        {
            val selectedItemPosition = _workEventTypesToDisplay.size
            _adapter?.selectedPosition = selectedItemPosition
        }
        _adapter?.notifyDataSetChanged()
    }

    // Resumes after a layout pass reports a positive height; the listener removes itself so the
    // continuation resumes only once.
    private suspend fun waitForGridViewMeasure(): Unit?
    {
        return suspendCoroutine { continuation ->
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener
            {
                override fun onGlobalLayout()
                {
                    if(this@WorkEventGridView.height > 0)
                    {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        continuation.resume(null)
                    }
                }
            })
        }
    }
}
