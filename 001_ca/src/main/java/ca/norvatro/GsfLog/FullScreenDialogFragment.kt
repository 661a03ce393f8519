/*
 * Base dialog fragment that builds an AlertDialog around a view supplied by the subclass, with
 * optional positive and negative buttons. A subclass calls setPositiveButton or setNegativeButton
 * before the dialog is created in order to get that button. onCreateDialog then adds the buttons,
 * shows the dialog and attaches the stored listeners directly to the buttons. onResume fixes the
 * dialog width at 350 dp.
 */
package ca.norvatro.gsflog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import ca.norvatro.gsflibrary.Dialog.MessageDialog.Companion.show

// DialogFragment with a custom dialog layout
abstract class FullScreenDialogFragment : DialogFragment() {
    private var _positiveLabel: String? = null
    private var _positiveClickListener: (() -> Unit)? = null
    protected var PositiveButton: Button? = null
        private set
    /**
     * The default label is read with getString, so calling this without a label needs the fragment
     * to be attached to a context.
     */
    protected fun setPositiveButton(onClickListener: () -> Unit, label: String = getString(R.string.ok)) {
        _positiveLabel = label
        _positiveClickListener = onClickListener
    }

    private var _negativeLabel: String? = null
    private var _negativeClickListener: (() -> Unit)? = null
    protected var NegativeButton: Button? = null
        private set
    protected fun setNegativeButton(onClickListener: () -> Unit, label: String = getString(R.string.cancel)) {
        _negativeLabel = label
        _negativeClickListener = onClickListener
    }

    protected abstract fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)

        val inflater = requireActivity().layoutInflater
        val rootView = onCreateDialogView(inflater, null, null)
        builder.setView(rootView)
        _positiveLabel?.let {
            // These empty handlers only make the builder add the button; the real listener is set
            // after show.
            builder.setPositiveButton(_positiveLabel) { _, _ -> }
        }
        _negativeLabel?.let {
            builder.setNegativeButton(_negativeLabel) { _, _ -> }
        }
        val dialog = builder.create()

        // Show dialog
        show(dialog, true)

        // getButton returns null for a button that was never added, which is why these properties
        // are nullable.
        PositiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        NegativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE)
        // Set the click listeners after show(), since the buttons are only available once the
        // dialog has been shown
        if (_positiveClickListener != null) {
            // Replacing the button's own click listener skips the AlertDialog dismiss on click, so
            // the dialog stays open until the listener dismisses it.
            PositiveButton?.setOnClickListener { _positiveClickListener?.invoke() }
        }
        if (_negativeClickListener != null) {
            NegativeButton?.setOnClickListener { _negativeClickListener?.invoke() }
        }

        // Called directly with the built view, because this dialog's view does not come from
        // onCreateView; subclasses can still set it up in onViewCreated.
        onViewCreated(rootView, null)

        return dialog
    }

    override fun onResume() {
        super.onResume()

        // Set our width
        dialog?.window?.let {
            // The 350 dp width is converted to pixels for the current screen density, for example
            // 700 px at density 2.0.
            it.attributes?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                350f, requireContext().resources.displayMetrics).toInt()
            // Reassigning the attributes makes the window apply the changed width.
            it.attributes = it.attributes
        }
    }
}
