/*
 * Sealed, serializable base for map symbols that draw points, text, polygons and polylines onto an
 * Android Canvas. Each subclass is initialized with a Context, and the companion holds one shared
 * DefaultSymbol instance.
 */
package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import kotlinx.serialization.Serializable

@Serializable
sealed class Symbol {
    abstract fun initialize(context: Context)
    abstract fun drawPoint(x: Float, y: Float, tileWidth: Int, tileHeight: Int, canvas: Canvas): Boolean
    abstract val maxDrawOverlay: Float
    abstract fun drawText(text: String, x: Float, y: Float, canvas: Canvas)
    abstract fun drawPolygon(path: Path, canvas: Canvas): Boolean
    abstract fun drawPolyline(path: Path, canvas: Canvas): Boolean

    companion object {
        val defaultSymbol = DefaultSymbol()
    }
}
