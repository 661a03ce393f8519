/*
 * Serializable holder pairing a string value with a label and a nullable symbol.
 */
package ca.norvatro.gsfmap.symbology

import kotlinx.serialization.Serializable

@Serializable
class UniqueValueInfo (
    val symbol: Symbol?,
    val label: String,
    val value: String
)
