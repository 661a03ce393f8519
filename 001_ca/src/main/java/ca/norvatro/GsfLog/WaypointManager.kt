/*
 * Writes the waypoints recorded after the last transfer into a geogsf export file. The export
 * builds a file path under the export directory, declares the target columns, fetches the
 * waypoints through a TimeStamp filter, fills each feature's export fields from its attributes,
 * geometry and app settings, then hands everything to GeoGsfManager. Any failure other than
 * cancellation is logged and returned as a null path, the same result as having nothing to export.
 */
package ca.norvatro.gsflog

import android.content.Context
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geogsf.GeoGsfManager.Companion.GeoGsfFeatureTableDefinition
import ca.norvatro.gsfmap.geogsf.GeoGsfManager.Companion.GeoGsfFieldDefinition
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import mil.nga.sf.Point
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor

abstract class WaypointManager {
    companion object {
        const val FEATURE_TABLE_NAME = "Waypoint"
        const val MACHINE_ID_FIELD_NAME = "machine_id"
        const val MACHINE_NAME_FIELD_NAME = "machine_name"
        /**
         * Target column names differ from the source attributes: the label is read from Label and
         * the time from TimeStamp.
         */
        const val LABEL_FIELD_NAME = "Ident"
        const val COLOR_FIELD_NAME = "COULEUR"
        const val X_COORD_FIELD_NAME = "X_Coord"
        const val Y_COORD_FIELD_NAME = "Y_Coord"
        const val DTIME_FIELD_NAME = "Dtime"
        const val MAP_FIELD_NAME = "Map"
        const val OPERATOR_FIELD_NAME = "Operator"

        /**
         * Exports the waypoints recorded since the last transfer to a geogsf file
         * @param daysToQuery: currently unused
         * @param progressCallback: optional callback to update UI progress
         * @return full path to created geogsf file as a [String], or null if there is nothing to export or the export failed
         */
        suspend fun exportWaypointsSinceLastTransferToGeoGsf(
            context: Context,
            daysToQuery: Int,
            progressCallback: (suspend (Int) -> Unit)?): String? {
            try {
                val waypointFeatureTable = GeopackageManager.waypointFeatureTable
                // The name follows yyyy_MM_dd_<machine>_<device id>_waypoint.geogsf with the local
                // date, so exports made on the same day for the same machine and device share one
                // path.
                val fileName =
                    "${
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd"))
                    }_${AppSettings.instance.machine}_${DeviceID.deviceID}_waypoint.geogsf"
                val filePath = Paths.get(StorageManager.exportPath, fileName).toAbsolutePath().toString()

                // set up list of target fields to push into output geogsf
                val targetFieldDefinitions = mutableListOf<GeoGsfFieldDefinition>()
                targetFieldDefinitions.add(GeoGsfFieldDefinition(MACHINE_ID_FIELD_NAME, "TEXT"))
                targetFieldDefinitions.add(GeoGsfFieldDefinition(MACHINE_NAME_FIELD_NAME, "TEXT"))
                targetFieldDefinitions.add(GeoGsfFieldDefinition(LABEL_FIELD_NAME, "TEXT"))
                targetFieldDefinitions.add(GeoGsfFieldDefinition(COLOR_FIELD_NAME, "TEXT"))
                targetFieldDefinitions.add(GeoGsfFieldDefinition(X_COORD_FIELD_NAME, "REAL"))
                targetFieldDefinitions.add(GeoGsfFieldDefinition(Y_COORD_FIELD_NAME, "REAL"))
                targetFieldDefinitions.add(GeoGsfFieldDefinition(DTIME_FIELD_NAME, "DATETIME"))
                targetFieldDefinitions.add(GeoGsfFieldDefinition(MAP_FIELD_NAME, "TEXT"))
                targetFieldDefinitions.add(GeoGsfFieldDefinition(OPERATOR_FIELD_NAME, "TEXT"))
                // The output table reuses the source table's spatial reference id and object ID
                // field, so only the attribute columns are defined here.
                val targetFeatureTableDefinition = GeoGsfFeatureTableDefinition(
                    FEATURE_TABLE_NAME,
                    waypointFeatureTable.wkid,
                    waypointFeatureTable.objectIDField,
                    targetFieldDefinitions
                )

                val waypoints = getWaypointsSinceLastTransfer()

                // Returning here means no file is written when no waypoint is newer than the last
                // transfer.
                if (waypoints.isEmpty()) {
                    return null
                }
                // The export fields are written into the fetched features' own attribute maps,
                // which are then passed to the export as they are.
                for (waypoint: GeopackageFeature in waypoints) {
                    // A geometry that is not a Point throws here and ends the whole export through
                    // the generic catch, which returns null.
                    val geometry: Point = waypoint.geometry as Point
                    waypoint.attributes[MACHINE_ID_FIELD_NAME] = DeviceID.deviceID
                    waypoint.attributes[MACHINE_NAME_FIELD_NAME] = AppSettings.instance.machine
                    waypoint.attributes[X_COORD_FIELD_NAME] = geometry.x
                    waypoint.attributes[Y_COORD_FIELD_NAME] = geometry.y
                    waypoint.attributes[LABEL_FIELD_NAME] = waypoint.attributes["Label"]

                    waypoint.attributes[OPERATOR_FIELD_NAME] = waypoint.attributes["Operator"]
                    // TimeStamp is parsed as UTC text with a literal Z and rewritten without the T
                    // and the Z and with no zone shift, so a stamp ending T14:05:00Z gives a Dtime
                    // ending 14:05:00, still in UTC.
                    val utcDate: TemporalAccessor = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(waypoint.attributes["TimeStamp"].toString())
                    waypoint.attributes[DTIME_FIELD_NAME] =
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(utcDate)
                }

                // the actual export call
                GeoGsfManager.exportFeatures(
                    context,
                    waypoints,
                    targetFeatureTableDefinition,
                    filePath,
                    progressCallback
                )

                return filePath
            } catch (e: java.util.concurrent.CancellationException) {
                throw e
            } catch (e: java.lang.Exception) {
                LogManager.logException("exportRecentWaypointsToGeoGsf", e)
            }

            return null
        }

        /**
         * With no recorded transfer every waypoint is returned. Otherwise the transfer time, read
         * in the system zone, is converted to the same UTC text format as TimeStamp and compared
         * as a string. This orders correctly because the format is fixed-width, and the strict >
         * leaves out waypoints stamped at the exact second of the transfer.
         */
        private fun getWaypointsSinceLastTransfer(): List<GeopackageFeature> {
            val lastTransfer = AppSettings.instance.lastTransferTimeStamp
            val waypoints =
                if (lastTransfer == null)
                    GeopackageManager.waypointFeatureTable.features
                else
                    GeopackageManager.waypointFeatureTable.getFeatures("TimeStamp > '${
                        lastTransfer.atZone(ZoneId.systemDefault()).format(
                            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
                        )
                    }'")
            return waypoints
        }
    }
}
