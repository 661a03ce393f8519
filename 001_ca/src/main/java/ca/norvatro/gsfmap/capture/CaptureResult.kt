package ca.norvatro.gsfmap.capture

import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.geopackage.GeopackageFeatureTable
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * A captured feature (WGS84 geometry) waiting to be saved in its table, with the label, colour,
 * maps shown and attributes it will be saved with.
 */
class CaptureResult(private val featureTable: GeopackageFeatureTable, val geometry: mil.nga.sf.Geometry) {
    var label: String = ""
    var color: GeopackageManager.Color = GeopackageManager.Color.entries.first()
    /** Names of the maps shown when the feature was captured. */
    var maps: List<String> = listOf()
    /** Further attributes, set before save; the operator defaults to the current driver. */
    val attributes: Map<String, GeopackageFeatureTable.Attribute> =
        mapOf("Operator" to GeopackageFeatureTable.Attribute("Operator", TracklogManager.driverName))

    fun save() {
        val values = mutableMapOf<String, Any>(
            "Label" to label,
            "TimeStamp" to ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")),
            "Map" to maps.joinToString(";")
        )
        for (attribute in attributes.values) attribute.value?.let { values[attribute.name] = it }
        val feature = featureTable.createFeature(Geometry.wgs84ToWebMercator(geometry), values)
        feature.color = color
        featureTable.addFeature(feature)
    }
}
