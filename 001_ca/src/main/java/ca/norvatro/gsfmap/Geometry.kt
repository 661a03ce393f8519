package ca.norvatro.gsfmap

import mil.nga.geopackage.BoundingBox
import mil.nga.proj.ProjectionConstants
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import mil.nga.sf.proj.GeometryTransform
import mil.nga.sf.wkb.GeometryReader
import mil.nga.sf.wkb.GeometryWriter
import org.locationtech.jts.io.WKBReader
import org.locationtech.jts.io.WKBWriter
import org.mapsforge.core.model.LatLong
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Geometry helpers: reprojection between WGS84 (x = longitude, y = latitude) and Web Mercator
 * (NGA's transforms), buffer and intersection (JTS), and measures on WGS84 points.
 */
class Geometry {
    companion object {
        private const val EARTH_RADIUS_IN_METERS = 6378137.0

        private val _toWebMercator = GeometryTransform.create(
            ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM.toLong(), ProjectionConstants.EPSG_WEB_MERCATOR.toLong()
        )
        private val _toWgs84 = _toWebMercator.inverseTransformation

        fun wgs84ToWebMercator(boundingBox: BoundingBox): BoundingBox = boundingBox.transform(_toWebMercator)

        fun wgs84ToWebMercator(point: Point): Point = _toWebMercator.transform(point)

        fun wgs84ToWebMercator(geometry: mil.nga.sf.Geometry): mil.nga.sf.Geometry = _toWebMercator.transform(geometry)

        fun webMercatorToWgs84(point: Point): Point = _toWgs84.transform(point)

        fun webMercatorToWgs84(geometry: mil.nga.sf.Geometry): mil.nga.sf.Geometry = _toWgs84.transform(geometry)

        private fun toJts(geometry: mil.nga.sf.Geometry) = WKBReader().read(GeometryWriter.writeGeometry(geometry))

        private fun fromJts(geometry: org.locationtech.jts.geom.Geometry) =
            GeometryReader.readGeometry(WKBWriter().write(geometry))

        /**
         * Polygon around the Web Mercator point at the given distance in metres on the ground (Web
         * Mercator units stretch by 1 / cos(latitude)).
         */
        fun buffer(point: Point, distance: Double): Polygon =
            fromJts(toJts(point).buffer(distance / cos(Math.toRadians(webMercatorToWgs84(point).y)))) as Polygon

        fun intersects(geometry1: mil.nga.sf.Geometry, geometry2: mil.nga.sf.Geometry): Boolean =
            toJts(geometry1).intersects(toJts(geometry2))

        fun metersToDegreesLatitude(point: Point, meters: Double): Double =
            Math.toDegrees(meters / EARTH_RADIUS_IN_METERS)

        fun metersToDegreesLongitude(point: Point, meters: Double): Double =
            Math.toDegrees(meters / (EARTH_RADIUS_IN_METERS * cos(Math.toRadians(point.y))))

        /**
         * Distance in metres between two WGS84 points.
         */
        fun distance(point1: Point, point2: Point): Double =
            LatLong(point1.y, point1.x).vincentyDistance(LatLong(point2.y, point2.x))

        /**
         * Area in hectares of the ring the WGS84 points form (closed implicitly), on the sphere.
         */
        fun areaInHA(points: List<Point>): Double {
            if (points.size < 3) return 0.0
            var sum = 0.0
            for (i in points.indices) {
                val p1 = points[i]
                val p2 = points[(i + 1) % points.size]
                sum += Math.toRadians(p2.x - p1.x) *
                        (2 + sin(Math.toRadians(p1.y)) + sin(Math.toRadians(p2.y)))
            }
            return abs(sum * EARTH_RADIUS_IN_METERS * EARTH_RADIUS_IN_METERS / 2.0) / 10000.0
        }

        /**
         * The point halfway along the line.
         */
        fun getMiddlePoint(points: List<Point>): Point {
            val lengths = points.zipWithNext { a, b -> Math.hypot(b.x - a.x, b.y - a.y) }
            var remaining = lengths.sum() / 2.0
            for (i in lengths.indices) {
                if (remaining <= lengths[i] && lengths[i] > 0.0) {
                    val f = remaining / lengths[i]
                    val a = points[i]
                    val b = points[i + 1]
                    return Point(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)
                }
                remaining -= lengths[i]
            }
            return points.first()
        }

        /**
         * A point inside the polygon, where its label goes.
         */
        fun getLabelPoint(polygon: Polygon): Point = fromJts(toJts(polygon).interiorPoint) as Point
    }
}
