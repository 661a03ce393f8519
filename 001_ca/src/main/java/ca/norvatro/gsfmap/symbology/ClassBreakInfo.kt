/*
 * Serializable value holder pairing an optional symbol, label and description with a numeric class
 * range.
 */
package ca.norvatro.gsfmap.symbology

import kotlinx.serialization.Serializable

@Serializable
class ClassBreakInfo(
    val symbol: Symbol?,
    val classMaxValue: Double,
    val classMinValue: Double,
    val label: String? = null,
    val description: String? = null
)
