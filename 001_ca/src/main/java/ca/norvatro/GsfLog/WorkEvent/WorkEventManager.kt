/*
 * Tracks which work event type is active and how long it has run, keeping the type in AppSettings
 * and the start moment as an elapsedRealtime reading in shared companion state. initialize must
 * run first: it picks the default or stored type, starts the clock and starts a timer that pings
 * the time listeners. Setting currentWorkEvent, suspending and resuming each notify the listener
 * lists, each list under its own lock. A suspend records the trigger moment and stops the clock. A
 * resume hands the paused span to ShakeService and restarts the clock.
 */
package ca.norvatro.gsflog.WorkEvent

import android.os.SystemClock
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.Application
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.TypeMachine
import ca.norvatro.gsfmap.Timer
import java.util.Date
import java.util.concurrent.TimeUnit

class WorkEventManager {

    companion object Factory {
        private val _workEventTypeChangedListeners = arrayListOf<(()->Unit)>()
        internal val _workEventTimeChangedListeners = arrayListOf<(()->Unit)>()

        /**
         * Start of the current event in elapsedRealtime milliseconds; null while suspended, which
         * makes currentWorkEventTimeString return null.
         */
        private var _workEventChangeTimeStamp: Long? = null

        private var _workEventChangeTimer = Timer()

        /**
         * Set by suspendCurrentWorkEvent and cleared by resumeSuspendedWorkEvent; the pause dialog
         * also reads it to offset its chronometer.
         */
        var suspendWorkEventTriggerTimeStamp: Date? = null

        fun initialize() {
            // Assigning the type the settings already hold does nothing in the setter, so the
            // clock is reset on the next line regardless.
            currentWorkEvent = defaultWorkEventType ?: AppSettings.instance.currentWorkEventType
            _workEventChangeTimeStamp = SystemClock.elapsedRealtime()
            // notify time listeners every second
            _workEventChangeTimer = Timer().apply {
                repeat(0, 1, TimeUnit.SECONDS) {
                    synchronized(_workEventTimeChangedListeners) { _workEventTimeChangedListeners.forEach { it() } }
                }
            }
        }

        fun registerCurrentWorkEventTypeChangedListener(listener: ()->Unit) {
            synchronized(_workEventTypeChangedListeners){ _workEventTypeChangedListeners.add(listener) }
        }

        fun unregisterCurrentWorkEventTypeChangedListener(listener: ()->Unit) {
            synchronized(_workEventTypeChangedListeners){ _workEventTypeChangedListeners.remove(listener) }
        }

        fun registerCurrentWorkEventTimeChangedListener(listener: ()->Unit) {
            synchronized(_workEventTimeChangedListeners){ _workEventTimeChangedListeners.add(listener) }
        }

        fun unregisterCurrentWorkEventTimeChangedListener(listener: ()->Unit) {
            synchronized(_workEventTimeChangedListeners){ _workEventTimeChangedListeners.remove(listener) }
        }

        var currentWorkEvent: String?
            get() = AppSettings.instance.currentWorkEventType
            set(value) {
                // Re-selecting the active type returns here without restarting the clock or
                // notifying any listener.
                if(AppSettings.instance.currentWorkEventType == value) return
                _workEventChangeTimeStamp = SystemClock.elapsedRealtime()
                AppSettings.instance.currentWorkEventType = value
                // Type listeners run before time listeners, each under its own list's lock and on
                // the caller's thread.
                synchronized(_workEventTypeChangedListeners){ _workEventTypeChangedListeners.forEach { it() } }
                synchronized(_workEventTimeChangedListeners){ _workEventTimeChangedListeners.forEach { it() } }
            }

        val currentWorkEventTimeString: String? get() {
            if(_workEventChangeTimeStamp == null) return null
            val timeString = ""
            val millis = SystemClock.elapsedRealtime() - _workEventChangeTimeStamp!!
            // Elapsed milliseconds are split into whole hours, leftover minutes and leftover
            // seconds; for 3,725,000 ms that is 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5
            // seconds.
            return String.format(timeString,
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            )
        }

        fun suspendCurrentWorkEvent(timeStamp: Date) {
            suspendWorkEventTriggerTimeStamp = timeStamp
            // pause timekeeping on timer
            _workEventChangeTimeStamp = null
            synchronized(_workEventTimeChangedListeners){ _workEventTimeChangedListeners.forEach { it() } }
        }

        fun resumeSuspendedWorkEvent(pauseWorkEventType: String, comment: String?) {
            // The trigger time is read and cleared before the null check, so a second resume
            // without a new suspend returns early; an early return also leaves the clock stopped.
            val startTime = suspendWorkEventTriggerTimeStamp
            suspendWorkEventTriggerTimeStamp = null
            val stopTime = ShakeService.currentUTCTime
            if(startTime == null || stopTime == null) return
            ShakeService.updateWorkEvent(Application.applicationContext, startTime, stopTime, pauseWorkEventType, comment)
            // resume activity on timer
            _workEventChangeTimeStamp = SystemClock.elapsedRealtime()
            synchronized(_workEventTimeChangedListeners){ _workEventTimeChangedListeners.forEach { it() } }
        }

        val workEventTypes: List<String>
            get()  {
                val types = AppSettings.instance.workTypeList.toMutableList()
                val typeMachineLabel = TypeMachine.getCurrentTypeMachineLabel(Application.applicationContext)
                // Only the first entry equal to the machine label, ignoring case, is removed.
                types.firstOrNull { it.equals(typeMachineLabel, ignoreCase = true) }?.let { types.remove(it) }
                return types.map { it.trimStart(*charArrayOf()) }
            }

        val defaultWorkEventType: String?
            get() {
                val types = AppSettings.instance.workTypeList.toMutableList()
                // Picks the first configured type that starts with "#"; null when none does.
                return types.firstOrNull { it.startsWith("#") }?.trimStart(*charArrayOf())
            }
    }
}
