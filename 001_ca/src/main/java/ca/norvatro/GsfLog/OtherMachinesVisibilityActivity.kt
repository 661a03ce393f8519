/*
 * Lets the user pick which other machines stay visible, showing each machine as a checkable row.
 * onCreate loads entries from MachinesBasemapManager and OtherMachinesTracklogManager, plus the
 * stored hidden IDs, off the main thread. It then picks a two-list layout when both sources have
 * entries, or a single-list layout otherwise. Each filled list is wrapped in a Binding, and the
 * select-all and select-none controls act on every Binding. The back button collects the unchecked
 * IDs from all Bindings and writes them to AppSettings before finishing.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Checkable
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Settings.SettingsActivity
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager.Companion.MachineEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OtherMachinesVisibilityActivity : GsfLogActivity() {
    companion object {
        fun show(fragment: Fragment) {
            // Request code 8 identifies this activity's result
            fragment.startActivityForResult(Intent(fragment.requireContext(), OtherMachinesVisibilityActivity::class.java), SettingsActivity.OTHER_MACHINES_VISIBILITY_REQUEST_CODE)
        }
    }

    /**
     * Pairs a list of entries with the ListView that shows them, relying on each list position
     * matching the same index in machineEntries, as bindMachineEntries sets up.
     */
    class Binding(val machineEntries: List<MachineEntry>,
                  val listView: ListView) {

        fun selectAll() {
            for (i in machineEntries.indices) {
                listView.setItemChecked(i, true)
            }
        }

        fun selectNone() {
            for (i in machineEntries.indices) {
                listView.setItemChecked(i, false)
            }
        }

        /**
         * Walks the ListView's checked-state map and turns each position stored as false into that
         * entry's uniqueID. bindMachineEntries sets a check on every position, so unchecked rows
         * appear here as false.
         */
        fun getHiddenNameIDs(): List<String> {
            val hiddenNameIDs = mutableListOf<String>()
            val checkedPositions = listView.checkedItemPositions
            for (i in 0 until checkedPositions.size()) {
                val position = checkedPositions.keyAt(i)
                val checked = checkedPositions.valueAt(i)
                if (!checked) hiddenNameIDs.add(machineEntries[position].uniqueID)
            }
            return hiddenNameIDs
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loading calls run on the IO dispatcher, and every view is touched only inside the
        // Main block below, after setContentView.
        lifecycleScope.launch(Dispatchers.IO) {
            val cloudMachineEntries = MachinesBasemapManager.getMachineEntries()
                    .sortedBy { it.name.lowercase() }
            val fmMachineEntries = OtherMachinesTracklogManager.getMachineEntries()
                .sortedBy { it.name.lowercase() }
            val hiddenMachineUniqueIDs = AppSettings.instance.hiddenMachineUniqueIDs

            withContext(Dispatchers.Main) {
                val bindings = mutableListOf<Binding>()

                // Both sources must be non-empty for the two-list layout; for example, 3 cloud
                // entries and 0 tracklog entries falls through to the single layout, which shows
                // the cloud list.
                if (cloudMachineEntries.any() && fmMachineEntries.any()) {
                    setContentView(R.layout.activity_other_machines_visibility_multiple)

                    val lstMachinesCloud: ListView = findViewById(R.id.lst_machines_cloud)
                    // The cloud list shows each machine's id column (true), while the tracklog
                    // list below hides it (false).
                    bindings.add(bindMachineEntries(cloudMachineEntries, lstMachinesCloud, hiddenMachineUniqueIDs, true))

                    val lstMachinesFM: ListView = findViewById(R.id.lst_machines_fm)
                    bindings.add(bindMachineEntries(fmMachineEntries, lstMachinesFM, hiddenMachineUniqueIDs, false))

                    val btnOptions: Button = findViewById(R.id.btn_menu)
                    btnOptions.setOnClickListener {
                        val popupMenu = PopupMenu(this@OtherMachinesVisibilityActivity, btnOptions)
                        popupMenu.menuInflater.inflate(R.menu.menu_other_machines_visibility, popupMenu.menu)
                        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                            when (item.itemId) {
                                R.id.select_all -> {
                                    for (binding in bindings) binding.selectAll()
                                }
                                R.id.select_none -> {
                                    for (binding in bindings) binding.selectNone()
                                }
                            }
                            true
                        }
                        popupMenu.show()
                    }
                } else {
                    setContentView(R.layout.activity_other_machines_visibility)
                    val lstMachines: ListView = findViewById(R.id.lst_machines)
                    if (cloudMachineEntries.any()) {
                        bindings.add(bindMachineEntries(cloudMachineEntries, lstMachines, hiddenMachineUniqueIDs, true))
                    } else if (fmMachineEntries.any()) {
                        bindings.add(bindMachineEntries(fmMachineEntries, lstMachines, hiddenMachineUniqueIDs, false))
                    } else {
                        // With no entries at all, bindings stays empty, so the select buttons do
                        // nothing and back stores an empty hidden list.
                        findViewById<View>(R.id.lbl_no_other_machines).visibility = View.VISIBLE
                    }

                    val btnSelectAll: Button = findViewById(R.id.btn_select_all)
                    btnSelectAll.setOnClickListener {
                        for (binding in bindings) binding.selectAll()
                    }

                    val btnSelectNone: Button = findViewById(R.id.btn_select_none)
                    btnSelectNone.setOnClickListener {
                        for (binding in bindings) binding.selectNone()
                    }
                }

                findViewById<Button>(R.id.btn_back).setOnClickListener {
                    // Replaces the whole stored hidden list with the unchecked IDs from the lists
                    // shown now, so a hidden ID that appears in neither list is not carried over.
                    AppSettings.instance.hiddenMachineUniqueIDs = bindings.flatMap { it.getHiddenNameIDs() }
                    finish()
                }

                val toolbar: Toolbar = findViewById(R.id.toolbar)
                // Clearing the insets and padding lets the custom toolbar content span the full
                // width.
                toolbar.setContentInsetsAbsolute(0, 0)
                toolbar.setPadding(0, 0, 0, 0)
                setSupportActionBar(toolbar)
            }
        }
    }

    /**
     * Installs the adapter and checks each row unless its uniqueID is in the hidden list. For
     * example, with entries a and b and hidden ["b"], a is checked and b is unchecked.
     */
    private fun bindMachineEntries(machineEntries: List<MachineEntry>,
                                   listView: ListView,
                                   hiddenMachineUniqueIDs: List<String>,
                                   showID: Boolean = true): Binding {
        listView.adapter = MachineAdapter(this, machineEntries, showID)

        // Set checks (Note: setItemChecked must occur after adapter is set)
        for (i in machineEntries.indices) {
            listView.setItemChecked(i, !hiddenMachineUniqueIDs.contains(machineEntries[i].uniqueID))
        }

        return Binding(machineEntries, listView)
    }

    private class MachineAdapter(context: Context,
                                 private val machineEntries: List<MachineEntry>,
                                 private val showId : Boolean = true)
        : ArrayAdapter<MachineEntry>(
        context, R.layout.layout_machine_entry, R.id.txt_name,
        machineEntries) {

        /**
         * Reuses convertView when the ListView passes one back, since every row this adapter
         * creates is a MachineEntryLayout. Because that type is Checkable, the ListView's check
         * state reaches the row's check mark.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val entryLayout = convertView as MachineEntryLayout? ?:
                                    MachineEntryLayout(context)

            val viewColor: View = entryLayout.findViewById(R.id.view_color)
            viewColor.setBackgroundColor(Color.parseColor(machineEntries[position].color))

            val txtName: TextView = entryLayout.findViewById(R.id.txt_name)
            txtName.text = machineEntries[position].name

            val idView: TextView = entryLayout.findViewById(R.id.txt_id)
            // showId is fixed for each adapter, so a recycled row never needs its id view made
            // visible again.
            if (showId) {
                idView.text = machineEntries[position].id
            } else {
                idView.visibility = View.GONE
            }

            return entryLayout
        }
    }

    /**
     * Implements Checkable by passing every call through to the inner CheckedTextView. As a
     * result, setItemChecked on the ListView updates the visible check mark.
     */
    private class MachineEntryLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle), Checkable {
        private val _checkedTextView: CheckedTextView

        override fun setChecked(checked: Boolean) {
            _checkedTextView.isChecked = checked
        }

        override fun isChecked(): Boolean {
            return _checkedTextView.isChecked
        }

        override fun toggle() {
            isChecked = !isChecked
        }

        init {
            // Inflates the row layout into this frame, then assigns the check box to the val; this
            // has to happen in init because the property has no initializer.
            inflate(context, R.layout.layout_machine_entry, this)
            _checkedTextView = findViewById(R.id.checkbox)
        }
    }
}
