/*
 * Lets a callback run only when enough time has passed since the last allowed run, measured as a
 * new day of the month, N hours or N minutes, each with sync and suspend forms. All checks share
 * one _lastExecutionTime, so a run allowed by any check restarts every interval. The time is
 * stored before the callback runs.
 */
package ca.norvatro.gsflog

import java.util.Calendar

class RateLimiter {
    /**
     * null until the first check, which always passes.
     */
    private var _lastExecutionTime: Calendar? = null

    fun executeOncePerDay(function: () -> Unit) {
        if (checkExecuteOncePerDay()) {
            function()
        }
    }

    suspend fun executeOncePerDayAsync(function: suspend () -> Unit) {
        if (checkExecuteOncePerDay()) {
            function()
        }
    }

    private fun checkExecuteOncePerDay(): Boolean {
        val currentTime = Calendar.getInstance()
        val currentDay = currentTime.get(Calendar.DAY_OF_MONTH)

        // Only the day of month is compared, so a run on the 5th blocks further calls until the
        // clock shows another day of the month.
        if (_lastExecutionTime != null && currentDay == _lastExecutionTime!!.get(Calendar.DAY_OF_MONTH)) {
            return false
        }

        _lastExecutionTime = currentTime
        return true
    }

    fun executeOncePerHours(hours: Int, function: () -> Unit) {
        // From 24 hours up, the sync form uses the day check, while the async form below always
        // measures elapsed hours.
        if (if (hours >= 24)
                checkExecuteOncePerDay() else checkExecuteOncePerHours(hours)) { function() }
    }

    suspend fun executeOncePerHoursAsync(hours: Int, function: suspend () -> Unit) {
        if (checkExecuteOncePerHours(hours)) { function() }
    }

    private fun checkExecuteOncePerHours(minHours: Int): Boolean {
        val lastExecution = _lastExecutionTime
        val currentTime = Calendar.getInstance()

        if (lastExecution == null) {
            _lastExecutionTime = currentTime
            return true
        }

        val differenceInSeconds = (currentTime.toInstant().toEpochMilli()
                - lastExecution.toInstant().toEpochMilli()) / 1000

        // Counts whole hours. With the last run at 10:00 and now 11:59, the gap is 7140 s and
        // 7140/60/60 = 1, so a limit of 2 returns false.
        if ((differenceInSeconds / 60 / 60) >= minHours) {
            _lastExecutionTime = currentTime
            return true
        }

        return false
    }

    @Suppress("SameParameterValue")
    suspend fun executeOncePerMinutesAsync(minutes: Int, function: suspend () -> Unit) {
        if (checkExecuteOncePerMinutes(minutes)) { function() }
    }

    private fun checkExecuteOncePerMinutes(minMinutes: Int) : Boolean {
        val lastExecution = _lastExecutionTime
        val currentTime = Calendar.getInstance()

        if (lastExecution == null) {
            _lastExecutionTime = currentTime
            return true
        }

        val differenceInSeconds = (currentTime.toInstant().toEpochMilli()
                - lastExecution.toInstant().toEpochMilli()) / 1000

        // Counts whole minutes, so 119 s elapsed counts as 1.
        if ((differenceInSeconds / 60) >= minMinutes) {
            _lastExecutionTime = currentTime
            return true
        }

        return false
    }
}
