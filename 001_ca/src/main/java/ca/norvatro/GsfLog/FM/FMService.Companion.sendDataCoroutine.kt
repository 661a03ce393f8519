/*
 * Queues recent tracklog points as byte records for the FM module to send. A call stops early,
 * after a delayed debug toast on the main thread, if the send setting is off, the module is
 * disconnected, or an earlier batch is still queued. Otherwise it records lastSendTimeStamp and
 * reads saved tracks started within DAYS_TO_SEND days, thinning their points. It then adds every
 * point of the current track. Each point is turned into bytes by gsflogPointToBytes and appended
 * to _dataToSend, and lineCountToSend is incremented.
 */
package ca.norvatro.gsflog.FM

import android.os.SystemClock
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mil.nga.sf.LineString

suspend fun FMService.Companion.sendData() {

    /*
        Each point sent carries

        - location
        - its index in the track
        - the track start time

        and per track
          - the machine name
          - the track color
    */


    if (!GeopackageManager.isInitialized) { return }

    if (!AppSettings.instance.FMTransferSend) {
        withContext(Dispatchers.Main) {
            delay(4000)
            showDebugToast("fm transfer send setting is off, not sending")
        }
        return
    }

    if (!isConnected) {
        withContext(Dispatchers.Main) {
            delay(4000)
            showDebugToast("fm module not connected")
        }
        return
    }

    // A non-empty queue means points from an earlier call are still pending, so queueing again
    // would send them twice.
    if(_dataToSend.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            delay(4000)
            showDebugToast("already sending points")
        }
        return
    }

    // Set before any query runs, so it is updated even when nothing ends up queued.
    lastSendTimeStamp = SystemClock.elapsedRealtime()

    val instant = Instant.now().minus(DAYS_TO_SEND.toLong(), ChronoUnit.DAYS)
    // The cutoff is formatted as UTC text so the query can compare it with START_TIMESTAMP as a
    // string.
    val lastWeekStr = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneId.from(ZoneOffset.UTC))
        .format(instant)

    var features = GeopackageManager.tracklogFeatureTable.getFeatures(
        "START_TIMESTAMP > ?", arrayOf(lastWeekStr))



    for (feature in features) {

        val lineString = feature.geometry as LineString

        val startTime = (feature.attributes["START_TIMESTAMP"] as Date).toInstant().toEpochMilli()

        for((pointNumber, p) in lineString.points.withIndex()) {

            // always send the first and last points, otherwise one out of every X
            if (pointNumber != 0 && pointNumber != lineString.points.lastIndex) {
                // If X were 5 and a line had 12 points, indices 0, 5, 10 and 11 would be queued.
                // pointNumber keeps the original index, so the receiver sees the gaps.
                if (pointNumber % SEND_ONE_OUT_OF_X_POINTS != 0) continue
            }

            // A missing or unparsable hex color falls back to the first Color entry; it is looked
            // up again for every point.
            val color = GeopackageManager.Color.fromHex(AppSettings.instance.tracklogColor)
                ?: GeopackageManager.Color.entries.first()

            // y,x looks weird but it's correct
            val gsflogPoint = OtherMachinesTracklogManager.Companion.GsfLogPoint(
                feature.attributes["MACHINE"].toString(),
                color.code,
                p.y,
                p.x,
                startTime,
                pointNumber
            )

            val data = gsflogPointToBytes(gsflogPoint)

            _dataToSend.add(data)
            ++lineCountToSend
        }
    }

    //send the current tracklog line
    val tracklogPoints = TracklogManager.currentPoints
    val trackStart = TracklogManager.currentTracklineStartTimestamp
    val trackEnd = TracklogManager.currentTracklineEndTimestamp
    if (tracklogPoints.any() && trackStart != null && trackEnd != null) {

        // A current track with one point returns here, so the "nothing to send" toast is skipped
        // even if no features were queued.
        if (tracklogPoints.size < 2) {
            return
        }

        val startTime = trackStart.toInstant(ZoneOffset.UTC).toEpochMilli()

        for((pointNumber, p) in tracklogPoints.withIndex()) {

            //no skipping, every point is sent


            val color = GeopackageManager.Color.fromHex(AppSettings.instance.tracklogColor)
                ?: GeopackageManager.Color.entries.first()

            // Current points are in web mercator, so they are converted to WGS84 before y and x
            // are passed in the same order as the stored lines.
            val pWgs84 = Geometry.webMercatorToWgs84(p)

            val gsflogPoint = OtherMachinesTracklogManager.Companion.GsfLogPoint(
                TracklogManager.machineName,
                color.code,
                pWgs84.y,
                pWgs84.x,
                startTime,
                pointNumber
            )

            val data = gsflogPointToBytes(gsflogPoint)

            _dataToSend.add(data)
            ++lineCountToSend
        }
    } else if (features.none()) {
        withContext(Dispatchers.Main) {
            delay(4000)
            showDebugToast("nothing to send")
        }
    }
}
