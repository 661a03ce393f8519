package ca.norvatro.gsfmap

/**
 * What a tap on the map does.
 */
interface MapAction {
    fun onClick(latitude: Double, longitude: Double, mapView: GsfMapView)

    fun destroy() {}
}
