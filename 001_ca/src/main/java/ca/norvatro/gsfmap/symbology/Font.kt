/*
 * Holds a serializable font description for text symbols.
 */
package ca.norvatro.gsfmap.symbology

import kotlinx.serialization.Serializable

@Serializable
class Font(
    val decoration: String,
    val family: String,
    val size: Double,
    val style: String,
    val weight: String)
