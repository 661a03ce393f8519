/*
 * Draws a bitmap centred on a point, turned with the map when it is rotated, and declines lines
 * and polygons by returning false. Subclasses supply the bitmap through setBitmap, and drawPoint
 * returns false until they do. destroy releases that bitmap.
 */
package ca.norvatro.gsfmap.symbology

import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * A symbol that displays bitmaps for points. It does not implement methods for polygons or lines.
 */
sealed class MarkerSymbol : Symbol() {
    private var markerBitmap : Bitmap? = null

    protected fun setBitmap(bitmap: Bitmap){
        markerBitmap = bitmap
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas): Boolean {
        val bitmap = markerBitmap ?: return false

        // Centres the bitmap: a 20×10 bitmap at (100, 50) is drawn from (90, 45).
        val halfWidth = bitmap.width * 0.5f
        val halfHeight = bitmap.height * 0.5f

        if (mapRotation == 0.0)
            canvas.drawBitmap(bitmap, (x - halfWidth).toInt(), (y - halfHeight).toInt())
        else {
            val matrix = AndroidGraphicFactory.INSTANCE.createMatrix()
            matrix.translate(x - halfWidth, y - halfHeight)
            // Converts degrees to radians (90 becomes about 1.571) and pivots on the bitmap's
            // centre.
            matrix.rotate((mapRotation * Math.PI / 180.0).toFloat(), halfWidth, halfHeight)
            canvas.drawBitmap(bitmap, matrix)
        }

        return true
    }

    override fun destroy() {
        val bitmap = markerBitmap
        if (bitmap != null) {
            // Decrements until the bitmap reports destroyed, clearing every outstanding reference
            // count.
            while (!bitmap.isDestroyed) {
                bitmap.decrementRefCount()
            }
        }
    }

    override fun drawPolyline(path: Path, canvas: Canvas): Boolean {
        return false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, origin: Point): Boolean {
        return false
    }
}
