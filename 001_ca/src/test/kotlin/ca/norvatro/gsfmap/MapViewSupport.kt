/*
 * Gives tests a mapsforge map view whose centre they set in metres from a fixed origin. The init
 * block runs before the mapView initializer below, so the Android graphic factory exists before
 * the view is built.
 */
package ca.norvatro.gsfmap

import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.view.MapView
import org.robolectric.RuntimeEnvironment

/** A mapsforge map view whose centre the tests move, metres from 46.8 N, 71.2 W. */
class MapViewSupport {
    init {
        AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication())
    }

    val mapView = MapView(RuntimeEnvironment.getApplication())

    fun moveCenter(metresNorth: Double, metresEast: Double) {
        val location = MapTestSupport.location(metresNorth, metresEast, 0)
        mapView.model.mapViewPosition.center = LatLong(location.latitude, location.longitude)
    }
}
