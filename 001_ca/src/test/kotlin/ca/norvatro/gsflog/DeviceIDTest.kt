package ca.norvatro.gsflog

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIDTest {
    /** Clears DeviceID's once-per-process flag, as a new process would start. */
    private fun restartDeviceID() {
        DeviceID::class.java.getDeclaredField("_isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        DeviceID.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun theIdIsWrittenToItsFileAndKeptFromItAcrossRestarts() {
        val context = RuntimeEnvironment.getApplication()
        // The file DeviceID reads, in GsfConfig under the storage path.
        val idFile = File(DeviceID::class.java.getDeclaredField("_deviceIDFilePath").apply { isAccessible = true }.get(null) as String)
        idFile.parentFile!!.mkdirs()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        idFile.delete()

        // No file: the Android ID is taken, and written to the file.
        restartDeviceID()
        assertEquals("abcdef", DeviceID.deviceID)
        assertEquals("0123456789abcdef", idFile.readText())

        // Next start: the file wins, even if the Android ID has changed meanwhile.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "fedcba9876543210")
        restartDeviceID()
        assertEquals("abcdef", DeviceID.getDeviceID())
        assertEquals("0123456789abcdef", DeviceID.fullDeviceID)
    }
}
