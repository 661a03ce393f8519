/*
 * Builds a tracklog from location fixes and writes it as GeoPackage line features. addPoint turns
 * each accepted fix into a Web Mercator point and keeps the open segment and its start time in the
 * Settings singleton. It then decides whether to extend the segment, save it and continue from the
 * same point, or save it and start fresh after a gap. saveCurrentTrack writes the segment as one
 * feature with times, color, machine and operator, resets the shared state both methods use, and
 * passes old-track cleanup through the rate limiter. initialize should run before recording so a
 * segment kept from an earlier run is saved first.
 */
package ca.norvatro.gsfmap.tracklog

import android.content.Context
import android.location.Location
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsflog.RateLimiter
import ca.norvatro.gsfmap.Settings
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlin.math.abs
import mil.nga.geopackage.db.DateConverter
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.sf.LineString
import mil.nga.sf.Point
import org.mapsforge.core.model.LatLong

class TracklogManager {
    companion object {

        /**
         * Set on the first recorded fix and after every save; drives the one-hour save rule and is
         * exposed as currentTracklineEndTimestamp.
         */
        private var _lastSaveTimestamp: LocalDateTime? = null
        private var _currentLength: Double = 0.0
        /**
         * Reference for distance and speed. It is not replaced by fixes under 5 m, so small drifts
         * add up until they pass that threshold.
         */
        private var _lastLocation: Location? = null
        private var _newDriver = false
        private var _previousDriverName: String? = null
        private val _rateLimiter = RateLimiter()
        private const val DAYS_TO_KEEP = 120L
        var displayType = DisplayType.Line
        var daysToDisplay = 30

        const val MAXIMUM_DISTANCE_BETWEEN_TWO_POINTS_IN_METERS = 100
        const val MAXIMUM_SPEED_BEFORE_SPLIT_IN_METERS_PER_SECOND = 40
        const val MAXIMUM_POINT_COUNT_PER_LINE = 100

        const val MAXIMUM_TIME_BETWEEN_LINE_SAVES_IN_HOURS = 1

        const val MINIMUM_DISTANCE_FOR_NEW_POINT_IN_METERS = 5

        // Points are only recorded while this is true
        var useTracklog = false
        var showTracklog = false

        var driverName = ""
            set(value) {
                // The earlier name is kept only on the first change since the last save, and only
                // once a fix has arrived. If the name goes A, B, C before the next point, the
                // saved line still records operator A.
                if (field != value) {
                    if (_previousDriverName == null && _lastLocation != null) _previousDriverName = field
                    _newDriver = true
                }
                field = value
            }
        var machineName = ""
        var tracklogColor = ""

        val currentPoints get() = Settings.getInstance().currentTracklineSegment
        val currentTracklineStartTimestamp get() = Settings.getInstance().currentTracklineStartTimestamp
        val currentTracklineEndTimestamp get() = _lastSaveTimestamp

        fun initialize() {
            // Saves any trackline left over in the Settings from a previous run.
            saveCurrentTrack()
        }

        fun startService(context: Context) {
            TracklogService.start(context)
        }
        fun stopService(context: Context) {
            TracklogService.stop(context)
        }

        fun addPoint(location: Location) {
            if (!useTracklog) return

            // Both timestamps are set lazily, so whichever of them is null is filled by the first
            // fix after a save.
            if (_lastSaveTimestamp == null) _lastSaveTimestamp = LocalDateTime.now()
            if (Settings.getInstance().currentTracklineStartTimestamp == null) Settings.getInstance()
                .currentTracklineStartTimestamp = LocalDateTime.now()

            val currentPoint = LatLong(location.latitude, location.longitude)

            // The very first fix is only stored as the reference and is not put into the segment.
            if (_lastLocation == null) {
                _lastLocation = location
                return
            }

            val distanceFromLastPointInMeters =
                LatLong(_lastLocation!!.latitude, _lastLocation!!.longitude).vincentyDistance(currentPoint)

            if (distanceFromLastPointInMeters < MINIMUM_DISTANCE_FOR_NEW_POINT_IN_METERS) return

            // abs guards against fixes arriving out of order. A zero interval would make the speed
            // infinite, which is why the split test checks for a positive time.
            val timeBetweenPointsInSeconds = abs(_lastLocation!!.time - location.time) / 1000.0
            val speedInMetersPerSecond = distanceFromLastPointInMeters / timeBetweenPointsInSeconds

            val shouldSave =
                arrayOf(
                    Settings.getInstance().currentTracklineSegment.size > MAXIMUM_POINT_COUNT_PER_LINE,
                    _lastSaveTimestamp!!.plusHours(MAXIMUM_TIME_BETWEEN_LINE_SAVES_IN_HOURS.toLong())
                        .isBefore(LocalDateTime.now()),
                    _newDriver
                )
            // A gap is either distance or speed. For example, 90 m in 2 s gives 45 m/s, which is
            // over 40, so it splits even though 90 m is under the 100 m limit.
            val shouldSplit =
                arrayOf(
                    distanceFromLastPointInMeters > MAXIMUM_DISTANCE_BETWEEN_TWO_POINTS_IN_METERS,
                    timeBetweenPointsInSeconds > 0 && speedInMetersPerSecond > MAXIMUM_SPEED_BEFORE_SPLIT_IN_METERS_PER_SECOND
                )

            // When the line is split, the new point starts the next segment only. _currentLength
            // is not increased here because the save resets it.
            if ((shouldSave + shouldSplit).any { it }) {
                // Without a gap, the new point also ends the saved line so consecutive lines stay connected
                if (!shouldSplit.any { it }) Settings.getInstance().currentTracklineSegment += getProjectedPoint(location)
                saveCurrentTrack()
                Settings.getInstance().currentTracklineSegment += getProjectedPoint(location)
                _lastLocation = location
                _newDriver = false
            }
            else {
                Settings.getInstance().currentTracklineSegment += getProjectedPoint(location)
                _currentLength += distanceFromLastPointInMeters
                _lastLocation = location
            }
        }

        private fun saveCurrentTrack() {
            // A segment with fewer than two points is discarded unsaved, yet the state below is
            // reset anyway.
            if (Settings.getInstance().currentTracklineSegment.size >= 2) {
                val properties = mutableMapOf<String, Any>()
                // Assumes a start timestamp exists whenever two or more points are stored.
                val startTimestamp = Date.from(Settings.getInstance().currentTracklineStartTimestamp!!
                    .atZone(ZoneId.systemDefault()).toInstant())
                // The end time is the moment of saving, not the time of the last fix.
                val endTimestamp = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant())
                properties["START_TIMESTAMP"] = startTimestamp
                properties["END_TIMESTAMP"] = endTimestamp
                properties["COLOR"] = tracklogColor.ifEmpty { GeopackageManager.Color.entries.first().code }
                properties["MACHINE"] = machineName
                // Credits the operator who drove the segment, rather than the name that has just
                // been set.
                properties["OPERATOR"] = _previousDriverName ?: driverName

                saveTrack(
                    LineString(Settings.getInstance().currentTracklineSegment.toList()),
                    properties
                )
            }

            _lastSaveTimestamp = LocalDateTime.now()
            Settings.getInstance().currentTracklineSegment = listOf()
            Settings.getInstance().currentTracklineStartTimestamp = null
            _currentLength = 0.0
            _previousDriverName = null
            removeExcessTracksIfNeeded()
        }

