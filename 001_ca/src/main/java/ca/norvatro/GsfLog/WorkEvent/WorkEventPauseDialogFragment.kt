/*
 * Shows a non-cancelable, near full-screen dialog while work is suspended, letting the user pick
 * the type the paused span should be logged as and add a comment. getInstance packs the offered
 * types into the arguments, onCreate unpacks them, and onCreateDialog builds the dialog and wires
 * the view. A chronometer counts from the moment the suspension was triggered. Finishing passes
 * the choice to WorkEventManager.resumeSuspendedWorkEvent and then opens the resume dialog, whose
 * dismissal dismisses this one and fires onDismissListener.
 */
package ca.norvatro.gsflog.WorkEvent

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Chronometer
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class WorkEventPauseDialogFragment : DialogFragment() {

    lateinit var _gridView: WorkEventGridView
    lateinit var _txtComment: TextInputEditText
    private lateinit var _workEventTypes: List<String>

    companion object {
        private const val WORK_EVENT_TYPES_KEY = "WORK_EVENT_TYPES"

        fun getInstance(workEventTypes: List<String>): WorkEventPauseDialogFragment {
            val fragment = WorkEventPauseDialogFragment()
            val arguments = Bundle()
            // Copied into an ArrayList because Bundle stores string lists only as ArrayList.
            arguments.putStringArrayList(WORK_EVENT_TYPES_KEY, ArrayList(workEventTypes))
            fragment.arguments = arguments
            return fragment
        }
    }

    var onDismissListener: (()->Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with the builder and touch-outside settings below, this leaves the finish path
        // as the only way to close the dialog.
        isCancelable = false
        // Missing arguments yield an empty grid instead of a crash.
        _workEventTypes = arguments?.getStringArrayList(WORK_EVENT_TYPES_KEY)?.toList() ?: listOf()
    }

    override fun getTheme(): Int {
        return R.style.Theme_GsfLog_AlertDialog_Rounded
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)
        // get the layout inflater
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_paused_work_event_dialog, null, false)
        builder.setView(view)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The layout is attached through the builder, not returned from onCreateView, so
        // onViewCreated is called here by hand with the inflated view to wire the buttons, grid
        // and chronometer.
        onViewCreated(view, null)
        return dialog
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Let the window know about the updated LayoutParams
            attributes = attributes?.apply {
                val metrics = requireContext().resources.displayMetrics
                val margin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    25f, metrics
                ).toInt()
                // A 25 dp margin is kept on both sides and once vertically; at density 2 on a
                // 1080×1920 screen the margin is 50 px, giving a 980×1870 window.
                width = metrics.widthPixels - (2 * margin)
                height = metrics.heightPixels - margin
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the framework dismissal, including when the resume dialog dismisses this one.
        onDismissListener?.invoke()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnFinish = view.findViewById<Button>(R.id.btn_finish)
        btnFinish.setOnClickListener { confirmWorkEventSelection() }

        _gridView = view.findViewById(R.id.gridView)
        _gridView.limitItemsToDisplay = false
        _gridView.showCurrentEventTime = false
        _gridView.itemDisplayHeight = 60
        _gridView.itemColor = Theme.getColorFromAttr(requireContext(), R.attr.colorSecondary)
        _gridView.selectedItemColor = Theme.getColorFromAttr(requireContext(), R.attr.colorPrimary)
        _gridView.items = _workEventTypes
        // Selecting a tile enables finish and records the choice; confirmWorkEventSelection
        // ignores taps while nothing is selected.
        _gridView.onWorkEventTypeSelected = { workEventType ->
            btnFinish.isEnabled = true
            _gridView.selectedItem = workEventType
        }

        // The coroutine belongs to the fragment's lifecycle scope and is cancelled when that
        // lifecycle is destroyed.
        lifecycleScope.launch { _gridView.refresh() }

        _txtComment = view.findViewById(R.id.txt_comment)

        Log.i("GSFLOG_TEST", "suspending work")
        Log.i("GSFLOG_TEST", "timestamp = ${WorkEventManager.suspendWorkEventTriggerTimeStamp?.time}")
        val now = ShakeService.currentUTCTime?.time ?: SystemClock.elapsedRealtime()
        // Each side falls back to elapsedRealtime when its source is null.
        val startTime = WorkEventManager.suspendWorkEventTriggerTimeStamp?.time ?: SystemClock.elapsedRealtime()
        val delta = now - startTime
        Log.i("GSFLOG_TEST", "delta = $delta")

        val timer = view.findViewById<Chronometer>(R.id.chronometer)
        // A chronometer shows elapsedRealtime minus base, so pulling base back by delta makes it
        // start at the time already spent paused, for example 1:30 for a delta of 90,000 ms.
        timer.base = timer.base - delta
        view.findViewById<Chronometer>(R.id.chronometer).start()

        view.findViewById<Button>(R.id.btn_finish).setOnClickListener { confirmWorkEventSelection() }
    }


    private fun confirmWorkEventSelection() {
        val workEventTypeString = _gridView.selectedItem ?: return
        val comment = _txtComment.text?.toString()
        // The paused span is recorded before the resume dialog appears.
        WorkEventManager.resumeSuspendedWorkEvent(workEventTypeString, comment)
        showResumeDialog()
    }

    private fun showResumeDialog() {
        val resumeDialog = WorkEventResumeDialogFragment()
        resumeDialog.onDismissListener = { dismiss() }
        // The cast requires the host to be an AppCompatActivity; any other context makes it throw.
        resumeDialog.show((context as AppCompatActivity).supportFragmentManager.beginTransaction(), null)
    }
}
