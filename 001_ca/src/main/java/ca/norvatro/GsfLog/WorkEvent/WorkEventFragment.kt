/*
 * Shows a grid of work event types and keeps it in step with app settings. The settings listener
 * lives from onCreate to onDestroy, but the grid exists only between onViewCreated and
 * onDestroyView, so refreshes check for a view first. Picking a type opens a confirmation dialog
 * that, once confirmed, sets the current work event and can store a description; the other choice
 * opens a type dialog. Each refresh copies the types and the current event into the grid, then
 * runs the grid's refresh in a coroutine on the fragment's lifecycle scope.
 */
package ca.norvatro.gsflog.WorkEvent

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import kotlinx.coroutines.launch

class WorkEventFragment : Fragment() {
    private lateinit var _gridView: WorkEventGridView
    /**
     * True only while the grid's refresh coroutine runs; the finally block resets it even on
     * failure or cancellation.
     */
    private var _isRefreshing = false
    /**
     * Only these three keys trigger a refresh, and only while a view exists, because the grid is
     * set up only after the view is created.
     */
    private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "TypeMachine",
            "WorkTypeList",
            "CurrentWorkEventType" -> if (view != null) refreshGridViewItems()
        }
    }
    // Refreshes the grid once, after its next layout pass
    private val _layoutChangedListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Removing itself first makes each registration produce exactly one refresh.
            _gridView.removeOnLayoutChangeListener(this)
            refreshGridViewItems()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSettings.getInstance().registerSettingsChangedListener(_settingsChangedListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppSettings.getInstance().unregisterSettingsChangedListener(_settingsChangedListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_work_event, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _gridView = view.findViewById(R.id.gridView)
        // Lets the grid follow the fragment's lifecycle; onDestroyView removes it again.
        lifecycle.addObserver(_gridView)
        _gridView.onWorkEventTypeSelected = {
            val transaction = parentFragmentManager.beginTransaction()
            WorkEventConfirmationDialogFragment.getInstance(it).apply {
                onConfirmedListener = { description: String? ->
                    WorkEventManager.currentWorkEvent = it
                    if (description != null)
                        AppSettings.getInstance().currentWorkEventDescription = description
                }
            }.show(transaction, null)
        }
        _gridView.onOtherSelected = {
            val transaction = parentFragmentManager.beginTransaction()
            WorkEventTypeDialogFragment.getInstance(it).show(transaction, null)
        }
        refreshGridViewItems()
        // Adds a second refresh after the first layout pass.
        _gridView.addOnLayoutChangeListener(_layoutChangedListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lifecycle.removeObserver(_gridView)
        _gridView.removeOnLayoutChangeListener(_layoutChangedListener)
    }

    fun refreshGridViewItemsDeferred() {
        if (view == null) return

        // A deferred refresh is requested by registering the one-shot layout listener again.
        _gridView.addOnLayoutChangeListener(_layoutChangedListener)
    }

    private fun refreshGridViewItems() {
        _gridView.items = WorkEventManager.workEventTypes
        _gridView.selectedItem = WorkEventManager.currentWorkEvent
        lifecycleScope.launch {
            try {
                _isRefreshing = true
                _gridView.refresh()
            } finally {
                _isRefreshing = false
            }
        }
    }
}
