package ca.norvatro.gsfmap.mvt

import ca.norvatro.gsfmap.Feature
import mil.nga.sf.Geometry

/**
 * A feature decoded from a vector tile; the geometry is in WGS84 (x = longitude, y = latitude).
 */
class MvtFeature(
    layerName: String,
    geometry: Geometry,
    attributes: Map<String, Any>?,
) : Feature(layerName, geometry, attributes)
