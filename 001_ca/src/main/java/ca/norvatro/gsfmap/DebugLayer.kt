/*
 * Map layer that draws debug points, polylines and polygons held in lists shared by every
 * instance. Code on any thread adds geometries to these lists or clears them through the companion
 * methods. Each list is guarded by a lock on the list itself. On each draw, the layer converts the
 * visible bounding box to a projected extent. It then renders every stored geometry with one
 * renderer, which is built and initialized with the context when the layer is constructed.
 */
package ca.norvatro.gsfmap

import android.content.Context

import ca.norvatro.gsfmap.symbology.ColorSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer

import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.map.layer.Layer

class DebugLayer(context: Context)
: Layer()
{

    /**************************************************************************/
    /**  Properties                                                           */
    /**************************************************************************/

    companion object
    {

        // Belongs to the companion, so every DebugLayer sees the same points. Both the add and
        // clear methods and draw lock on this list, so a change can never interleave with drawing
        // it. The other two lists follow the same pattern.
        private val _points = ArrayList<Point>()

        fun addPoint( point : Point )
        {
            synchronized(_points)
            {
                _points.add(point)
            }
        }

        fun clearPoints()
        {
            synchronized(_points)
            {
                _points.clear()
            }
        }

        private val _polylines = ArrayList<LineString>()

        fun addPolyline( polyline : LineString )
        {
            synchronized(_polylines)
            {
                _polylines.add(polyline)
            }
        }

        fun clearPolylines()
        {
            synchronized(_polylines)
            {
                _polylines.clear()
            }
        }

        private val _polygons = ArrayList<Polygon>()

        fun addPolygon( polygon : Polygon )
        {
            synchronized(_polygons)
            {
                _polygons.add(polygon)
            }
        }

        fun clearPolygons()
        {
            synchronized(_polygons)
            {
                _polygons.clear()
            }
        }
    }

    /**
     * Built and initialized once per layer, before any draw call uses it.
     */
    private val _simpleRenderer  = SimpleRenderer(ColorSymbol(arrayOf(255,0,0,255))).apply {
        initialize(context)
    }

    /**************************************************************************/
    /**  Draw                                                                 */
    /**************************************************************************/

    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas : Canvas, topLeftPoint: org.mapsforge.core.model.Point )
    {
        // Reorders the mapsforge box into GeoPackage order: min longitude, min latitude, max
        // longitude, max latitude. The projected result from Geometry.wgs84ToWebMercator is then
        // passed as the extent to every drawShape call below.
        val bbox = mil.nga.geopackage.BoundingBox(
            boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude);
        val wkt = Geometry.wgs84ToWebMercator(bbox);

        // Each list is drawn while its own lock is held. A concurrent add or clear on that list
        // waits until its shapes are rendered. Points are drawn first, then polylines, then
        // polygons, so where they overlap, later shapes paint over earlier ones.
        synchronized(_points)
        {
            for(p in _points)
            {
                _simpleRenderer.drawShape( 0.0, wkt, topLeftPoint, canvas, mapOf<String,Any?>(), p, 0.0 )
            }
        }

        synchronized(_polylines)
        {
            for(p in _polylines)
            {
                _simpleRenderer.drawShape( 0.0, wkt, topLeftPoint, canvas, mapOf<String,Any?>(), p, 0.0 )
            }
        }

        synchronized(_polygons)
        {
            for(p in _polygons)
            {
                _simpleRenderer.drawShape( 0.0, wkt, topLeftPoint, canvas, mapOf<String,Any?>(), p, 0.0 )
            }
        }
    }

}
