/*
 * Runs actions once or repeatedly on one background thread until cancelled.
 */
package ca.norvatro.gsfmap

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Timer()
{
    /**
     * A single thread means scheduled actions never overlap.
     */
    private val _scheduledExecutorService = Executors.newScheduledThreadPool(1)

    fun repeat(initialDelay: Number, delay: Number, unit: TimeUnit, action: () -> Unit)
    {
        _scheduledExecutorService.scheduleWithFixedDelay({
            // This check skips any run that still fires after cancel.
            if (_scheduledExecutorService.isShutdown)
            {
                return@scheduleWithFixedDelay
            }
            action()
        }, initialDelay.toLong(), delay.toLong(), unit)
    }

    fun delay(delay: Number, unit: TimeUnit, action: () -> Unit)
    {
        _scheduledExecutorService.schedule({
            if (_scheduledExecutorService.isShutdown)
            {
                return@schedule
            }
            action()
        }, delay.toLong(), unit)
    }

    fun cancel()
    {
        // Delayed one-shot tasks can still fire after shutdown, so each action checks the flag
        // first.
        _scheduledExecutorService.shutdown()
    }
}
