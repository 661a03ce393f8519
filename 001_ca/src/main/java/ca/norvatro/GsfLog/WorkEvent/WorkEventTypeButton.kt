/*
 * A MaterialButton that shows a label and, when its work event equals WorkEventManager's current
 * one and showTimeIfCurrentEvent is true, the current time string on an extra line. While attached
 * it listens for changes of the current work event type. It listens for time changes only while it
 * shows the current event. Each setter and each callback re-runs refreshTimeListener and
 * refreshText, so registration and text follow the latest state.
 */
package ca.norvatro.gsflog.WorkEvent

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WorkEventTypeButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialButton(context, attrs) {

    private var _label : String? = null
    private var _workEvent : String? = null
    /**
     * Holds the one registered time callback so the same instance can be unregistered later; null
     * means none is registered.
     */
    private var _workEventTimeListener : (() -> Unit)? = null
    private var _showTimeIfCurrentEvent = true
    /**
     * Kept as a single val so the identical function object goes to both register and unregister.
     */
    private val _workEventTypeListener : () -> Unit = {
        refreshTimeListener()
        refreshText()
    }

    var label : String?
        get() = _label
        set(value) {
            _label = value
            refreshText()
        }

    var workEvent : String?
        get() = _workEvent
        set(value) {
            _workEvent = value
            refreshText()
            refreshTimeListener()
        }

    var showTimeIfCurrentEvent : Boolean
        get() = _showTimeIfCurrentEvent
        set(value) {
            _showTimeIfCurrentEvent = value
            refreshTimeListener()
            refreshText()
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        WorkEventManager.registerCurrentWorkEventTypeChangedListener(_workEventTypeListener)
        refreshTimeListener()
        refreshText()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        WorkEventManager.unregisterCurrentWorkEventTypeChangedListener(_workEventTypeListener)
        unregisterTimeListenerIfNeeded()
    }

    private fun refreshTimeListener() {
        if (workEvent == WorkEventManager.currentWorkEvent && showTimeIfCurrentEvent) {
            registerTimeListener()
        } else {
            unregisterTimeListenerIfNeeded()
        }
    }

    private fun registerTimeListener() {
        // Drops any earlier callback first, so repeated calls never leave two registered.
        unregisterTimeListenerIfNeeded()

        val listener = {
            ViewTreeLifecycleOwner.get(this)?.lifecycleScope?.launch(Dispatchers.Main) {
                refreshText()
            }
            Unit
        }

        WorkEventManager.registerCurrentWorkEventTimeChangedListener(listener)
        _workEventTimeListener = listener
    }

    private fun unregisterTimeListenerIfNeeded() {
        val listener = _workEventTimeListener ?: return
        // Cleared before unregistering, so a second call returns early at the elvis.
        _workEventTimeListener = null
        WorkEventManager.unregisterCurrentWorkEventTimeChangedListener(listener)
    }

    internal fun refreshText() {
        val label = this.label
        // Newlines plus one gives the label's line count: "Drive\nHome" gives 2, and a null label
        // gives 1.
        val newlines = (label?.count { it == '\n' } ?: 0) + 1

        if (workEvent == WorkEventManager.currentWorkEvent && showTimeIfCurrentEvent) {
            WorkEventManager.currentWorkEventTimeString?.let {
                if (it.isNotEmpty()) {
                    // One extra line for the time, so a two-line label gets maxLines 3.
                    maxLines = newlines + 1
                    text = "$label\n${WorkEventManager.currentWorkEventTimeString}"
                    return
                }
            }
        }
        // Reached when the event is not current, time display is off, or the time string is null
        // or empty.
        text = label
        maxLines = newlines
    }

}
