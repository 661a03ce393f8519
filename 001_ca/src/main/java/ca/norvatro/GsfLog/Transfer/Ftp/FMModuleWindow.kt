/*
 * Shows an overlay in the bottom-end corner that ignores touches and displays counts for input,
 * output against a total, errors, a machine name, and an estimated time left for the output. Each
 * public property stores its value and posts the label update to the main looper, so the
 * properties may be set from any thread. outputCount and totalOutputCount both go through
 * refreshOutput, which derives the remaining time from the output rate measured since the first
 * nonzero output. show() resets that clock, inflates the labels and attaches the view, and it must
 * run before any posted update executes. closeWindow detaches the view.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme

@SuppressLint("InflateParams")
public class FMModuleWindow(private val _context: Context)     
{
    private val _windowManager: WindowManager
    private val _inflater: LayoutInflater
    private lateinit var _layout: View
	private lateinit var _lblInput: TextView
	private lateinit var _lblOutput: TextView
	/**
	 * Elapsed-realtime milliseconds when output was first seen above zero; -1 means not started
	 * yet.
	 */
	private var outputStartTime: Long = -1
	private lateinit var _lblError: TextView
	private lateinit var _lblTime: TextView
	private lateinit var _lblMachineName: TextView

	var inputCount: Int = 0
		set(value)
		{
			field = value;
			// The label write is posted, so the labels must already exist from show() by the time
			// the posted block runs.
			runOnUIThread {
				_lblInput.setText(value.toString())
			};
		}
		get() { return  field; };

	var outputCount: Int = 0
		set(value)
		{
			field = value;
			// Setting either the count or the total recomputes the estimate and redraws the "count
			// / total" label.
			refreshOutput();
		}
		get() { return  field; };

	var totalOutputCount: Int = 0
		set(value)
		{
			field = value
			refreshOutput();
		}
		get() { return  field; };

	var errorCount: Int = 0
		set(value)
		{
			field = value;
			runOnUIThread {
				_lblError.setText(value.toString())
			}
		}
		get() { return  field; };

	var machineName: String = ""
		set(value)
		{
			field = value
			runOnUIThread {
				_lblMachineName.text = value
			}
		}
		get() { return  field; };

	private var _windowClosedListener: (() -> Unit)? = null
	private var _isClosed: Boolean = false

    init {
        this._windowManager = _context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

		// Force le mode jour/nuit selon le thème de l'application.
		val contextThemeWrapper = ContextThemeWrapper(_context, R.style.Theme_GsfLog)
		val overrideConfig = Configuration(_context.resources.configuration)
		if (Theme.isNightMode) {
			overrideConfig.uiMode = Configuration.UI_MODE_NIGHT_YES
		} else {
			overrideConfig.uiMode = Configuration.UI_MODE_NIGHT_NO
		}
		contextThemeWrapper.applyOverrideConfiguration(overrideConfig)
		this._inflater = LayoutInflater.from(contextThemeWrapper)
    }

	/** Rafraichir l'information affichée sur le nombre de tracks
	 * à recevoir */
	private fun refreshOutput() {
		// The estimate is computed on the caller's thread, while the counts shown are read again
		// when the posted block runs.
		val seconds = getRemainingTimeInSeconds();
		runOnUIThread {
			_lblOutput.setText(""+this.outputCount + " / " + this.totalOutputCount);
			if (seconds != null) {
				// For example, 40 seconds renders as 00:40 and 3725 seconds as 1:02:05.
				_lblTime.setText(DateUtils.formatElapsedTime(seconds.toLong()));
				_lblTime.setVisibility(View.VISIBLE);
			} else {
				_lblTime.setText("");
				// The time is hidden whenever no estimate exists, such as on the first output or
				// once nothing remains.
				_lblTime.setVisibility(View.GONE);
			}
		}
	}

	/** Obtenir le nombre de secondes estimées jusqu'à la fin */
	private fun getRemainingTimeInSeconds(): Int? {
		 // The first call with outputCount above zero only records the start time and returns
		 // null, so an estimate appears only from the next update on.
		 if (outputStartTime == -1L &&  outputCount > 0)
		     outputStartTime =  SystemClock.elapsedRealtime()
		 else
		 {
			 val duration = SystemClock.elapsedRealtime() - outputStartTime;
			 if (duration <= 0)
			     return null;
			 // For example, 20 tracks in 10000 ms gives 2 tracks per second; with a total of 100,
			 // 80 remain, giving 40 seconds.
			 val trackPerSecond = outputCount / (duration / 1000.0)
			 val remainingTrackCount = totalOutputCount - outputCount;
			 // Returns null when the output has reached or passed the total.
			 if (remainingTrackCount <= 0)
			     return null;
			 // A zero output count gives a rate of 0, which this check keeps out of the division
			 // below.
			 if (trackPerSecond <= 0)
			     return null;
			 return (remainingTrackCount / trackPerSecond).toInt();
		 }
		 return null;
	}

	/**
	 * Each call creates a new Handler on the main looper; the result is post's Boolean, which no
	 * caller uses.
	 */
	private fun runOnUIThread(runnable: Runnable): Any
	{
		val handler = Handler(Looper.getMainLooper())
		return handler.post(runnable)
	}

    fun show() {
		// Réinitialise le temps de départ des statistiques de sortie.
		outputStartTime = -1

		// Create an instance of our layout's View
		_layout = _inflater.inflate(R.layout.layout_fm_module, null);
		_lblInput = _layout.findViewById<TextView>(R.id.lbl_input);
		_lblOutput = _layout.findViewById<TextView>(R.id.lbl_output);
		_lblError = _layout.findViewById<TextView>(R.id.lbl_error);
		_lblTime = _layout.findViewById<TextView>(R.id.lbl_time);
		_lblMachineName = _layout.findViewById<TextView>(R.id.lbl_machine_name);
		
		// Define the window type and parameters
        val layoutFlag: Int =
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        // FLAG_NOT_TOUCHABLE passes every touch to what lies beneath, and FLAG_NOT_FOCUSABLE keeps
        // key input away. The overlay type needs the draw-over-other-apps permission.
        val windowParams: WindowManager.LayoutParams =
                WindowManager.LayoutParams( 
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        )

        // Define the position and alignment 
        windowParams.windowAnimations = android.R.style.Animation_Translucent
        windowParams.gravity = Gravity.BOTTOM or Gravity.END;
        
		// Add the view to the window.
		_windowManager.addView(_layout, windowParams)
    }
       
    /**
     * Exceptions from removeView are ignored, including the lateinit error when show() never ran,
     * so the flag and listener steps still run.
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
