package ca.norvatro.gsfmap.capture

import android.content.Context
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import mil.nga.sf.LineString
import mil.nga.sf.Point
import mil.nga.sf.Polygon

/**
 * Turns points (WGS84, x = longitude) into features to be saved in the app's GeoPackage:
 * waypoints, lines and polygons, and keeps the points taken while capturing is on.
 */
class Capture {
    enum class CaptureType {
        Polyline,
        Polygon
    }

    companion object {
        private lateinit var _context: Context

        private val _frequencyChangedListeners = mutableListOf<() -> Unit>()
        private val _statusChangedListeners = mutableListOf<(Boolean) -> Unit>()

        /** Points taken by CaptureService while capturing is on. */
        val capturedPoints = mutableListOf<Point>()

        fun initialize(context: Context) {
            _context = context
        }

        var isCapturing: Boolean = false
            set(value) {
                field = value
                synchronized(_statusChangedListeners) { _statusChangedListeners.forEach { it(value) } }
            }

        /** Seconds between two captured points. */
        var frequency: Number = 1
            set(value) {
                field = value
                synchronized(_frequencyChangedListeners) { _frequencyChangedListeners.forEach { it() } }
            }

        fun registerFrequencyChangedListener(listener: () -> Unit) {
            synchronized(_frequencyChangedListeners) { _frequencyChangedListeners.add(listener) }
        }

        fun unregisterFrequencyChangedListener(listener: () -> Unit) {
            synchronized(_frequencyChangedListeners) { _frequencyChangedListeners.remove(listener) }
        }

        fun registerStatusChangedListener(listener: (Boolean) -> Unit) {
            synchronized(_statusChangedListeners) { _statusChangedListeners.add(listener) }
        }

        fun unregisterStatusChangedListener(listener: (Boolean) -> Unit) {
            synchronized(_statusChangedListeners) { _statusChangedListeners.remove(listener) }
        }

        fun onNewPoint(point: Point) {
            if (!isCapturing) return
            synchronized(capturedPoints) { capturedPoints.add(point) }
        }

        /**
         * The points are copied: the drawing that hands them over clears its own list afterwards.
         */
        fun capturePolyline(points: List<Point>): CaptureResult =
            CaptureResult(GeopackageManager.polylineFeatureTable, LineString(points.toList()))

        fun capturePolygon(points: List<Point>): CaptureResult =
            CaptureResult(GeopackageManager.polygonFeatureTable, Polygon(LineString(points + points.first())))

        fun captureWaypoint(latitude: Double, longitude: Double): CaptureResult =
            CaptureResult(GeopackageManager.waypointFeatureTable, Point(longitude, latitude))

        /**
         * Saves the captured feature with its label and colour (the default colour when none).
         */
        fun save(result: CaptureResult, label: String, color: GeopackageManager.Color?) {
            result.label = label
            if (color != null) result.color = color
            result.save()
        }
    }
}
