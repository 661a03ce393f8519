package ca.norvatro.gsfmap

import mil.nga.geopackage.BoundingBox
import mil.nga.sf.Point

/**
 * Finds the features of every identifiable source near the tapped point and hands them to the
 * callback, in the order of the map's sources.
 */
class IdentifyMapAction(private val onIdentified: (identifiedFeatures: List<Feature>) -> Unit) : MapAction {
    companion object {
        const val TOLERANCE_IN_METERS = 10.0
    }

    override fun onClick(latitude: Double, longitude: Double, mapView: GsfMapView) {
        onIdentified(identify(latitude, longitude, mapView._featureDataSources))
    }

    internal fun identify(latitude: Double, longitude: Double, sources: List<IFeatureDataSource>): List<Feature> {
        val point = Point(longitude, latitude)
        val dLon = Geometry.metersToDegreesLongitude(point, TOLERANCE_IN_METERS)
        val dLat = Geometry.metersToDegreesLatitude(point, TOLERANCE_IN_METERS)
        val boundingBox = BoundingBox(longitude - dLon, latitude - dLat, longitude + dLon, latitude + dLat)
        return sources.toList().flatMap { it.getFeatures(boundingBox) }
    }
}
