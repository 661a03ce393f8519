// Stand-in for RootTools (not served by any registry): checks this machine for a su binary, and asks it for
// root by running "su -c id" within the timeout.
package com.stericson.RootTools

import java.io.File
import java.util.concurrent.TimeUnit

object RootTools {
    private val PATHS = listOf("/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/", "/vendor/bin/")

    @JvmStatic
    fun isRootAvailable(): Boolean = PATHS.any { File(it, "su").exists() }

    @JvmStatic
    fun isAccessGiven(timeout: Int, retries: Int): Boolean {
        repeat(retries + 1) {
            try {
                val process = ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
                if (process.waitFor(timeout.toLong(), TimeUnit.MILLISECONDS)
                    && process.inputStream.bufferedReader().readText().contains("uid=0")) return true
                process.destroy()
            } catch (e: Exception) {
            }
        }
        return false
    }
}
