/*
 * Lists the basemap and tile files found in the maps folder in two multiple-choice lists and
 * deletes the checked ones after the user confirms. onCreate wires the back button and one shared
 * click listener for both lists, then fills them through refreshLists. refreshLists reloads both
 * file lists and rebinds the delete button, whose handler captures the lists read at that moment.
 * deleteFiles removes each file and its "-journal" companion, shows an error dialog when a
 * deletion fails, and always ends by calling refreshLists so the lists match the folder again.
 */
package ca.norvatro.gsflog.Map

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflog.GsfLogActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.mvt.MvtManager

import java.io.File
import java.nio.file.Paths

class DeleteMapActivity : GsfLogActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_delete_map)
		val toolbar:Toolbar = findViewById<Toolbar>(R.id.toolbar)
		toolbar.setContentInsetsAbsolute(0,0)
		toolbar.setPadding(0,0,0,0)
		setSupportActionBar(toolbar)

		val btn_back = findViewById<Button>(R.id.btn_back)
		btn_back.setOnClickListener {
			finish()
		}

		val lst_maps = findViewById<ListView>(R.id.lst_maps)
		val lst_tiles = findViewById<ListView>(R.id.lst_tiles)
		// Delete is only possible while at least one map or tile file is checked
		val itemClickListener = { parent: AdapterView<*>, view: View, position: Int, id: Long ->
			val btn_delete = findViewById<Button>(R.id.btn_delete)
			btn_delete.isEnabled = (lst_maps.checkedItemCount + lst_tiles.checkedItemCount) > 0
		}

		lst_maps.setOnItemClickListener(itemClickListener)
		lst_tiles.setOnItemClickListener(itemClickListener)

		refreshLists()

	}

	private fun refreshLists() {
		val lst_maps = findViewById<ListView>(R.id.lst_maps)
		val lst_tiles = findViewById<ListView>(R.id.lst_tiles)
		val basemaps = MvtManager.getBasemapsInFolder()
		val tiles = MvtManager.getTilesInFolder()
		loadFiles(lst_maps, basemaps, findViewById<TextView>(R.id.lbl_no_maps))
		loadFiles(lst_tiles, tiles, findViewById<TextView>(R.id.lbl_no_tiles))

		val btn_delete = findViewById<Button>(R.id.btn_delete)
		btn_delete.isEnabled = false
		btn_delete.setOnClickListener {
			// Each name is mapped back to its row by indexOf, and that row's checked flag decides
			// whether it is kept; with names [a, b, c] and rows 0 and 2 checked, the result is [a,
			// c].
			val lst_selected_maps = basemaps.filter { lst_maps.checkedItemPositions[basemaps.indexOf(it)] }
			val lst_selected_tiles = tiles.filter { lst_tiles.checkedItemPositions[tiles.indexOf(it)] }
			val lst_selected_files = lst_selected_maps + lst_selected_tiles

			// The prompt is followed by a blank line and the chosen names joined with commas.
			val dlg_msg = this.getString(R.string.les_l_ments_suivants_vont_tre_supprim_s_d_finitement_de_l_appareil_continuer) + "\n\n" + lst_selected_files.joinToString(", ")
			MessageDialog.show(this, dlg_msg, this.getString(R.string.delete), this.getString(R.string.delete), this.getString(R.string.cancel)) { button ->
				if (button) {
					// Deletion runs only when the dialog callback receives true.
					deleteFiles(lst_selected_files)
				}
			}
		}
	}

	/**
	 * Files are resolved against StorageManager.getMapsPath() and handled in order; the first
	 * failure stops the loop, and files already removed stay deleted.
	 */
	fun deleteFiles(filesToDelete:List<String>) {
		try {
			for (file in filesToDelete) {
				try {
					// File.delete reports failure by returning false rather than throwing, so the
					// false result is turned into an exception to stop the loop.
					if (!File(Paths.get(StorageManager.getMapsPath(), file).toAbsolutePath().toString()).delete()) {
						throw ApplicationException(this.getString(R.string.impossible_de_supprimer_le_fichier) + " " + file)
					}
					// The "-journal" file is removed only if it exists, and the result of that
					// delete is not checked.
					val journal = File(Paths.get(StorageManager.getMapsPath(), file).toAbsolutePath().toString() + "-journal")
					if (journal.exists()) {
						journal.delete()
					}
				} catch (e:Exception) {
					// Any error, including the one thrown just above, is rethrown with the same
					// message naming the file, so the outer catch shows one dialog.
					throw ApplicationException(this.getString(R.string.impossible_de_supprimer_le_fichier) + " " + file)
				}
			}
		} catch (e: Exception) {
            MessageDialog.show(this, e.message ?: "", this.getString(R.string.error), this.getString(R.string.ok))
		}
		// Runs whether or not every deletion succeeded, which reloads the lists and disables the
		// delete button again.
		refreshLists()
	}

	/**
	 * Shows the empty label when there are no files, then binds the names to a multiple-choice row
	 * layout so checkedItemPositions tracks the user's picks.
	 */
	private fun loadFiles(listView: ListView, files: List<String>, labelIfEmpty: TextView) {
		if (files.isEmpty()) {
			labelIfEmpty.visibility = View.VISIBLE
		}

		val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, files)
		listView.adapter = adapter
	}

}
