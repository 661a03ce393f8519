/*
 * A dialog that lists the work event types passed through getInstance in a WorkEventGridView and
 * lets the user switch the current work event. Choosing the current type just closes it. Choosing
 * another opens a confirmation dialog whose confirm callback sets
 * WorkEventManager.currentWorkEvent, dismisses this dialog and stores any description in
 * AppSettings. Because the builder-made dialog bypasses the usual fragment view, onCreateDialog
 * inflates the layout and calls onViewCreated itself. onResume then sizes the window inside fixed
 * margins.
 */
package ca.norvatro.gsflog.WorkEvent

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import kotlinx.coroutines.launch

class WorkEventTypeDialogFragment : DialogFragment() {

    /**
     * Set in onCreate from the arguments bundle; empty when the argument is missing.
     */
    private lateinit var _workEventTypes : List<String>
    /**
     * Called from onDismiss after the framework's own handling; null means nothing extra runs.
     */
    var onDismissListener : (() -> Unit)? = null

    /**
     * lifecycle methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.isCancelable = true

        _workEventTypes =
            this.arguments?.getStringArrayList(WORK_EVENT_TYPES_KEY)?.toList() ?: emptyList()
    }

    override fun getTheme(): Int {
        return R.style.Theme_GsfLog_AlertDialog_Rounded
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(requireContext(), theme)

        // since I'm using a builder for the alert dialog, I have to inflate the view myself
        val view = requireActivity().layoutInflater
            .inflate(R.layout.fragment_work_event_dialog, null, false)

        // config
        alertDialogBuilder.setView(view)
        // Both this and setCanceledOnTouchOutside are needed for a tap outside to close the
        // dialog.
        alertDialogBuilder.setCancelable(true) // allow user to leave dialog easily

        // we have to create the dialog instance, otherwise we won't be able to show it
        val dialog = alertDialogBuilder.create()
        dialog.setCanceledOnTouchOutside(true) // otherwise it won't let the user out
        dialog.show()

        // now there is a bound dialog view!
        onViewCreated(view, null)

        // Returns the dialog already shown above, with its view bound.
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    override fun onResume() {
        super.onResume()

        dialog?.window?.apply {
            // The attributes below then overwrite this full-screen width and height with margins.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            attributes = attributes?.apply {
                this@WorkEventTypeDialogFragment.requireContext().resources.displayMetrics
                    .let { displayMetrics ->
                        val margin = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 25f, displayMetrics
                        ).toInt()

                        // The 25dp margin is taken from both sides in width but once in height: at
                        // density 2 it is 50px, so a 1080x1920 screen gives 980x1870.
                        width = displayMetrics.widthPixels - margin * 2
                        height = displayMetrics.heightPixels - margin

                    }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // bind the back button
        val backButton = view.findViewById<Button>(R.id.btn_back)
        backButton.setOnClickListener {
            dismiss()
        }

        // bind the grid view
        val gridView = view.findViewById<WorkEventGridView>(R.id.gridView)
        // Registers the grid as an observer of this fragment's lifecycle.
        lifecycle.addObserver(gridView)

        // configure items and selection handling
        gridView.limitItemsToDisplay = false
        gridView.itemDisplayHeight = 60
        gridView.items = _workEventTypes
        // Marks the event that is current when the view is bound.
        gridView.selectedItem = WorkEventManager.currentWorkEvent
        gridView.onWorkEventTypeSelected = { item ->
            if (item == WorkEventManager.currentWorkEvent) {
                this.dismiss()
            } else {
                parentFragmentManager.beginTransaction().let { transaction ->
                    WorkEventConfirmationDialogFragment.getInstance(item).also {
                        // A null description keeps the stored one; only a non-null value replaces
                        // it.
                        it.onConfirmedListener = { description ->
                            WorkEventManager.currentWorkEvent = item
                            this.dismiss()

                            description?.let { newDescription ->
                                AppSettings.getInstance().currentWorkEventDescription = newDescription
                            }
                        }
                    }.show(transaction, null)
                }
            }
        }

        lifecycleScope.launch {
            // Runs in the fragment's lifecycleScope, so it is cancelled once the fragment is
            // destroyed.
            gridView.refresh()
        }
    }

    /**
     * companion objects
     */

    companion object {

        private const val WORK_EVENT_TYPES_KEY = "WORK_EVENT_TYPES"

        /**
         * Copies the list into an ArrayList because Bundle stores string lists only as ArrayList.
         */
        fun getInstance(workEventTypes: List<String>) : WorkEventTypeDialogFragment {
            return WorkEventTypeDialogFragment()
                .also {
                    it.arguments = Bundle().also { bundle ->
                        bundle.putStringArrayList(WORK_EVENT_TYPES_KEY, ArrayList(workEventTypes))
                    }
                }
        }
    }

}
