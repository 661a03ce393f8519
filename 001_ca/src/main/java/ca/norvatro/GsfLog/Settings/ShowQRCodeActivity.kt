/*
 * Shows the FTP cloud connection as a QR code for scanning. Address, port, user, encoded and
 * trimmed password, folder and client name are joined with CRLF. The first five lines have the
 * same order that CloudFragment.importFtpConfig reads from a config file. The text is passed to
 * QRGEncoder as plain text with 512 as the code's dimension.
 */
package ca.norvatro.gsflog.Settings

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import androidmads.library.qrgenearator.QRGEncoder

import ca.norvatro.gsflibrary.Encryption
import ca.norvatro.gsflog.GsfLogActivity
import ca.norvatro.gsflog.R

class ShowQRCodeActivity : GsfLogActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_qrcode)

        title = getString(R.string.qr_code)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val qrCodeImageView = findViewById<ImageView>(R.id.img_qr_code)

        // Build all FTP parameters in one string.
        val ftpAddress = AppSettings.getInstance().ftpAddress + "\r\n" +
                AppSettings.getInstance().ftpPort + "\r\n" +
                AppSettings.getInstance().ftpUser + "\r\n" +
                Encryption.encodeString(AppSettings.getInstance().ftpPassword).trim() + "\r\n" +
                AppSettings.getInstance().ftpFolder + "\r\n" +
                AppSettings.getInstance().pwdClientName

        // Create the QR bitmap and display it.
        val qrgEncoder = QRGEncoder(ftpAddress, null, "TEXT_TYPE", 512)
        // The bitmap is built synchronously on the UI thread during onCreate.
        qrCodeImageView.setImageBitmap(qrgEncoder.getBitmap(0))
    }

    /**
     * The up arrow behaves like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
