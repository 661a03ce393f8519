/*
 * Draws map labels into a transparent offscreen bitmap the size of the target canvas, then copies
 * that bitmap onto the canvas on every frame. Labels are drawn again only when the bounding box,
 * zoom level or map heading differ from the last successful render. Otherwise the cached bitmap is
 * reused. The bitmap is rebuilt when the canvas size changes, and its reference is released on
 * destroy.
 */
package ca.norvatro.gsfmap.mvt

import android.util.Log
import ca.norvatro.gsfmap.AndroidBitmap
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Color
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

class MvtBasemapLabelLayer(
    val gsfMapView: GsfMapView,
    mvtDataSource: MvtDataSource
) : ExceptionHandlingLayer() {
    private val _renderer = MvtRenderer(mvtDataSource)
    private var _bitmap: Bitmap? = null
    private var _canvas: org.mapsforge.core.graphics.Canvas? = null
    private var _boundingBox: BoundingBox? = null
    private var _zoomLevel: Byte? = null
    private var _heading: Double? = null

    override fun onDraw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: org.mapsforge.core.graphics.Canvas,
        topLeftPoint: Point
    ) {
        // Runs on the first draw or after a resize; the old bitmap's reference is dropped before
        // it is replaced.
        if (_bitmap == null ||
            _bitmap!!.getWidth() != canvas.getWidth() ||
            _bitmap!!.getHeight() != canvas.getHeight()
        ) {
            _bitmap?.decrementRefCount()
            _bitmap = AndroidBitmap(
                canvas.getWidth(),
                canvas.getHeight(),
                AndroidGraphicFactory.TRANSPARENT_BITMAP
            )
            Log.i("GSFLOG_TEST", _bitmap.toString())
            _canvas = AndroidGraphicFactory.INSTANCE.createCanvas()
            _canvas!!.setBitmap(_bitmap)
        }

        val heading = gsfMapView.heading.toDouble()
        // These three values form the cache key. Rotating the map alone is enough to force the
        // labels to be drawn again.
        if (_boundingBox != boundingBox ||
            _zoomLevel != zoomLevel ||
            _heading != heading
        ) {
            try {
                // Clears the old labels first, because drawLabels draws on top of whatever the
                // bitmap already holds.
                _canvas!!.fillColor(Color.TRANSPARENT)
                _renderer.drawLabels(boundingBox, zoomLevel, _canvas!!, topLeftPoint, displayModel, heading)
                // The cache key is stored only after drawLabels returns, so a render that throws
                // is tried again on the next frame.
                _boundingBox = boundingBox
                _zoomLevel = zoomLevel
                _heading = heading
            } catch (e: Exception) {
                Log.e("GSFLOG", e.message, e)
            }
        }

        canvas.drawBitmap(_bitmap, 0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()

        _bitmap?.decrementRefCount()
    }
}
