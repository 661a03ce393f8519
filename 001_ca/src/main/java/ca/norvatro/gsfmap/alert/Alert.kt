package ca.norvatro.gsfmap.alert

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the property names exactly, capitals included; Message is optional.
 */
@Serializable
data class Alert(
    val LayerName: String,
    val Severity: AlertSeverity,
    val Type: AlertType,
    val Zoom: Int?,
    val Message: String? = null,
)
