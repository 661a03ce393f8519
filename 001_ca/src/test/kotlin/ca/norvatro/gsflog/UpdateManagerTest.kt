/*
 * Tests the update check started from CheckForUpdatesPreference against an FtpPeer that serves
 * /GSF-Updates/. gsfFtp seeds that folder and points AndroidFtpTransfer.port and gsfFtpAddress at
 * the peer. Each test clicks the preference and pumps the main looper until the AlertDialog's
 * message names the expected version or says up to date. It then acts on the dialog and checks the
 * started intent and the storage folder.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Settings.CheckForUpdatesPreference
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.Ftp.AndroidFtpTransfer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    /**
     * Gives each test a fresh FTP root.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /** A GSF FTP on 127.0.0.1 holding these files in /GSF-Updates/, the GsfFtpAddress setting pointing at it. */
    private fun gsfFtp(vararg names: String): FtpPeer {
        val root = temp.newFolder()
        val updates = File(root, "GSF-Updates").apply { mkdirs() }
        // Each file's text is its own name, so a downloaded copy can be recognised by reading it
        // back.
        names.forEach { File(updates, it).writeText(it) }
        // The caller owns the returned peer and closes it, here through use.
        return FtpPeer(root).also {
            AndroidFtpTransfer.port = it.port
            AppSettings.instance.gsfFtpAddress = "127.0.0.1"
        }
    }

    /**
     * Returns null when the latest dialog is missing, is not an AlertDialog or has no message
     * view.
     */
    private fun latestMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun newestGsfLogApkIsDownloadedFromTheGsfFtpAndItsInstallStarted() {
        // SplashtopSOS.apk and notes.txt do not follow the GsfLog name pattern, and the dialog
        // must not offer them.
        gsfFtp("GsfLog 2.5.12.apk", "GsfLog 2.9.3.apk", "GsfLog 2.10.0.apk", "SplashtopSOS.apk", "notes.txt").use {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            CheckForUpdatesPreference(activity).performClick()

            // 2.10.0 is newer than 2.9.3 (numbers, not text) and than this 2.5.12.
            runMainLooperUntil { latestMessage()?.contains("2.10.0") == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The positive button downloads the APK before the install starts, so the loop pumps
            // until an activity start is recorded.
            runMainLooperUntil { shadowOf(activity).peekNextStartedActivity() != null }

            // nextStartedActivity removes the intent it returns, unlike the peek above.
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertTrue(install.data.toString().endsWith("GsfLog%202.10.0.apk"))
            // Text equal to the file's name shows the copy came from the FTP.
            assertEquals("GsfLog 2.10.0.apk", File(StorageManager.storagePath, "GsfLog 2.10.0.apk").readText())
        }
    }

    @Test
    fun dismissingTheChoiceBetweenTheFtpAndTheLocalApkInstallsNothing() {
        gsfFtp("GsfLog 2.10.0.apk").use {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            // A local APK of the same version exists, so the dialog offers a choice between the
            // FTP and local copies.
            File(StorageManager.storagePath, "GsfLog 2.10.0.apk").writeText("local")
            // FileProvider keeps the first test's storage root for good: forget it, as a new process would.
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .get(null) as MutableMap<*, *>).clear()
            CheckForUpdatesPreference(activity).performClick()

            runMainLooperUntil { latestMessage()?.contains("2.10.0") == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).cancel()
            // Idling runs whatever the cancel posted before the check that nothing was started.
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun noApkNewerThanThisVersionMeansUpToDateAndNothingDownloaded() {
        gsfFtp("GsfLog 2.5.12.apk", "GsfLog 2.5.9.apk").use {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            CheckForUpdatesPreference(activity).performClick()

            runMainLooperUntil { latestMessage() == activity.getString(R.string.gsflog_up_to_date) }
            assertNull(shadowOf(activity).nextStartedActivity)
            // 2.5.12 equals this version, so it is neither offered nor downloaded.
            assertFalse(File(StorageManager.storagePath, "GsfLog 2.5.12.apk").exists())
        }
    }
}