        private fun getProjectedPoint(location: Location) =
            Geometry.wgs84ToWebMercator(Point(location.longitude, location.latitude))

        private fun removeExcessTracksIfNeeded() {
            _rateLimiter.executeOncePerDay {
                removeExcessTracks()
            }
        }

        private fun removeExcessTracks() {
            val featureTable = GeopackageManager.tracklogFeatureTable
            val dao = featureTable.featureDao

            // The cutoff is formatted with the GeoPackage DATETIME converter, so the text
            // comparison on START_TIMESTAMP matches the stored format. Every feature that started
            // more than 120 days ago is selected by id and deleted.
            val orderColumn = dao.idColumnName + " ASC"
            val cutoffDateTime = LocalDateTime.now().minus(DAYS_TO_KEEP, ChronoUnit.DAYS)
            val cutoff =
                DateConverter.converter(GeoPackageDataType.DATETIME)
                .stringValue(Date.from(cutoffDateTime.atZone(ZoneId.systemDefault()).toInstant()))
            val count = dao.query(arrayOf(dao.idColumnName), "START_TIMESTAMP < ?", arrayOf(cutoff), "", "", orderColumn).use {
                it.map { row -> row.id }
            }
            featureTable.deleteFeatures(count)
        }

        private fun saveTrack(lineString: LineString, properties: Map<String, Any>) {
            val feature = GeopackageManager.tracklogFeatureTable.createFeature(lineString, properties)
            GeopackageManager.tracklogFeatureTable.addFeature(feature)
        }

        /**
         * Clears the open segment and all stored tracks. The last location and the driver state
         * are left as they are.
         */
        fun removeAllTracks() {
            Settings.getInstance().currentTracklineSegment = listOf()
            Settings.getInstance().currentTracklineStartTimestamp = null
            GeopackageManager.tracklogFeatureTable.deleteAllFeatures()
        }
    }
}
