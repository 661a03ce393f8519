package ca.norvatro.gsfmap.location

import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Matrix
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rectangle
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.overlay.Marker

/**
 * A marker is a [Layer] that displays an icon at a given LatLong on the map.<br></br>
 * The center of the displayed icon will be placed at the given position.
 */
class LocationMarker(latLong: LatLong?, bitmap: Bitmap?, horizontalOffset: Int, verticalOffset: Int) : Marker(latLong, bitmap, horizontalOffset, verticalOffset) {
    /**
     * Written without synchronization; draw() copies it once so a single value is used for the
     * whole draw.
     */
    private var _rotation = 0f

    var rotation: Float
        get() = _rotation
        set(value) {
            _rotation = value
        }

    /**
     * The outgoing bitmap's reference count is raised before the superclass takes the new bitmap.
     */
    override fun setBitmap(bitmap: Bitmap?) {
        if (this.bitmap != null) {
            this.bitmap.incrementRefCount()
        }
        super.setBitmap(bitmap)
    }

    /**
     * @param boundingBox the current bounding box of the map.
     * @param zoomLevel   the current zoom level of the map.
     * @param canvas      the canvas to draw on.
     * @param topLeftPoint the top-left pixel position of the canvas.
     */
    @Synchronized
    override fun draw(boundingBox: BoundingBox?, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        var rotation = _rotation
        // Nothing is drawn until both a position and an undestroyed bitmap are present.
        if (latLong == null || this.bitmap == null || bitmap.isDestroyed) {
            return
        }

        // Example: zoom 2 with 256-pixel tiles gives a 1024-pixel-wide world.
        val mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.tileSize)
        val pixelX = MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize)
        val pixelY = MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize)
        // Integer division, so odd sizes round down: a width of 33 gives 16.
        val halfBitmapWidth: Int = bitmap.width / 2
        val halfBitmapHeight: Int = bitmap.height / 2
        // left + halfBitmapWidth and top + halfBitmapHeight equal the position in canvas pixels.
        // The culling box is the bitmap-sized area centred on that point.
        val left = (pixelX - topLeftPoint.x - halfBitmapWidth).toInt()
        val top = (pixelY - topLeftPoint.y - halfBitmapHeight).toInt()
        val right = bitmap.width + left
        val bottom = bitmap.height + top

        val bitmapBoundary = Rectangle(left.toDouble(),
                top.toDouble(),
                right.toDouble(),
                bottom.toDouble())
        val canvasBoundary = Rectangle(0.0, 0.0, canvas.width.toDouble(), canvas.height.toDouble())
        if (!canvasBoundary.intersects(bitmapBoundary)) {
            return
        }

        val matrix = AndroidGraphicFactory.INSTANCE.createMatrix()
        // Moves to the position, rotates about it, then shifts by half the bitmap so the icon's
        // centre sits on the position.
        matrix.translate((left + halfBitmapWidth).toFloat(), (top + halfBitmapHeight).toFloat())
        // Degrees to radians: 90 becomes about 1.5708.
        matrix.rotate(rotation * Math.PI.toFloat() / 180f)
        matrix.translate(-halfBitmapWidth.toFloat(), -halfBitmapHeight.toFloat())
        canvas.drawBitmap(bitmap, matrix)
    }
}
