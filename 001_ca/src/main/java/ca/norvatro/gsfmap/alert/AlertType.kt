package ca.norvatro.gsfmap.alert

import kotlinx.serialization.Serializable

@Serializable
enum class AlertType {
    Proximity,
    Exclusion,
    Inclusion
}
