package ca.norvatro.gsfmap

import mil.nga.sf.Geometry

/**
 * A feature of a layer: its geometry (WGS84) and its attributes.
 */
open class Feature(
    val layerName: String,
    open val geometry: Geometry,
    open val attributes: Map<String, Any?>?
)
