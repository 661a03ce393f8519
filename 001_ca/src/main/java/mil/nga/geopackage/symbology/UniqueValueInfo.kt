package mil.nga.geopackage.symbology

import kotlinx.serialization.Serializable

/**
 * Unique Value info for unique value symbology
 *
 */
@Serializable
class UniqueValueInfo(
    /**
     * Symbol
     */
    val symbol: Symbol?,
    /**
     * Label
     */
    val label: String,
    /**
     * Value
     */
    val value: String
)
