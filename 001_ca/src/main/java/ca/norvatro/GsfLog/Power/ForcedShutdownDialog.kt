/*
 * Shows a system overlay that counts down 30 seconds, beeping once a second, and then calls
 * PowerManager.shutdownDevice. Unlike the cancellable dialog, its layout has no button wired up,
 * so the countdown stops only when dismiss is called. The inflater is built from the application
 * context with the app theme and the current night mode applied, since the view is inflated
 * outside any activity. show builds a fresh layout, timer and tone generator each time it opens,
 * and closeWindow releases them and removes the overlay.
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
import android.widget.TextView

import androidx.core.content.ContextCompat

import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Application
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Theme

import java.util.logging.Level

class ForcedShutdownDialog : IDismissable {

    private val _windowManager = Application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val _inflater: LayoutInflater
    private lateinit var _layout: View

    /**
     * Keeps a second show call from adding another overlay and keeps closeWindow from removing the
     * view twice.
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
        _layout = _inflater.inflate(R.layout.layout_forced_shutdown_dialog, null)

        val timerText = _layout.findViewById<TextView>(R.id.txtTimer)
        // 100 is the loudest tone volume ToneGenerator accepts.
        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        _toneGenerator = toneGenerator

        val audioManager = ContextCompat.getSystemService<AudioManager>(Application.applicationContext, AudioManager::class.java)
        // Raises the music stream so the beeps on that stream can be heard; flag 0 shows no volume
        // UI.
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0)

        // Counts 30 000 ms in 1 000 ms steps; with 12 500 ms left, onTick shows 12 because the
        // division truncates.
        _timer = object: CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timerText.text = (millisUntilFinished/1000).toString()
                toneGenerator.startTone(44,150)
            }

            override fun onFinish() {
                // Runs only if dismiss has not cancelled the timer first.
                PowerManager.shutdownDevice()
            }
        }.start()

        LogManager.logMessage("Shutting down device in 30 seconds.",Level.INFO)

        // An application overlay requires the draw-over-other-apps permission and stays above
        // other apps; FLAG_NOT_FOCUSABLE leaves key input with the app below.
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
     * Cleanup happens before the visibility check, so dismiss still stops the timer and releases
     * the tone generator when the view is already gone.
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
            // A removal failure is swallowed so the closed listener is still invoked.
            _windowManager.removeView(_layout)
        } catch (ignored: Exception) { }

        _windowClosedListener?.invoke()
    }
}
