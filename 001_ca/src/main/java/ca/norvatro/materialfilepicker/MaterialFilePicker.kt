package ca.norvatro.materialfilepicker

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import ca.norvatro.materialfilepicker.ui.FilePickerActivity
import java.util.regex.Pattern

/**
 * Builder for the file picker screen (FilePickerActivity). The picker returns the chosen file's
 * absolute path in the result extra [FilePickerActivity.RESULT_FILE_PATH] ("result_file_path").
 */
class MaterialFilePicker {
    private var _activity: Activity? = null
    private var _fragment: Fragment? = null
    private var _rootPath: String? = null
    private var _path: String? = null
    private var _filter: Pattern? = null
    private var _filterDirectories = false
    private var _showHidden = false
    private var _requestCode = 0
    private var _title: String? = null
    private var _closeMenu = true

    fun withActivity(activity: Activity) = apply { _activity = activity }
    fun withSupportFragment(fragment: Fragment) = apply { _fragment = fragment }
    /** The picker does not go above this folder. */
    fun withRootPath(rootPath: String) = apply { _rootPath = rootPath }
    /** The folder the picker opens in. */
    fun withPath(path: String) = apply { _path = path }
    /** Only files whose name matches are listed. */
    fun withFilter(filter: Pattern) = apply { _filter = filter }
    /** When true the filter applies to folders too; otherwise every folder is listed. */
    fun withFilterDirectories(filterDirectories: Boolean) = apply { _filterDirectories = filterDirectories }
    fun withHiddenFiles(show: Boolean) = apply { _showHidden = show }
    fun withRequestCode(requestCode: Int) = apply { _requestCode = requestCode }
    fun withTitle(title: String) = apply { _title = title }
    /** Whether the picker shows a close button. */
    fun withCloseMenu(closeMenu: Boolean) = apply { _closeMenu = closeMenu }

    /** The picker intent, or null when neither an activity nor a fragment was given. */
    fun getIntent(): Intent? {
        val context = _activity ?: _fragment?.requireContext() ?: return null
        return Intent(context, FilePickerActivity::class.java).apply {
            putExtra(FilePickerActivity.ARG_ROOT_PATH, _rootPath)
            putExtra(FilePickerActivity.ARG_START_PATH, _path)
            putExtra(FilePickerActivity.ARG_FILTER, _filter?.pattern())
            putExtra(FilePickerActivity.ARG_FILTER_DIRECTORIES, _filterDirectories)
            putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, _showHidden)
            putExtra(FilePickerActivity.ARG_TITLE, _title)
            putExtra(FilePickerActivity.ARG_CLOSEABLE, _closeMenu)
        }
    }

    /** Opens the picker for a result with the request code, from the fragment if one was given. */
    fun start() {
        val intent = getIntent() ?: throw IllegalStateException("MaterialFilePicker needs an activity or a fragment")
        val fragment = _fragment
        if (fragment != null) fragment.startActivityForResult(intent, _requestCode)
        else _activity!!.startActivityForResult(intent, _requestCode)
    }
}
