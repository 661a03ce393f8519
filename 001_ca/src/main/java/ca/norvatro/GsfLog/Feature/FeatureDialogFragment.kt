/*
 * Shows a dialog for creating or editing a map feature (a waypoint or a polyline) with a label and
 * a color. It then reports the result through caller-set callbacks. newInstance packs mode, type,
 * label and color code into the arguments bundle, and onCreate unpacks them. onCreateDialog builds
 * the header from mode and type, then runs onViewCreated to wire the buttons. Picking a color
 * suspends a coroutine until MainActivity hands back the chosen color. OK passes the label and
 * color to onConfirmListener. Delete asks for confirmation before calling onDeleteListener.
 */
package ca.norvatro.gsflog.Feature

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.ChooseColorActivity
import ca.norvatro.gsflog.MainActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsfmap.geopackage.GeopackageManager.Color

import com.google.android.material.button.MaterialButton

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class FeatureDialogFragment : DialogFragment() {

    enum class Mode {
        New,
        Edit
    }
    enum class FeatureType {
        Waypoint,
        Polyline,
    }


    /**
     * The two callbacks are set by the caller on the instance and are kept only in memory, not in
     * the arguments bundle.
     */
    var onConfirmListener: ((label: String, color: Color) -> Unit)? = null
    var onDeleteListener: (() -> Unit)? = null
    var label: String? = null
    var color: Color? = null

    lateinit var mode: Mode
    lateinit var featureType: FeatureType
    /**
     * Working color shown on the color button and passed to OK, kept apart from the incoming color
     * so the initial value stays untouched.
     */
    private lateinit var _color: Color

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The non-null assertions make a missing mode or type throw, so instances must be built
        // through newInstance.
        mode = requireArguments().getSerializable("mode")!! as Mode
        featureType = requireArguments().getSerializable("featureType")!! as FeatureType
        label = requireArguments().getString("label")
        val c = requireArguments().getString("color")
        // An unknown code makes fromCode give null, which onViewCreated later replaces with the
        // first Color entry.
        color = if (c != null) Color.fromCode(c) else null
        isCancelable = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(requireContext(), theme)
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.fragment_feature_dialog, null, false)

        val lblHeader = dialogView.findViewById<MaterialButton>(R.id.lbl_header)

        val headerText = when (featureType) {
            FeatureType.Waypoint -> getString(R.string.waypoint)
            FeatureType.Polyline -> getString(R.string.ligne)
        }
        lblHeader.text = headerText
        // The icon depends on both mode and type, for example Edit with Polyline gives the plain
        // polyline drawable and New with Waypoint gives the add-location drawable.
        lblHeader.icon = AppCompatResources.getDrawable(requireContext(), when (mode) {
            Mode.New -> when (featureType) {
                FeatureType.Waypoint -> R.drawable.ic_baseline_add_location_alt_24
                FeatureType.Polyline -> R.drawable.polyline_add
            }
            Mode.Edit -> when (featureType) {
                FeatureType.Waypoint -> R.drawable.baseline_location_on_24
                FeatureType.Polyline -> R.drawable.polyline
            }
        })

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)

        val dlg = dialogBuilder.create()
        dlg.setCanceledOnTouchOutside(true)
        dlg.show()
        this.onViewCreated(dialogView, null) // Normally called from the super class. We have to call it here because we are not using the super
        return dlg
    }

    override fun getTheme(): Int {
        return R.style.Theme_GsfLog_AlertDialog_Rounded
    }

    override fun onResume() {
        super.onResume()
        // Makes the window fit its content after resuming, so the rounded dialog does not stretch
        // to the theme's default width.
        dialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnDelete = view.findViewById<View>(R.id.btn_delete)
        // Delete only makes sense for an existing feature, so it is hidden in New mode.
        btnDelete.visibility = when (mode) {
            Mode.New -> View.GONE
            Mode.Edit -> View.VISIBLE
        }

        val textLabel = view.findViewById<EditText>(R.id.text_input_edit_text_label)
        textLabel.setText(label)

        // From here on _color is always set, so OK never reports a null color.
        _color = color ?: Color.entries.first()
        val btnColor = view.findViewById<MaterialButton>(R.id.btn_color)
        btnColor.backgroundTintList = ColorStateList.valueOf(android.graphics.Color.parseColor(_color.hex))

        btnColor.setOnClickListener {
            lifecycleScope.launch {
                // The Intent and this continuation are handed to MainActivity's launcher, and the
                // coroutine stays suspended until that launcher resumes it with the result Intent.
                val result = suspendCancellableCoroutine<Intent> { cont ->
                    val i = Intent(context, ChooseColorActivity::class.java)
                    (context as MainActivity).activityResultContinuation.launch(i, cont)
                }
                // When no code comes back, throwing CancellationException ends the coroutine
                // quietly, because launch treats it as cancellation rather than a crash, and the
                // old color stays.
                val code = result.getStringExtra("SELECTED_CODE_RESULT_KEY") ?: throw CancellationException()

                _color = Color.fromCode(code)!!
                btnColor.backgroundTintList = ColorStateList.valueOf(android.graphics.Color.parseColor(_color.hex))
            }
        }

        val btnOK = view.findViewById<Button>(R.id.btn_ok)
        btnOK.setOnClickListener {
            // The label is read at tap time, so edits typed into the field are included, and the
            // dialog closes even when no listener is set.
            onConfirmListener?.invoke(textLabel.text.toString(), _color)
            dismiss()
        }

        val btnDel = view.findViewById<Button>(R.id.btn_delete)
        btnDel.setOnClickListener {
            val message = when (featureType) {
                FeatureType.Waypoint -> getString(R.string.delete_waypoint_warning)
                FeatureType.Polyline -> getString(R.string.delete_line_warning)
            }
            val title = when (featureType) {
                FeatureType.Waypoint -> getString(R.string.delete_waypoint)
                FeatureType.Polyline -> getString(R.string.delete_line)
            }

            // Delete proceeds only when the user confirms; declining leaves this dialog open.
            MessageDialog.show(requireContext(), message, title, getString(R.string.delete), getString(R.string.cancel)) { result: Boolean ->
                if (result) {
                    onDeleteListener?.invoke()
                    dismiss()
                }
            }
        }

        val btnCancel = view.findViewById<MaterialButton>(R.id.btn_cancel)
        btnCancel.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        /**
         * Enums are stored as Serializable and the color by its code string, so onCreate can
         * rebuild the state from the arguments bundle alone.
         */
        fun newInstance(mode: Mode, featureType: FeatureType, label: String? = null, color: Color? = null): FeatureDialogFragment {
            val f = FeatureDialogFragment()
            val args = Bundle()
            args.putSerializable("mode", mode)
            args.putSerializable("featureType", featureType)
            args.putString("label", label)
            args.putString("color", color?.code)
            f.arguments = args
            return f
        }

    }
}
