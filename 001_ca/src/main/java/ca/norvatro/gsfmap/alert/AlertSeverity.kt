/*
 * Serializable three-level severity scale; enum comparisons follow declaration order.
 */
package ca.norvatro.gsfmap.alert

import kotlinx.serialization.Serializable

@Serializable
enum class AlertSeverity {
    Low,
    Moderate,
    High
}
