/*
 * Measures a line and a polygon drawn on the map. Points are added at the map center, and while
 * started, each map move makes the current center a floating last vertex. refreshMeasures
 * recomputes the segment from the last point to the center, the length along the added points and
 * the area of those points plus the center, then calls measuredLengthChangeListener. The
 * constructor registers the object as a map position observer, so destroy must be called to remove
 * it.
 */
package ca.norvatro.gsfmap

import mil.nga.sf.Point
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.model.common.Observer

open class MapDraw(private val _mapView: MapView) : Observer {
    var _isStarted = false
    val points = mutableListOf<Point>()
    var centerPoint : Point? = null

    var measuredLengthInMeters : Double = 0.0
        private set

    var currentSegmentInMeters : Double = 0.0
        private set

    var measuredPolygonInHectares : Double = 0.0
        private set

    var measuredLengthChangeListener : (() -> Unit)? = null

    init {
        _mapView.model.mapViewPosition.addObserver(this)
    }

    override fun onChange() {
        if (!_isStarted)
            return

        centerPoint =
            Point(
                _mapView.model.mapViewPosition.center.longitude,
                _mapView.model.mapViewPosition.center.latitude
            )

        refreshMeasures()
    }

    fun start() {
        reset()
        _isStarted = true
    }

    fun stop() {
        _isStarted = false
        reset()
    }

    fun reset() {
        points.clear()
        centerPoint = null
        currentSegmentInMeters = 0.0
        measuredLengthInMeters = 0.0
        measuredPolygonInHectares = 0.0
    }

    fun addPointUsingMapCenter() {
        val point =
            Point(
                _mapView.model.mapViewPosition.center.longitude,
                _mapView.model.mapViewPosition.center.latitude
            )

        addPoint(point)
    }

    private fun addPoint(point: Point) {
        // A point at the same coordinates as the last one is dropped, so a repeated add makes no
        // zero-length edge.
        if (points.any() && points.last().equalsXY(point))
            return

        points.add(point)

        refreshMeasures()
    }

    fun destroy() {
        _mapView.model.mapViewPosition.removeObserver(this)
    }

    private fun refreshMeasures() {
        val centerPoint = this.centerPoint

        currentSegmentInMeters = if (points.any() && centerPoint != null) Geometry.distance(points.last(), centerPoint) else 0.0
        // The center is left out of the length: points A, B, C give distance(A,B) plus
        // distance(B,C), and a single point gives no windows, so 0.
        measuredLengthInMeters = if (points.any()) points.windowed(2) { vertices -> Geometry.distance(vertices.first(), vertices.last()) }.sum() else 0.0

        val polygon = points.toMutableList()
        if (centerPoint != null)
            polygon.add(centerPoint)

        measuredPolygonInHectares = Geometry.areaInHA(polygon)

        measuredLengthChangeListener?.invoke()
    }
}
