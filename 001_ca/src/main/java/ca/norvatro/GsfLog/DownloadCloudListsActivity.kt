/*
 * Shows the list files found in the cloud SFTP folder "/Listes/" in three single-choice lists
 * (event, operator, worksite), then downloads and imports the ones the user picks. onCreate
 * fetches the folder listing on the IO dispatcher. loadEntries sorts those entries into each list.
 * On OK, each checked row is mapped back to its entry by position. downloadAndImportEntries then
 * fetches and imports the picked files one after another behind a cancellable progress dialog, and
 * closes the activity when all succeed.
 */
package ca.norvatro.gsflog

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.Ftp.CloudSftpTransfer
import ipworkssftp.DirEntry
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadCloudListsActivity : GsfLogActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_cloud_list)

        // Remove the toolbar's content insets and padding
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setContentInsetsAbsolute(0, 0)
        toolbar.setPadding(0, 0, 0, 0)

        setSupportActionBar(toolbar)
        val activity = this
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            activity.finish()
        }

        val listEvent = findViewById<ListView>(R.id.lst_event)
        val listOperator = findViewById<ListView>(R.id.lst_operator)
        val listWorksite = findViewById<ListView>(R.id.lst_worksite)

        // The OK listener is set only after the listing succeeds, so if it fails the error label
        // shows and OK does nothing. The spinner is hidden in both cases.
        lifecycleScope.launch {
            try {
                // Download list of files
                val files =
                    withContext(Dispatchers.IO) {
                        CloudSftpTransfer(CloudSftpTransfer.DataType.General).use { dataService -> dataService.getFiles("/Listes/") }
                    }

                val eventEntries = loadEntries(listEvent, files, EditableListInputManager.Companion.ListType.Event, findViewById(R.id.lbl_no_event_lists))
                val operatorEntries = loadEntries(listOperator, files, EditableListInputManager.Companion.ListType.Operator, findViewById(R.id.lbl_no_operator_lists))
                val worksiteEntries = loadEntries(listWorksite, files, EditableListInputManager.Companion.ListType.Worksite, findViewById(R.id.lbl_no_worksite_lists))

                val button = findViewById<Button>(R.id.btn_ok)
                button.setOnClickListener {
                    // Selections are read at click time. A list with nothing checked yields null,
                    // which filterNotNull drops, so between zero and three entries are downloaded.
                    val currentDownloads =
                        arrayOf(
                            getCheckedItem(eventEntries, listEvent.checkedItemPosition),
                            getCheckedItem(operatorEntries, listOperator.checkedItemPosition),
                            getCheckedItem(worksiteEntries, listWorksite.checkedItemPosition),
                        ).filterNotNull()

                    if (currentDownloads.any()) {
                        downloadAndImportEntries(currentDownloads)
                    } else {
                        // Nothing to download, but let's exit the activity anyway
                        finish()
                    }
                }
            } catch (ex: Exception) {
                findViewById<View>(R.id.lbl_cloud_error).visibility = View.VISIBLE
            } finally {
                findViewById<View>(R.id.progress_cloud).visibility = View.GONE
            }
        }

        // These run before the coroutine fills the adapters; the listeners only act on later taps.
        allowUnselect(listEvent)
        allowUnselect(listOperator)
        allowUnselect(listWorksite)
    }

    private fun allowUnselect(listView: ListView) {
        // Each call keeps its own captured previousCheckedPosition, so the three lists track taps
        // independently. For example, tapping row 2 stores 2, tapping it again clears the check
        // and resets to -1, and a third tap checks it again.
        var previousCheckedPosition = -1

        // If we click on the already checked item, manually uncheck it.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (previousCheckedPosition == position) {
                listView.clearChoices()
                listView.requestLayout()
                previousCheckedPosition = -1
            } else {
                previousCheckedPosition = position
            }
        }
    }

    /**
     * A position outside 0..size-1, such as the -1 a ListView reports when nothing is checked,
     * gives null. With an empty list the range 0..-1 is empty, so the result is always null.
     */
    private fun getCheckedItem(
        entries: List<DirEntry>,
        position: Int,
    ) = when (position) {
        in 0..entries.size - 1 -> entries[position]
        else -> null
    }

    private fun downloadAndImportEntries(entries: List<DirEntry>) {
        val activity = this
        lifecycleScope.launch {
            // Show progress dialog to indicate work is being done
            val progress = ProgressDialog(activity)
            progress.setTitle(getString(R.string.download))
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progress.isIndeterminate = true
            progress.setCancelable(false)

            // The flag is set by the Cancel button on the main thread and read by the download
            // callback on an IO thread, so it is atomic for cross-thread visibility.
            val cancel = AtomicBoolean(false)
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ ->
                cancel.set(true)
            }

            progress.show()

            try {
                withContext(Dispatchers.IO) {
                    entries.forEach { entry ->
                        val path = Paths.get(StorageManager.storagePath, entry.fileName)
                        val pathString = path.toAbsolutePath().toString()

                        val file = File(pathString)
                        // Any earlier copy at the target path is removed before downloading into
                        // it.
                        if (file.exists()) {
                            file.delete()
                        }

                        CloudSftpTransfer(CloudSftpTransfer.DataType.General).use { dataService ->
                            dataService.downloadFile(
                                "/Listes/",
                                entry,
                                pathString,
                            ) { _, _ -> cancel.get() }
                        }

                        // Each file is imported right after its download. If a later entry fails,
                        // the files already imported stay imported.
                        EditableListInputManager.importFile(file)
                    }
                }

                finish()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // A failure after Cancel was pressed becomes a silent cancellation. No error
                // dialog appears, the finally block still dismisses the progress dialog, and the
                // activity stays open.
                if (cancel.get()) {
                    throw CancellationException()
                }

                // Falls back to a generic transfer error text when the exception has no message.
                val message = ex.message ?: getString(R.string.transfer_error)
                val title = getString(R.string.error)
                MessageDialog.show(activity, message, title)
            } finally {
                progress.dismiss()
            }
        }
    }

    /**
     * Keeps only compatible files of the given type and lists them by their names without prefix
     * and extension. The returned list has the same order as the adapter, so a checked position
     * indexes it directly.
     */
    private fun loadEntries(
        listView: ListView,
        entries: List<DirEntry>,
        listType: EditableListInputManager.Companion.ListType,
        labelIfEmpty: TextView,
    ): List<DirEntry> {
        val filteredEntries =
            entries
                .filter {
                    EditableListInputManager.isFileCompatible(File(it.fileName)) &&
                        EditableListInputManager.isFileOfType(File(it.fileName), listType)
                }.toList()

        // The label is only ever made visible here, never hidden again.
        if (filteredEntries.isEmpty()) {
            labelIfEmpty.visibility = View.VISIBLE
        }

        val fileNames =
            filteredEntries
                .map {
                    EditableListInputManager.getFileNameWithoutPrefixAndExtension(
                        File(it.fileName),
                    )
                }.toList()

        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, fileNames)

        return filteredEntries
    }
}
