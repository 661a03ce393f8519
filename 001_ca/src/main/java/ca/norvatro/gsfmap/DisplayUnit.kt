package ca.norvatro.gsfmap

enum class DisplayUnit {
    Metric,
    Imperial
}
