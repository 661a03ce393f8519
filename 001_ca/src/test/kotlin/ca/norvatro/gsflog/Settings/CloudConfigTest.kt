/*
 * Robolectric tests of importing .pwd files from the settings screens. Each test opens a screen
 * from the settings menu, clicks an import preference, answers the file picker with a
 * result_file_path extra, then checks AppSettings. The tests show the file format: address, port,
 * user, password and folder on the first five lines, extra lines ignored and fewer lines refused.
 * The file name without its extension is kept as the client name. The general file also feeds the
 * QR code and is deleted by clearing.
 */
package ca.norvatro.gsflog.Settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.Ftp.FtpConfig
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer.Companion.prepareActivities
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer.Companion.waitUntil
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CloudConfigTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own SettingsActivity, built after
     * prepareActivities.
     */
    private val settings = prepareActivities().let { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }

    /**
     * Writes the lines, joined by newlines, into a file in the import folder.
     */
    private fun pwdFile(name: String, vararg lines: String) =
        File(StorageManager.importPath, name).apply { writeText(lines.joinToString("\n")) }

    /** Opens a settings screen from the menu, as a tap on its header does. */
    private fun openScreen(headerKey: String): PreferenceFragmentCompat {
        // The menu is the first fragment. Waiting until another fragment is first ensures the
        // screen change has been committed before it is returned.
        val menu = settings.supportFragmentManager.fragments.first() as PreferenceFragmentCompat
        menu.findPreference<Preference>(headerKey)!!.performClick()
        waitUntil { settings.supportFragmentManager.fragments.first() !== menu }
        return settings.supportFragmentManager.fragments.first() as PreferenceFragmentCompat
    }

    /** Taps the import preference and answers the file picker with the chosen file. */
    private fun importThroughPicker(screen: PreferenceFragmentCompat, key: String, file: File) {
        screen.findPreference<Preference>(key)!!.performClick()
        // The click starts the picker for a result. The OK result is delivered and the main looper
        // idled so the import runs before the caller checks.
        val picker = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("result_file_path", file.path))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun generalPwdSetsTheCloudSettingsShowsAsQrCodeAndIsCleared() {
        val cloud = openScreen("cloud_header")
        // Six lines are given. The sixth is ignored, and the client name depot comes from the file
        // name.
        val pwd = pwdFile("depot.pwd", "127.0.0.1", "2222", "machine", "s3cret", "/Donnees", "ignored")
        importThroughPicker(cloud, "ftp", pwd)

        with(AppSettings.instance) {
            assertEquals(listOf("127.0.0.1", "2222", "machine", "s3cret", "/Donnees", "depot"),
                listOf(ftpAddress, ftpPort.toString(), ftpUser, ftpPassword, ftpFolder, pwdClientName))
        }
        assertEquals("depot", cloud.findPreference<Preference>("ftp")!!.summary)

        cloud.findPreference<Preference>("cloud_show_qr_code")!!.performClick()
        val qrActivity = Robolectric.buildActivity(ShowQRCodeActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val bitmap = (qrActivity.findViewById<ImageView>(R.id.img_qr_code).drawable as BitmapDrawable).bitmap
        // The QR bitmap's ARGB pixels are binarised and decoded with ZXing. The text joins the
        // five fields and the client name with CRLF, without the ignored line.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals("127.0.0.1\r\n2222\r\nmachine\r\ns3cret\r\n/Donnees\r\ndepot", text)

        cloud.findPreference<Preference>("cloud_clear_pwd")!!.performClick()
        // Clearing needs the confirmation. Afterwards the address is empty, the port is 0 and the
        // imported file is deleted.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("" to 0, AppSettings.instance.ftpAddress to AppSettings.instance.ftpPort)
        assertFalse(pwd.exists())
    }

    @Test
    fun shortPwdIsRefusedWithItsMessageAndChangesNothing() {
        // A known earlier value shows that the refused import left the settings untouched.
        AppSettings.instance.ftpAddress = "previous.host"
        importThroughPicker(openScreen("cloud_header"), "ftp", pwdFile("short.pwd", "127.0.0.1", "2222", "machine"))

        assertEquals(settings.getString(R.string.ftp_config_file_format_invalid),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("previous.host", AppSettings.instance.ftpAddress)
    }

    @Test
    fun mapPwdSetsTheMapCloudConfig() {
        // Five lines are enough here. The port becomes the int 2223 and the client name cartes
        // comes from the file name.
        importThroughPicker(openScreen("map_header"), "mapFtp", pwdFile("cartes.pwd", "127.0.0.1", "2223", "carto", "pw", "/"))

        assertEquals(FtpConfig("127.0.0.1", 2223, "carto", "pw", "/", "cartes"), AppSettings.instance.mapFtpConfig)
    }
}
