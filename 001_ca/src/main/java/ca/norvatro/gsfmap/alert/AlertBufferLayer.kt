/*
 * Draws up to two outlines around the current device location on each map redraw: a dashed ring at
 * the alert proximity distance and a solid ring sized from the machine width. AlertManager flags
 * and distances are read on every draw, so a changed setting shows on the next redraw. Each ring
 * is stroked by a pair of renderers, a wide surface-coloured line plus a thinner line over it. The
 * pairs are built and initialised when the layer is constructed and released in onDestroy. All
 * geometry is converted to Web Mercator before rendering.
 */
package ca.norvatro.gsfmap.alert

import android.graphics.Color

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.R
import ca.norvatro.gsflog.Theme
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.symbology.Renderer
import ca.norvatro.gsfmap.symbology.SimpleLineSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer

import mil.nga.sf.LineString

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point

class AlertBufferLayer(gsfMapView: GsfMapView) : ExceptionHandlingLayer() {
    /**
     * In each pair, the renderer ending in 1 draws the thin visible line and the one ending in 2
     * draws the 4.0-width backing behind it.
     */
    private val _bufferProximityRenderer1: Renderer
    private val _bufferProximityRenderer2: Renderer
    private val _bufferMachineWidthRenderer1: Renderer
    private val _bufferMachineWidthRenderer2: Renderer

    /**
     * Each renderer is initialised with the application context right after construction, and
     * onDestroy releases it.
     */
    init {
        _bufferProximityRenderer1 = SimpleRenderer(
                SimpleLineSymbol(
                        colorToIntArray(Theme.getColorFromAttr(gsfMapView.context,  R.attr.colorOnSurface)),
                        "esriSLSDash",
                        2.0,
                        false
                )
        )
        _bufferProximityRenderer1.initialize(gsfMapView.context.applicationContext)

        _bufferProximityRenderer2 = SimpleRenderer(
                SimpleLineSymbol(
                        colorToIntArray(Theme.getColorFromAttr(gsfMapView.context, R.attr.colorSurface)),
                        "esriSLSDash",
                        4.0,
                        false
                )
        )
        _bufferProximityRenderer2.initialize(gsfMapView.context.applicationContext)

        // Unlike the other three symbols, which take theme colours, this one uses a fixed opaque
        // red.
        _bufferMachineWidthRenderer1 = SimpleRenderer(
                SimpleLineSymbol(
                        intArrayOf(255, 0, 0, 255),
                        "esriSLSSolid",
                        2.0
                )
        )
        _bufferMachineWidthRenderer1.initialize(gsfMapView.context.applicationContext)

        _bufferMachineWidthRenderer2 = SimpleRenderer(
                SimpleLineSymbol(
                        colorToIntArray(Theme.getColorFromAttr(gsfMapView.context, R.attr.colorSurface)),
                        "esriSLSSolid",
                        4.0
                )
        )
        _bufferMachineWidthRenderer2.initialize(gsfMapView.context.applicationContext)
    }

    /**
     * Discards the colour's own alpha and forces full opacity, so a theme colour of 0x80FF8800
     * becomes [255, 136, 0, 255].
     */
    private fun colorToIntArray(color: Int) = arrayOf(
        Color.red(color),
        Color.green(color),
        Color.blue(color),
        255
    ).toIntArray()


    override fun onDraw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point
    ) {
        // Without a known location the layer draws nothing for this frame.
        val location = LocationManager.currentLocation ?: return

        // The viewport box from mapsforge is in WGS84 degrees and is converted so that it shares
        // the Mercator coordinates of the buffered rings passed to drawShape.
        val mercatorBbox = Geometry.wgs84ToWebMercator(
            mil.nga.geopackage.BoundingBox(
                boundingBox.minLongitude,
                boundingBox.minLatitude,
                boundingBox.maxLongitude,
                boundingBox.maxLatitude
            )
        )
        val mercatorPoint = Geometry.wgs84ToWebMercator(
            mil.nga.sf.Point(location.longitude, location.latitude)
        )

        // A proximity distance of zero or less skips the ring even when showing it is enabled.
        if (AlertManager.showProximityBuffer && AlertManager.proximityDistance > 0) {
            val bufferPolygon = Geometry.buffer(
                mercatorPoint,
                AlertManager.proximityDistance
            )
            // Close the ring by repeating its first point
            val bufferLinestring = LineString(bufferPolygon.rings.first())
            bufferLinestring.addPoint(bufferLinestring.points.first())

            // Wider outline first, then the thinner line on top
            _bufferProximityRenderer2.drawShape(
                0.0,
                mercatorBbox,
                topLeftPoint,
                canvas,
                mapOf(),
                bufferLinestring,
                0.0
            )

            _bufferProximityRenderer1.drawShape(
                0.0,
                mercatorBbox,
                topLeftPoint,
                canvas,
                mapOf(),
                bufferLinestring,
                0.0
            )
        }

        if (AlertManager.showMachineWidth && AlertManager.machineWidth > 0) {
            // The buffer radius is half the width, so a machine width of 6 gives a ring of radius
            // 3 around the location.
            val bufferPolygon = Geometry.buffer(
                mercatorPoint,
                AlertManager.machineWidth / 2
            )
            val bufferLinestring = LineString(bufferPolygon.rings.first())
            bufferLinestring.addPoint(bufferLinestring.points.first())

            // This uses the same backing-then-line order as the proximity ring, so the red line
            // sits on a surface-coloured outline.
            _bufferMachineWidthRenderer2.drawShape(
                0.0,
                mercatorBbox,
                topLeftPoint,
                canvas,
                mapOf(),
                bufferLinestring,
                0.0
            )

            _bufferMachineWidthRenderer1.drawShape(
                0.0,
                mercatorBbox,
                topLeftPoint,
                canvas,
                mapOf(),
                bufferLinestring,
                0.0
            )
        }
    }

    /**
     * The base class is torn down first, then all four renderers are released.
     */
    override fun onDestroy() {
        super.onDestroy()

        _bufferProximityRenderer1.destroy()
        _bufferProximityRenderer2.destroy()

        _bufferMachineWidthRenderer1.destroy()
        _bufferMachineWidthRenderer2.destroy()
    }
}
