package ca.norvatro.gsflog.Accelerometer

import android.content.Context
import android.os.SystemClock
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.WorkEvent.WorkEventManager
import ca.norvatro.gsfmap.Timer
import java.time.Instant
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Listens to [ShakeSensor] and averages the magnitudes of the recent shakes to detect whether the device
 * has been still long enough to indicate a pause, or moving enough to indicate activity.
 */
class PauseActivityDetector private constructor(context: Context): ShakeSensor(context) {
    companion object {
        private var _showPauseDialogOnNextCallbackRegister = false
        private lateinit var _instance: PauseActivityDetector
        /**
         * initialize must run before instance is read, or the lateinit access throws. The
         * application context is kept so no activity is held.
         */
        fun initialize(context: Context) {
            _instance = PauseActivityDetector(context.applicationContext)
        }
        // this is the delay between the phone becoming still and the phone starting to count time in the pause category, in seconds
        const val DELAY_BEFORE_PAUSE_NOTIFICATION_IN_SECONDS = 300
        /**
         * An average magnitude above 0.15 over the window counts as activity. At or below 0.15
         * counts as a pause.
         */
        private const val PAUSE_ACTIVITY_THRESHOLD = 0.15
        val instance: PauseActivityDetector
            get() {
                return _instance
            }
    }

    // ring buffer of recent shake magnitudes and the times they were recorded at
    private val _recentShakeMagnitudes = DoubleArray(2000)
    /**
     * Slots not yet written hold time 0 and magnitude 0. Once uptime passes 12 s they fall outside
     * the averaging window.
     */
    private val _recentShakeTimes = LongArray(2000)
    private var _recentShakeIndex = 0
    internal var _pauseTimer: Timer? = null
    private var _showPauseDialogCallback: ((eventHandler: () -> Unit) -> Unit)? = null
    private var _pauseStartTimeStamp: Date? = null

    enum class State {
        Pause, Activity
    }
    var currentState = State.Activity
        private set

    var pauseDetectedListener:  (() -> Unit)? = null
    var activityDetectedListener: (() -> Unit)? = null

    // runs once the device has been still for the pause delay
    private val _timerFunction: () -> Unit = {
        if (AppSettings.instance.nonInteractiveMode) {
            currentState = State.Activity
        } else {
            if (WorkEventManager.suspendWorkEventTriggerTimeStamp == null) {
                WorkEventManager.suspendCurrentWorkEvent(_pauseStartTimeStamp ?: ShakeService.currentUTCTime ?: Date.from(Instant.now()))
                if (_showPauseDialogCallback != null) {
                    _showPauseDialogCallback?.invoke {
                        _pauseTimer = null
                    }
                } else {
                    // no callback is registered yet, so show the dialog on the next registration
                    _showPauseDialogOnNextCallbackRegister = true
                }
            }
        }
    }

    /**
     * Sets up the callback that handles the request for the pause dialog to be shown after
     * [DELAY_BEFORE_PAUSE_NOTIFICATION_IN_SECONDS] seconds of pause have been detected.
     * If the dialog was requested while no callback was registered, it is shown on registration.
     */
    fun registerShowPauseDialogCallback(callback: (eventHandler: () -> Unit) -> Unit) {
        // A dialog requested while no callback was registered is shown at once and the flag is
        // cleared, so it appears only once.
        _showPauseDialogCallback = callback
        if (_showPauseDialogOnNextCallbackRegister) {
            callback {
                _pauseTimer = null
            }
            _showPauseDialogOnNextCallbackRegister = false
        }
    }

    /**
     * Removes the reference to the callback.
     */
    fun unregisterShowPauseDialogCallback() {
        _showPauseDialogCallback = null
    }

    override fun onShake(deltaX: Float, deltaY: Float, deltaZ: Float, magnitude: Double) {
        // Uptime is monotonic, so changes to the wall clock do not shift the window.
        val currentTime = SystemClock.uptimeMillis()
        // Capping at 1.0 stops a single spike from outweighing many still samples.
        _recentShakeMagnitudes[_recentShakeIndex] = magnitude.coerceAtMost(1.0)
        _recentShakeTimes[_recentShakeIndex] = currentTime
        _recentShakeIndex++
        if (_recentShakeIndex >= _recentShakeMagnitudes.size) {
            _recentShakeIndex = 0
        }

        // The sample just written has a time delta of 0, so count is at least 1 and the division
        // below never divides by zero.
        var sum = 0.0
        var count = 0
        _recentShakeMagnitudes.indices.forEach { index ->
            val timeDelta = currentTime - _recentShakeTimes[index]
            // only average the samples recorded in the last 12 seconds
            if (timeDelta <= 12000) {
                sum += _recentShakeMagnitudes[index]
                count++
            }
        }
        // For example, window samples of 0.1 and 0.3 average 0.2, which is activity.
        if ((sum / count) > PAUSE_ACTIVITY_THRESHOLD) {
            onActivityDetected()
        } else {
            onPauseDetected()
        }
    }

    private fun onActivityDetected() {
        // The listener fires only when leaving a pending pause. Cancelling stops the delayed
        // suspension.
        if (_pauseTimer != null) {
            _pauseTimer?.cancel()
            _pauseTimer = null
            activityDetectedListener?.invoke()
        }
        currentState = State.Activity
    }

    private fun onPauseDetected() {
        if (AppSettings.instance.nonInteractiveMode) {
            currentState = State.Activity
            return
        }

        currentState = State.Pause

        // Repeated still samples do not restart the countdown, so the 300 s run from the first
        // still reading. The pause listener below therefore fires once per pause.
        if (_pauseTimer != null) {
            return
        }

        // The timer stays set after it fires until the dialog handler clears it. Until then no new
        // pause timer starts.
        _pauseTimer = Timer().apply {
            delay(DELAY_BEFORE_PAUSE_NOTIFICATION_IN_SECONDS, TimeUnit.SECONDS) {
                _timerFunction()
            }
        }

        // While a suspension is pending, the earlier start time is kept.
        if (WorkEventManager.suspendWorkEventTriggerTimeStamp == null) {
            _pauseStartTimeStamp = ShakeService.currentUTCTime ?: Date.from(Instant.now())
        }
        pauseDetectedListener?.invoke()
    }
}
