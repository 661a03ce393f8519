/*
 * The caller's items list is edited in place: the adapter reads it live, the remove buttons and
 * the add dialog change it and then call notifyDataSetChanged, and onListChanged receives that
 * same list object. Rows can close the picker only once show has set _dialog.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Picks one value from a list the user can also edit: tapping a row picks it (onValueChanged) and
 * closes the dialog; the add button and each row's remove button change the list, which is handed
 * to onListChanged after each change.
 */
class EditableListDialog(
    private val context: Context,
    private val title: String,
    private val items: MutableList<String>,
    private val selected: String,
    private val onValueChanged: (String) -> Unit,
    private val onListChanged: (List<String>) -> Unit
) {
    /**
     * Set by show; a row tap uses it to close the picker before it reports the pick.
     */
    private var _dialog: AlertDialog? = null

    private val _adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row gets fresh listeners bound to the current item, so it never acts on
            // the value it showed before.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.choose_list_card, parent, false)
            val item = items[position]
            view.findViewById<TextView>(R.id.item_title).text = item
            view.setOnClickListener {
                _dialog?.dismiss()
                onValueChanged(item)
            }
            view.findViewById<Button>(R.id.remove_item).setOnClickListener {
                // Removes by value, so a list given with duplicates loses only the first equal
                // entry.
                items.remove(item)
                notifyDataSetChanged()
                onListChanged(items)
            }
            return view
        }
    }

    fun show() {
        val view = LayoutInflater.from(context).inflate(R.layout.choose_list_dialog, null)
        view.findViewById<TextView>(R.id.list_header).text = title
        val listView = view.findViewById<ListView>(R.id.dialog_list_view)
        listView.adapter = _adapter
        // An empty or unlisted selection leaves no row checked.
        if (items.contains(selected)) listView.setItemChecked(items.indexOf(selected), true)
        view.findViewById<Button>(R.id.btn_add_item).setOnClickListener { showAddDialog() }

        // The dialog has no positive button, so a pick is made only by tapping a row; Cancel
        // closes it without calling onValueChanged.
        _dialog = MaterialAlertDialogBuilder(context)
            .setView(view)
            .setNegativeButton(context.getString(R.string.cancel), null)
            .show()
    }

    /**
     * A blank or already listed value is not added.
     */
    private fun showAddDialog() {
        val view = LayoutInflater.from(context).inflate(R.layout.choose_list_add, null)
        val input = view.findViewById<EditText>(R.id.txt_new_value)
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                val newValue = input.text.toString().trim()
                // For example, "  North " is trimmed to "North" and is skipped if "North" is
                // already listed; the check is case-sensitive, so "north" would still be added.
                if (newValue.isNotEmpty() && !items.contains(newValue)) {
                    items.add(newValue)
                    _adapter.notifyDataSetChanged()
                    onListChanged(items)
                }
            }
            .setNegativeButton(context.getString(R.string.cancel), null)
            .show()
    }
}
