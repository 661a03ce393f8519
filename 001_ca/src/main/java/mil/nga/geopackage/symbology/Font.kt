package mil.nga.geopackage.symbology

import kotlinx.serialization.Serializable

/**
 * Font properties
 *
 */
@Serializable
class Font(
    val decoration: String,
    val family: String,
    val size: Double,
    val style: String,
    val weight: String
)
