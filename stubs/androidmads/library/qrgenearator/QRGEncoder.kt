// Stand-in for QRGEncoder of the "androidmads" QR generator library (not served by any registry), with only the
// members ShowQRCodeActivity calls. The QR code is made by zxing (com.google.zxing:core): the data is encoded as
// text (the app passes type "TEXT_TYPE" and no extra data) into a square bitmap of the given size.
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class QRGEncoder(private val data: String, private val extra: Any?, private val type: String, private val dimension: Int) {
    /** margin: the quiet zone around the code, in modules. */
    fun getBitmap(margin: Int): Bitmap {
        val hints = mapOf(EncodeHintType.MARGIN to margin, EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension, hints)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
