/*
 * Builds the dialog from its own layout under the rounded dialog theme, fills in the label showing
 * WorkEventManager's current work event, and makes the whole view close it on a tap. Every
 * dismissal is passed on to onDismissListener.
 */
package ca.norvatro.gsflog.WorkEvent

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ca.norvatro.gsflog.R

/**
 * Shown once a pause is finished: tells that the current work event resumes. A tap on it, outside
 * it or back closes it.
 */
class WorkEventResumeDialogFragment : DialogFragment() {

    var onDismissListener: (() -> Unit)? = null

    override fun getTheme(): Int = R.style.Theme_GsfLog_AlertDialog_Rounded

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)
        val view = requireActivity().layoutInflater.inflate(R.layout.layout_work_event_resume_dialog, null, false)
        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        // The view goes through the builder, not onCreateView, so the framework never calls
        // onViewCreated; it is called here to fill the label and set the tap.
        onViewCreated(view, null)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.lbl_work_event_type).text = WorkEventManager.currentWorkEvent
        view.setOnClickListener { dismiss() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including a cancel by back or an outside tap.
        onDismissListener?.invoke()
    }
}
