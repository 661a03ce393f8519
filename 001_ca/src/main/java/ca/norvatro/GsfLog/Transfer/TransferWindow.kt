/*
 * Shows a full-screen overlay that lists outgoing and incoming file transfers in two lists, each
 * backed by its own adapter, and lets a coroutine wait until the user dismisses it. show() must
 * run before transferCompleted, transferError or closeWindow, because it inflates the layout those
 * calls change. The suspend methods switch to the main thread before touching views. Each row
 * registers a progress listener on its transfer and redraws itself whenever the transfer reports a
 * change. closeWindow marks the window closed and resumes any coroutine parked in
 * waitUntilWindowIsClosed.
 */
package ca.norvatro.gsflog.Transfer

import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The window uses TYPE_APPLICATION_OVERLAY, so addView in show() needs the overlay permission;
 * without it, Android throws.
 */
class TransferWindow(private val _context : Context) {

    private val _windowManager = (_context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
    private val _inflater: LayoutInflater
    private lateinit var _layout : View
    /**
     * Set by closeWindow and read by waitUntilWindowIsClosed, so a wait that starts after closing
     * returns at once instead of suspending.
     */
    private var _isClosed = false

    /**
     * Set only by waitUntilWindowIsClosed while a caller is suspended; closeWindow invokes it to
     * resume that caller.
     */
    private var _windowClosedListener: (() -> Unit)? = null

    /**
     * Both adapters are built in init, so transfers can be added before show() inflates the lists
     * that display them.
     */
    internal val _filesSentAdapter : FileTransferAdapter
    internal val _filesReceivedAdapter : FileTransferAdapter

    init {
        // Setup new context with theme to match current dark/light mode
        val themedContext = ContextThemeWrapper(_context, R.style.Theme_GsfLog);
        // The copied configuration's uiMode is overwritten from Theme.isNightMode, so the views
        // follow the app's dark/light choice rather than the system's.
        val configuration = Configuration(_context.resources.configuration)
        configuration.uiMode = (if (Theme.isNightMode) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        themedContext.applyOverrideConfiguration(configuration)

        // Every inflation, including list rows through the adapters, goes through this themed
        // inflater.
        _inflater = LayoutInflater.from(themedContext)

        _filesSentAdapter = FileTransferAdapter(_inflater)
        _filesReceivedAdapter = FileTransferAdapter(_inflater)
    }

    fun show() {
        // The parent is null because the root view is handed directly to WindowManager rather than
        // to a view hierarchy.
        _layout = _inflater.inflate(R.layout.layout_transfer, null)

        val lstFilesSent : RecyclerView = _layout.findViewById(R.id.lst_files_sent)
        lstFilesSent.layoutManager = LinearLayoutManager(_context, RecyclerView.VERTICAL, false)
        lstFilesSent.adapter = _filesSentAdapter

        val lstFilesReceived : RecyclerView = _layout.findViewById(R.id.lst_files_received)
        lstFilesReceived.layoutManager = LinearLayoutManager(_context, RecyclerView.VERTICAL, false)
        lstFilesReceived.adapter = _filesReceivedAdapter

        val buttonClose : Button = _layout.findViewById(R.id.btn_end)
        buttonClose.setOnClickListener {
            closeWindow()
        }

        // The overlay draws above other apps. FLAG_NOT_FOCUSABLE keeps key input with the window
        // beneath, while touches on the overlay still reach its views, so the end button works.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR),
            PixelFormat.TRANSLUCENT)
        params.windowAnimations = android.R.style.Animation_Translucent
        _windowManager.addView(_layout, params)
    }

    suspend fun addFileTransfer(fileTransfer : FileTransfer)
    {
        // Adapter updates must happen on the main thread; withContext lets transfer code on
        // background dispatchers call this directly.
        withContext(Dispatchers.Main) {
            // Only uploads and downloads are routed; any other FileTransfer subtype is dropped
            // without being shown.
            if (fileTransfer is FileTransferUpload) {
                _filesSentAdapter.addFileTransfer(fileTransfer)
            } else if (fileTransfer is FileTransferDownload) {
                _filesReceivedAdapter.addFileTransfer(fileTransfer)
            }
        }
    }

    /**
     * _layout is lateinit, so calling this before show() throws
     * UninitializedPropertyAccessException.
     */
    suspend fun transferCompleted() {
        withContext(Dispatchers.Main) {
            // Display "transfer closed" button
            _layout.findViewById<View>(R.id.progressBar).visibility = View.GONE
            _layout.findViewById<TextView>(R.id.txtHeader).text =
                _context.getString(R.string.transfer_completed)
            // Showing the end button is what lets the user reach closeWindow from the overlay.
            _layout.findViewById<View>(R.id.btn_end).visibility = View.VISIBLE
        }
    }

    suspend fun transferError() {
        withContext(Dispatchers.Main) {
            // Display "transfer closed" button
            _layout.findViewById<View>(R.id.progressBar).visibility = View.GONE
            _layout.findViewById<TextView>(R.id.txtHeader).text =
                _context.getString(R.string.transfer_error)
            _layout.findViewById<View>(R.id.btn_end).visibility = View.VISIBLE
        }
    }

    suspend fun waitUntilWindowIsClosed()
    {
        // If the window is already closed, the continuation resumes immediately; otherwise it
        // waits in _windowClosedListener until closeWindow runs.
        return suspendCoroutine { cont ->
            if (_isClosed) {
                cont.resume(Unit)
            }
            else {
                _windowClosedListener = { cont.resume(Unit) }
            }
        }
    }

    fun closeWindow()
    {
        _isClosed = true
        // removeView throws if the view is not attached, or if show() never ran; swallowing the
        // exception keeps the waiter's listener reachable below.
        try {
            _windowManager.removeView(_layout)
        }
        catch (e:Exception) {
        }

        _windowClosedListener?.invoke()
    }

    internal class FileTransferViewHolder(view : View)
        :RecyclerView.ViewHolder(view)
    {

        val lblFileName : TextView
        val progressBar : LinearProgressIndicator
        val imgCompleted : ImageView
        val btnError : Button
        /**
         * The holder remembers its current transfer and listener so that rebinding can detach the
         * old listener before attaching a new one.
         */
        var fileTransfer : FileTransfer? = null
        var listener : (() -> Unit)? = null

        init {
            lblFileName = view.findViewById(R.id.lbl_file_name)
            progressBar = view.findViewById(R.id.progress_bar)
            imgCompleted = view.findViewById(R.id.img_completed)
            btnError = view.findViewById(R.id.btn_error)
        }

    }

    internal class FileTransferAdapter(private val _inflater: LayoutInflater)
        :RecyclerView.Adapter<FileTransferViewHolder>()
    {

        private val _fileTransfers : MutableList<FileTransfer> = mutableListOf()

        fun addFileTransfer(fileTransfer: FileTransfer)
        {
            _fileTransfers.add(fileTransfer)
            // Only the appended last position is announced, so rows already on screen are not
            // rebound.
            notifyItemInserted(_fileTransfers.size - 1)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): FileTransferViewHolder {
            val view = _inflater.inflate(R.layout.layout_file_transfer, parent, false)
            return FileTransferViewHolder(view)
        }

        override fun onBindViewHolder(holder: FileTransferViewHolder, position: Int) {
            val fileTransfer = _fileTransfers[position]
            holder.lblFileName.text = fileTransfer.displayName

            // A recycled holder still listens to its previous transfer; without unregistering,
            // that transfer's progress would keep redrawing this row with the wrong data.
            holder.listener?.let { holder.fileTransfer?.unregisterProgressChangedListener(it) }

            holder.fileTransfer = fileTransfer
            holder.listener = {
                refreshView(holder, fileTransfer)
            }

            // Registration happens before the first refresh, so a change reported after this point
            // is not missed.
            fileTransfer.registerProgressChangedListener(holder.listener!!)
            refreshView(holder, fileTransfer)

        }

        private fun refreshView(holder: FileTransferViewHolder, fileTransfer: FileTransfer) {

            // The states are checked in priority order: error beats completed, completed beats
            // indeterminate, and anything else counts as running.
            if (fileTransfer.exception != null) {
                holder.imgCompleted.visibility = View.GONE
                holder.progressBar.visibility = View.GONE
                holder.btnError.visibility = View.VISIBLE

                // The click handler is reassigned on each refresh while in the error state,
                // replacing the previous one.
                holder.btnError.setOnClickListener {
                    val alert = MaterialAlertDialogBuilder(holder.btnError.context)
                        .setMessage(fileTransfer.exception!!.message ?: "")
                        .setTitle("Erreur")
                        .setPositiveButton(holder.btnError.context.getString(R.string.ok),
                            { _, _ -> })
                        .create()
                    // The dialog is not owned by an activity, so its window must also be an
                    // overlay to appear above other apps.
                    alert.window!!.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                    alert.window!!.addFlags((WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            or WindowManager.LayoutParams.FLAG_FULLSCREEN
                            or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR))
                    alert.show()
                }
            }
            else if (fileTransfer.isCompleted) {
                // Completed
                holder.btnError.visibility = View.GONE
                holder.progressBar.visibility = View.GONE
                holder.imgCompleted.visibility = View.VISIBLE
            }
            else if (fileTransfer.isIndeterminate)
            {
                holder.btnError.visibility = View.GONE
                holder.progressBar.visibility = View.VISIBLE
                holder.imgCompleted.visibility = View.GONE
                holder.progressBar.isIndeterminate = true
            }
            else // running
            {
                holder.btnError.visibility = View.GONE
                holder.progressBar.visibility = View.VISIBLE
                holder.imgCompleted.visibility = View.GONE
                holder.progressBar.isIndeterminate = false

                // Update progress bar
                holder.progressBar.max = fileTransfer.maxProgress
                holder.progressBar.progress = fileTransfer.currentProgressPercent
                Log.i("GSFLOG_TRANSFER", "${holder.lblFileName.text} - ${fileTransfer.currentProgressPercent}/${fileTransfer.maxProgress}")
            }

        }

        override fun getItemCount(): Int {
            // The count is read from the same list that addFileTransfer appends to and
            // onBindViewHolder indexes.
            return _fileTransfers.count()
        }
    }

}
