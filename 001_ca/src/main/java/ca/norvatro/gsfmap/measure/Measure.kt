package ca.norvatro.gsfmap.measure

import ca.norvatro.gsfmap.MapDraw
import org.mapsforge.map.android.view.MapView

/**
 * Measures the length and area of points added at the map centre.
 */
class Measure(mapView: MapView) : MapDraw(mapView)
