/*
 * Shows a titled list of strings in a dialog, highlights the entry equal to selectedValue and
 * reports a tapped entry through valueSelectedListener before closing. The constructor holds the
 * title, values and callback as properties, not in an arguments bundle. onCreateDialog builds the
 * dialog and calls onViewCreated itself. Highlighting is redone after the first layout and on
 * every scroll, because the ListView reuses its row views.
 */
package ca.norvatro.gsflog.Feature

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme

/**
 * Because every parameter has a default, a no-argument constructor exists, and with it the header
 * is blank and the list empty.
 */
class ListDialogFragment(val title: String = "", val values: List<String> = emptyList(), var selectedValue: String? = null, val valueSelectedListener: (value: String?) -> Unit = {}) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(requireContext(), theme)
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.choose_list_dialog, null, false)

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
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val lblHeader = view.findViewById<TextView>(R.id.list_header)
        lblHeader.text = title

        val list = view.findViewById<ListView>(R.id.dialog_list_view)
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, values)
        list.adapter = adapter
        list.setItemChecked(0, true)

        list.setOnItemClickListener { parent: AdapterView<*>, item: View, position: Int, id: Long ->
            valueSelectedListener.invoke(values[position])
        }

        // A tap reports the value at that position, repaints the highlight and closes the dialog.
        list.setOnItemClickListener { parent: AdapterView<*>, item: View, position: Int, id: Long ->
            valueSelectedListener.invoke(values[position])
            refreshSelectedItem(list)
            dismiss()
        }

        // Deferred to after layout, since before it the list has no child rows to paint.
        list.post {
            refreshSelectedItem(list)
        }

        // Rows are recycled while scrolling, so backgrounds are repainted on each scroll callback
        // to keep the highlight on the right value.
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                refreshSelectedItem(list)
            }
        })
    }

    private fun refreshSelectedItem(list: ListView) {
        // indexOf gives -1 when selectedValue is null or not in values, so then no row is
        // highlighted.
        val selectedItemIndex = values.indexOf(selectedValue)
        for (idx in 0..<list.childCount) {
            // Child indexes count only visible rows, so the adapter position is idx plus
            // firstVisiblePosition; with firstVisiblePosition 5 and the selection at 7, child 2
            // gets colorButtonNormal and the rest get colorBackgroundFloating.
            val color = Theme.getColorFromAttr(requireContext(), if (idx + list.firstVisiblePosition == selectedItemIndex) ca.norvatro.gsflog.R.attr.colorButtonNormal else R.attr.colorBackgroundFloating)
            list.getChildAt(idx).setBackgroundColor(color)
        }
    }
}
