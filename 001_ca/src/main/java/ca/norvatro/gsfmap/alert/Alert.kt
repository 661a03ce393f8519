/*
 * Serializable alert record whose properties map to capitalised JSON keys; zoom is nullable and
 * message defaults to null when absent.
 */
package ca.norvatro.gsfmap.alert

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Alert(
    @SerialName("LayerName") val layerName: String,
    @SerialName("Severity") val severity: AlertSeverity,
    @SerialName("Type") val type: AlertType,
    @SerialName("Zoom") val zoom: Int?,
    @SerialName("Message") val message: String? = null,
)
