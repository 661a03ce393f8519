package ca.norvatro.gsfmap

import mil.nga.geopackage.BoundingBox

/**
 * A source of features the map can identify.
 */
interface IFeatureDataSource {
    /**
     * Features that intersect the WGS84 bounding box, with WGS84 geometries.
     */
    fun getFeatures(boundingBox: BoundingBox): List<Feature>
}
