/*
 * Shows a modal dialog asking the user to confirm a work event for the configured machine and add
 * a comment. getInstance stores the event type in the arguments, and onCreate reads it back.
 * onCreateDialog builds and shows the AlertDialog, then calls onViewCreated itself to fill the
 * labels and wire the buttons. OK passes the comment to onConfirmedListener before dismissing,
 * while Cancel only dismisses.
 */
package ca.norvatro.gsflog.WorkEvent

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings

class WorkEventConfirmationDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With cancelling off, a back press does not close the dialog, so OK and Cancel are the
        // ways out; a missing argument gives an empty type.
        isCancelable = false
        workEventType = arguments?.getString(WORK_EVENT_TYPE_KEY).orEmpty()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)
        val dialogView = requireActivity().layoutInflater
            .inflate(R.layout.layout_work_event_confirmation_dialog, null, false)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()

        // The view is inflated here instead of in onCreateView, so the fragment would not call
        // onViewCreated for it; workEventType is already set because onCreate runs first.
        onViewCreated(dialogView, null)
        return alertDialog
    }

    /**
     * Size the dialog window to wrap its content.
     */
    override fun onResume() {
        super.onResume()
        val width = ViewGroup.LayoutParams.WRAP_CONTENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.setLayout(width, height)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val workEventTypeTextView = view.findViewById<TextView>(R.id.lbl_work_event_type)
        workEventTypeTextView.text = workEventType

        val machineNameTextView = view.findViewById<TextView>(R.id.lbl_machine_name)
        machineNameTextView.text = AppSettings.instance.machine

        val okButton = view.findViewById<Button>(R.id.btn_ok)
        okButton.setOnClickListener {
            // The listener runs before dismiss; with no listener set, the comment is dropped.
            onConfirmedListener?.invoke(view.findViewById<EditText>(R.id.txt_comment).text.toString())
            dismiss()
        }

        val cancelButton = view.findViewById<Button>(R.id.btn_cancel)
        cancelButton.setOnClickListener {
            dismiss()
        }
    }

    private lateinit var workEventType: String
    var onConfirmedListener: ((comment: String) -> Unit)? = null

    /**
     * The builder in onCreateDialog also reads this, so the style shapes the dialog.
     */
    override fun getTheme(): Int = R.style.Theme_GsfLog_AlertDialog_Rounded

    companion object {

        private const val WORK_EVENT_TYPE_KEY = "WORK_EVENT_TYPE"

        fun getInstance(workEventType: String): WorkEventConfirmationDialogFragment {

            val fragment = WorkEventConfirmationDialogFragment()
            val arguments = Bundle().also {
                it.putString(WORK_EVENT_TYPE_KEY, workEventType)
            }

            // The framework keeps the arguments when it recreates the fragment, so onCreate can
            // read the type again.
            fragment.arguments = arguments

            return fragment
        }
    }
}
