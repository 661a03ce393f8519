/*
 * Shows a system overlay that counts down 30 seconds, beeping once a second, and then calls
 * PowerManager.shutdownDevice unless the user taps the footer button or dismiss is called first.
 * The inflater is built once from the application context with the app theme and the current
 * night-mode setting forced into its configuration, because the overlay is inflated outside any
 * activity. show inflates a fresh layout each time, starts the countdown and adds the view to the
 * window manager. closeWindow cancels the timer, releases the tone generator and removes the
 * overlay.
 */
package ca.norvatro.gsflog.Power

import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.CountDownTimer
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Application
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme

import java.util.logging.Level

class CancellableShutdownDialog : IDismissable {

    private val _windowManager = Application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val _inflater: LayoutInflater
    private lateinit var _layout: View

    /**
     * Keeps show from stacking a second overlay and keeps closeWindow from removing the view
     * twice.
     */
    var isVisible = false

    private var _timer: CountDownTimer? = null

    private var _toneGenerator: ToneGenerator? = null

    private var _windowClosedListener:(()->Unit)? = null

    init {
        val contextThemeWrapper = ContextThemeWrapper(Application.applicationContext, R.style.Theme_GsfLog)
        val newConfig = Configuration(Application.applicationContext.resources.configuration)
        newConfig.uiMode = if (Theme.isNightMode) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        contextThemeWrapper.applyOverrideConfiguration(newConfig)
        this._inflater = LayoutInflater.from(contextThemeWrapper)
    }

    fun show () {
        if (isVisible) {
            return
        }
        isVisible = true
        _layout = _inflater.inflate(R.layout.layout_cancellable_shutdown_dialog, null)

        val timerText = _layout.findViewById<TextView>(R.id.txtTimer)
        // ToneGenerator volume runs from 0 to 100, so 100 is its loudest setting.
        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        _toneGenerator = toneGenerator

        val audioManager = ContextCompat.getSystemService<AudioManager>(Application.applicationContext, AudioManager::class.java)
        // Raises the music stream, which the tones play on; flag 0 shows no system volume UI.
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0)

        // 30 000 ms in steps of 1 000 ms; the integer division in onTick shows 29 when 29 999 ms
        // remain.
        _timer = object: CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timerText.text = (millisUntilFinished/1000).toString()
                toneGenerator.startTone(44,150)
            }

            override fun onFinish() {
                // Reached only if closeWindow has not cancelled the timer within the 30 seconds.
                PowerManager.shutdownDevice()
            }
        }.start()

        LogManager.logMessage("Shutting down device in 30 seconds.",Level.INFO)

        val btnDismiss = _layout.findViewById<Button>(R.id.btn_footer)
        btnDismiss.setOnClickListener {
            LogManager.logMessage("User cancelled shutdown.", Level.INFO)
            closeWindow()
        }

        // An application overlay needs the draw-over-other-apps permission; FLAG_NOT_FOCUSABLE
        // keeps key focus with the app below while the button still gets touches.
        val localOverlayLayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
            PixelFormat.TRANSLUCENT
        )
        localOverlayLayoutParams.windowAnimations = android.R.style.Animation_Translucent

        _windowManager.addView(_layout, localOverlayLayoutParams)
    }

    override fun dismiss() {
        closeWindow()
    }

    /**
     * The timer and tone are released before the visibility check, so a call after the view is
     * gone still stops the countdown.
     */
    private fun closeWindow() {
        _timer?.cancel()
        _timer = null
        _toneGenerator?.release()
        _toneGenerator = null
        if (!isVisible) {
            return
        }
        isVisible = false
        try {
            // A failure to remove the view is ignored, so the closed listener still runs.
            _windowManager.removeView(_layout)
        } catch (ignored: Exception) { }

        _windowClosedListener?.invoke()
    }
}
