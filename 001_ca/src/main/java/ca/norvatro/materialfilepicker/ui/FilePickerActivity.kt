/*
 * Builds its layout in code, reads the root, start folder, filter and flags from the intent
 * extras, then shows one folder at a time in a ListView. showFolder fills _entries and the
 * adapter's names together in the same order, so a click position indexes straight into _entries.
 * The current folder is saved in the instance state and comes back on recreation, where it is
 * checked against the root again.
 */
package ca.norvatro.materialfilepicker.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.regex.Pattern

/**
 * The file picker opened by MaterialFilePicker. Lists the folders and the files of the current
 * folder that match the filter (folders first, each group by name); tapping a folder opens it,
 * ".." goes up (never above the root path), tapping a file returns its absolute path in
 * [RESULT_FILE_PATH] with RESULT_OK. Back or close returns RESULT_CANCELED.
 */
class FilePickerActivity : AppCompatActivity() {
    companion object {
        const val RESULT_FILE_PATH = "result_file_path"
        const val ARG_ROOT_PATH = "arg_root_path"
        const val ARG_START_PATH = "arg_start_path"
        const val ARG_FILTER = "arg_filter"
        const val ARG_FILTER_DIRECTORIES = "arg_filter_directories"
        const val ARG_SHOW_HIDDEN = "arg_show_hidden"
        const val ARG_TITLE = "arg_title"
        const val ARG_CLOSEABLE = "arg_closeable"
        private const val STATE_CURRENT_PATH = "state_current_path"
        private const val UP = ".."
    }

    private lateinit var _root: File
    private lateinit var _current: File
    private var _filter: Pattern? = null
    private var _filterDirectories = false
    private var _showHidden = false
    private lateinit var _lblPath: TextView
    private lateinit var _list: ListView
    /**
     * Matches the adapter's rows one for one; a null entry is the up row.
     */
    private var _entries: List<File?> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no root extra the filesystem root is used; absoluteFile keeps paths comparable in
        // isUnderRoot.
        _root = File(intent.getStringExtra(ARG_ROOT_PATH) ?: "/").absoluteFile
        // After recreation the saved folder takes precedence over the start extra.
        val start = savedInstanceState?.getString(STATE_CURRENT_PATH) ?: intent.getStringExtra(ARG_START_PATH)
        // A start folder that is missing, not a directory or outside the root falls back to the
        // root.
        _current = start?.let { File(it).absoluteFile }?.takeIf { it.isDirectory && isUnderRoot(it) } ?: _root
        // The builder sends the pattern as a string; an invalid one makes Pattern.compile throw
        // here.
        _filter = intent.getStringExtra(ARG_FILTER)?.let { Pattern.compile(it) }
        _filterDirectories = intent.getBooleanExtra(ARG_FILTER_DIRECTORIES, false)
        _showHidden = intent.getBooleanExtra(ARG_SHOW_HIDDEN, false)

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val header = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val titles = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        titles.addView(TextView(this).apply { text = intent.getStringExtra(ARG_TITLE) ?: "" ; textSize = 20f })
        _lblPath = TextView(this)
        titles.addView(_lblPath)
        // Zero width with weight 1 gives the titles all the space left beside the cancel button.
        header.addView(titles, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The close button is shown when the extra is absent.
        if (intent.getBooleanExtra(ARG_CLOSEABLE, true)) {
            header.addView(Button(this).apply {
                text = getString(android.R.string.cancel)
                setOnClickListener { cancel() }
            })
        }
        layout.addView(header)
        _list = ListView(this).apply { id = android.R.id.list }
        // Zero height with weight 1 makes the list fill the screen below the header.
        layout.addView(_list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)

        _list.setOnItemClickListener { _, _, position, _ ->
            val entry = _entries[position]
            when {
                // The up row is only added when parentFile is not null, so the assertion holds.
                entry == null -> showFolder(_current.parentFile!!)
                entry.isDirectory -> showFolder(entry)
                else -> {
                    setResult(RESULT_OK, Intent().putExtra(RESULT_FILE_PATH, entry.absolutePath))
                    finish()
                }
            }
        }
        showFolder(_current)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_CURRENT_PATH, _current.absolutePath)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        cancel()
    }

    private fun cancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Both paths get exactly one trailing slash before the prefix test, so root /sdcard accepts
     * /sdcard/maps but not /sdcard2; a root of / becomes "/" and accepts every absolute path.
     */
    private fun isUnderRoot(folder: File) = (folder.absolutePath.trimEnd('/') + "/").startsWith(_root.absolutePath.trimEnd('/') + "/")

    /**
     * Hidden names are dropped first unless shown. Folders pass without the filter unless it
     * applies to folders too. With no filter every file passes. matches() needs the whole name to
     * fit, so the pattern .*\.gpkg accepts a.gpkg, while gpkg alone does not.
     */
    private fun matches(file: File): Boolean {
        if (!_showHidden && file.name.startsWith(".")) return false
        if (file.isDirectory && !_filterDirectories) return true
        return _filter?.matcher(file.name)?.matches() ?: true
    }

    /** Entry null stands for "..", shown when the folder is below the root. */
    private fun showFolder(folder: File) {
        _current = folder
        _lblPath.text = folder.absolutePath
        // listFiles gives null for a folder that cannot be read; the list then holds only the up
        // row, if any. Folders sort before files, then names sort case-insensitively.
        val files = (folder.listFiles() ?: arrayOf()).filter { matches(it) }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        // Compared without trailing slashes, so the up row is hidden exactly at the root and at
        // the top of the filesystem.
        val canGoUp = folder.absolutePath.trimEnd('/') != _root.absolutePath.trimEnd('/') && folder.parentFile != null
        _entries = (if (canGoUp) listOf<File?>(null) else listOf()) + files
        // Folders are shown with a trailing slash to set them apart from files.
        val names = _entries.map { if (it == null) UP else if (it.isDirectory) it.name + "/" else it.name }
        _list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }
}
