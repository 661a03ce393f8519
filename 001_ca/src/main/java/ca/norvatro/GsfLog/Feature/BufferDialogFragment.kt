/*
 * Shows a dismissible dialog for turning the location buffer on or off and editing its size, with
 * every change written straight into AppSettings.instance. The size is always stored in meters but
 * is shown and typed in the current display unit, with Units converting in both directions.
 * onCreateDialog inflates the layout, shows the dialog, then calls onViewCreated itself to bind
 * the widgets.
 */
package ca.norvatro.gsflog.Feature

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Units

class BufferDialogFragment : DialogFragment() {

    companion object {

        fun newInstance(): BufferDialogFragment {
            return BufferDialogFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)
        val inflater = requireActivity().layoutInflater
        val v = inflater.inflate(R.layout.fragment_buffer_dialog, null, false)
        builder.setView(v)
        builder.setCancelable(true)

        val d = builder.create()
        d.setCanceledOnTouchOutside(true)
        d.show()
        // The framework only calls onViewCreated for a view returned from onCreateView, which this
        // fragment does not supply, so the listeners are bound here by hand.
        onViewCreated(v, null)

        return d
    }

    override fun onResume() {
        super.onResume()
        val window = dialog?.window
        // The window exists only once the dialog is shown, so sizing it to its content is done on
        // resume.
        window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val chkUseBufferSize = view.findViewById<CheckBox>(R.id.chk_show_buffer)
        chkUseBufferSize.isChecked = AppSettings.instance.useLocationBuffer
        chkUseBufferSize.setOnCheckedChangeListener { _, checked ->
            AppSettings.instance.useLocationBuffer = checked
        }
        val etBufferSize = view.findViewById<EditText>(R.id.text_input_edit_text_size)
        val bufferMeters = AppSettings.instance.locationBufferSize
        // The field starts with a unit suffix from the format resource, which the text watcher
        // below strips again before parsing.
        etBufferSize.setText(
            when (AppSettings.instance.displayUnit) {
                AppSettings.DisplayUnits.Metric -> {
                    getString(R.string.m, bufferMeters)
                }
                AppSettings.DisplayUnits.Imperial -> {
                    val bufferFeet = Units.metersToFeet(bufferMeters)
                    getString(R.string.ft, bufferFeet)
                }
            }
        )
        etBufferSize.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // NOOP
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // NOOP
            }

            override fun afterTextChanged(s: Editable) {
                // Only one trailing suffix is removed, and only with its leading space: "12.5 ft"
                // becomes "12.5", but "12.5ft" stays unparseable.
                val t = s.removeSuffix(" m")
                    .removeSuffix(" ft")
                    .removeSuffix(" pi")
                    .toString()
                // Text that does not parse, such as an empty field or a half-typed suffix, leaves
                // the stored size unchanged; each parsable edit is saved immediately.
                val f = t.toFloatOrNull()
                if (f != null) {
                    AppSettings.instance.locationBufferSize = when (AppSettings.instance.displayUnit) {
                        AppSettings.DisplayUnits.Metric -> f
                        // Imperial input is converted back so the setting stays in meters.
                        AppSettings.DisplayUnits.Imperial -> Units.feetToMeters(f)
                    }
                }
            }
        })
        view.findViewById<Button>(R.id.btn_close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * The builder in onCreateDialog also reads this theme.
     */
    override fun getTheme(): Int {
        return R.style.Theme_GsfLog_AlertDialog_Rounded
    }
}
