/*
 * Renders vector basemap tiles into offscreen bitmaps and copies the result onto the map canvas.
 * Two same-sized bitmaps take turns. A zoom change redraws everything into _bitmap1. A pan at the
 * same zoom copies the previous frame, shifted by the pan offset, into the other bitmap, then
 * renders tiles only into the area left uncovered. _boundingBox, _zoomLevel and _topLeftPoint
 * record the last successful render and decide which path runs. On destroy, both bitmaps and the
 * renderers of the data source's layer styles are released.
 */
package ca.norvatro.gsfmap.mvt

import android.os.SystemClock
import android.util.Log
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Color
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.util.LayerUtil

class MvtBasemapLayer(
    val gsfMapView: GsfMapView,
    val mvtDataSource: MvtDataSource
) : ExceptionHandlingLayer() {
    private val _renderer = MvtRenderer(mvtDataSource)
    private var _bitmap1: Bitmap? = null
    private var _bitmap2: Bitmap? = null
    /**
     * Points at whichever of the two buffers holds the frame drawn last; that buffer is the one
     * shown.
     */
    private var _currentBitmap: Bitmap? = null
    private var _canvas: Canvas? = null
    private var _topLeftPoint: Point? = null
    private var _boundingBox: BoundingBox? = null
    private var _zoomLevel: Byte? = null

    override fun onDraw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point
    ) {
        val startTime = SystemClock.elapsedRealtime()

        // Only _bitmap1 is checked, because both buffers are always recreated together at the same
        // size.
        if (_bitmap1 == null ||
            _bitmap1!!.getWidth() != canvas.getWidth() ||
            _bitmap1!!.getHeight() != canvas.getHeight()
        ) {
            _bitmap1?.decrementRefCount()
            _bitmap1 = AndroidGraphicFactory.INSTANCE.createBitmap(
                canvas.getWidth(),
                canvas.getHeight(),
                true
            )
            _canvas = AndroidGraphicFactory.INSTANCE.createCanvas()
            _canvas!!.setBitmap(_bitmap1)
            _currentBitmap = _bitmap1

            _bitmap2?.decrementRefCount()
            _bitmap2 = AndroidGraphicFactory.INSTANCE.createBitmap(
                canvas.getWidth(),
                canvas.getHeight(),
                true
            )
        }

        if (_boundingBox != boundingBox ||
            _zoomLevel == null ||
            _zoomLevel != zoomLevel
        ) {
            try {
                // Pixels from another zoom level are at the wrong scale, so the whole frame is
                // drawn again.
                if (_zoomLevel == null || _zoomLevel != zoomLevel) {
                    _currentBitmap = _bitmap1
                    _canvas!!.setBitmap(_currentBitmap)
                    _canvas!!.fillColor(Color.TRANSPARENT)
                } else {
                    // Same zoom: reuse the previous frame shifted by the pan offset, redraw only the uncovered area
                    val oldBitmap = if (_currentBitmap == _bitmap1) {
                        _currentBitmap = _bitmap2
                        _bitmap1
                    } else {
                        _currentBitmap = _bitmap1
                        _bitmap2
                    }
                    _canvas!!.setBitmap(_currentBitmap)
                    _canvas!!.fillColor(Color.TRANSPARENT)
                    // If the previous top-left x was 1000 and it is now 1100, then dx = -100. The
                    // old frame lands 100 px to the left, and a 100 px strip on the right is left
                    // to render.
                    val dx = _topLeftPoint!!.x - topLeftPoint.x
                    val dy = _topLeftPoint!!.y - topLeftPoint.y
                    _canvas!!.drawBitmap(oldBitmap, dx.toInt(), dy.toInt())
                    // Excludes the rectangle covered by the copied frame, so tile drawing touches
                    // only the uncovered strips.
                    _canvas!!.setClipDifference(dx.toInt(), dy.toInt(), _bitmap1!!.getWidth(), _bitmap1!!.getHeight())
                }

                // Asks for tile positions one zoom level below the map's zoom, using a tile size
                // of 1024 pixels, that cover the bounding box relative to the top-left point.
                val tiles = LayerUtil.getTilePositions(boundingBox, (zoomLevel - 1).toByte(), topLeftPoint, 1024)
                for (tile in tiles) {
                    _renderer.draw(tile, gsfMapView.mapView.getRotation().toDouble(), _canvas!!)
                }
                // The state is updated only after every tile is drawn; an exception leaves the
                // previous state for the next frame to compare against.
                _boundingBox = boundingBox
                _zoomLevel = zoomLevel
                _topLeftPoint = topLeftPoint
            } catch (e: Exception) {
                Log.e("GSFLOG", e.message, e)
            } finally {
                // Runs even if rendering throws, so the pan clip never carries over into a later
                // full redraw.
                _canvas!!.resetClip()
            }
        }

        // Copied on every frame, including frames where nothing was rendered again.
        canvas.drawBitmap(_currentBitmap, 0, 0)

        val endTime = SystemClock.elapsedRealtime()
        // Logs the time this frame took, in milliseconds.
        Log.i("GSFLOG_TEST", (endTime - startTime).toString())
    }

    override fun onDestroy() {
        super.onDestroy()

        _bitmap1?.decrementRefCount()
        _bitmap2?.decrementRefCount()
        // Destroys any renderer attached to each layer style; styles with no renderer are skipped.
        mvtDataSource.getLayerStyles().entries.forEach {
            val style = it.value
            style.renderer?.destroy()
        }
    }
}
