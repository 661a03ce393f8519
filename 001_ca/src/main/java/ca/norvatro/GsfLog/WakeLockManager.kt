/*
 * Holds a partial wake lock, which keeps the CPU running, from acquire until release. Each acquire
 * creates a new lock under the given tag and replaces the stored reference, and release clears
 * that reference.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.os.PowerManager

class WakeLockManager {
    private var _wakeLock : PowerManager.WakeLock? = null

    fun acquire(context: Context, uniqueTag : String) {
        val powerManager : PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, uniqueTag)
        _wakeLock!!.acquire()
    }

    fun release() {
        _wakeLock?.release()
        _wakeLock = null
    }
}
