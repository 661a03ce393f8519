/*
 * Shows a floating overlay at the bottom of the screen that reports the state of an automatic
 * transfer through a text label, a spinner and a retry button. The constructor prepares an
 * inflater themed for the app's day or night mode. show() inflates and attaches the view, and must
 * come before the set* methods because they write to the lateinit views. Each set* method picks a
 * label text and toggles the spinner and retry button. Retry clicks go to the registered listener.
 * closeWindow detaches the view and wakes the coroutine suspended in waitUntilWindowIsClosed.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@SuppressLint("InflateParams")
class AutoTransferWindow(private val _context: Context) {
	private val _windowManager: WindowManager
	private val _inflater: LayoutInflater
	private lateinit var _layout: View
	private lateinit var _label: TextView
	private lateinit var _circularProgressBar: View
	private lateinit var _btnRetry: Button
	/**
	 * Invoked by retry button clicks; while it is null, clicks do nothing.
	 */
	private var _retryListener: (() -> Unit)? = null
	/**
	 * Holds only one waiter, so a second call to waitUntilWindowIsClosed replaces the first one's
	 * resume action.
	 */
	private var _windowClosedListener: (() -> Unit)? = null
	/**
	 * Set by closeWindow and never cleared, so any wait that starts after closing returns at once.
	 */
	private var _isClosed: Boolean = false


	init {
		this._windowManager = _context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

		// Force le mode jour/nuit selon le thème de l'application.
		val contextThemeWrapper = ContextThemeWrapper(_context, R.style.Theme_GsfLog)
		// Starts from the device configuration so that only uiMode differs from the current
		// settings.
		val overrideConfig = Configuration(_context.resources.configuration)
		if (Theme.isNightMode) {
			overrideConfig.uiMode = Configuration.UI_MODE_NIGHT_YES
		} else {
			overrideConfig.uiMode = Configuration.UI_MODE_NIGHT_NO
		}
		contextThemeWrapper.applyOverrideConfiguration(overrideConfig)
		// Views inflated through this inflater resolve day or night resources from the override,
		// not from the system setting.
		this._inflater = LayoutInflater.from(contextThemeWrapper)
	}

	fun registerRetryListener(listener: () -> Unit) {
		_retryListener = listener
	}

	/**
	 * Calling this twice inflates and adds a second view, while the fields then point only to the
	 * newest one.
	 */
	fun show() {
		// Create an instance of our layout's View
		_layout = _inflater.inflate(R.layout.layout_auto_transfer, null)

		// Get controls
		_label = _layout.findViewById(R.id.label)
		_circularProgressBar = _layout.findViewById(R.id.progress_bar)
		_btnRetry = _layout.findViewById(R.id.btn_retry)

		// Events
		_btnRetry.setOnClickListener {
		    _retryListener?.invoke()
		}

		// Define the window type and parameters
		val layoutFlag: Int =
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
		// TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. The flags keep the
		// window from taking key focus and let touches outside it reach what lies beneath, so only
		// the retry button reacts.
		val windowParams: WindowManager.LayoutParams =
			WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				layoutFlag,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
			)

		// Define the position and alignment
		windowParams.windowAnimations = android.R.style.Animation_Translucent
		windowParams.gravity = Gravity.BOTTOM

		// Add the view to the window.
		_windowManager.addView(_layout, windowParams)
	}

	/**
	 * Like every set* method, this changes views directly, so it must run on the thread that
	 * called show().
	 */
	fun setUploadingLogs() {
		_label.setText(_context.getString(R.string.t_l_versement_des_trac_s))
		_circularProgressBar.visibility = View.VISIBLE
		_btnRetry.visibility = View.GONE
	}

	fun setDownloadingMachineTracks() {
		_label.setText(_context.getString(R.string.t_l_chargement_des_trac_s_des_autres_machines))
		_circularProgressBar.visibility = View.VISIBLE
		_btnRetry.visibility = View.GONE
	}

	fun setDownloadingBasemap() {
		_label.setText(_context.getString(R.string.t_l_chargement_de_la_carte))
		_circularProgressBar.visibility = View.VISIBLE
		_btnRetry.visibility = View.GONE
	}

	/**
	 * This is the only state that shows the retry button, and it hides the spinner.
	 */
	fun setError() {
		_label.setText(_context.getString(R.string.transfer_error))
		_circularProgressBar.visibility = View.GONE
		_btnRetry.visibility = View.VISIBLE
	}

	fun setCompleted() {
		_label.setText(_context.getString(R.string.transfer_completed))
		_circularProgressBar.visibility = View.GONE
		_btnRetry.visibility = View.GONE
	}

	fun setMessage(message: String) {
		_label.setText(message)
		_circularProgressBar.visibility = View.GONE
		_btnRetry.visibility = View.GONE
	}

	/**
	 * Resumes at once if closeWindow already ran. Otherwise it suspends until closeWindow invokes
	 * the stored listener.
	 */
	suspend fun waitUntilWindowIsClosed() {
		return suspendCoroutine<Unit> {
			continuation ->
			if (_isClosed)
				continuation.resume(Unit)
			else
			    _windowClosedListener = { continuation.resume(Unit)  }
		}
	}

	/**
	 * The flag is set first so that later waits return immediately. Failures from removeView are
	 * ignored, including the lateinit error when show() never ran, so the listener is still
	 * notified.
	 */
	fun closeWindow() {
		_isClosed = true
		try {
		    // Remove the view from the window.
		    _windowManager.removeView(_layout)
		} catch (e: Exception) {
        }
		// Notify closed
		_windowClosedListener?.invoke()
	}
}
