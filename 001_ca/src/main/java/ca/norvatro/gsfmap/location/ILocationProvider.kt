/*
 * A source of positions and receiver data that reports fixes, satellites, PDOP, EHE, a name and
 * data resets to registered listeners.
 */
package ca.norvatro.gsfmap.location

import android.location.LocationListener

interface ILocationProvider {
    fun registerListeners(
        locationListener: LocationListener,
        satellitesListener: (satellites: List<Satellite>) -> Unit,
        pdopListener: (pdop: Double) -> Unit,
        eheListener: (ehe: Double) -> Unit,
        nameListener: (name: String?) -> Unit,
        resetDataListener: () -> Unit
    )

    /**
     * Takes the same six listeners as registerListeners.
     */
    fun unregisterListeners(
        locationListener: LocationListener,
        satellitesListener: (satellites: List<Satellite>) -> Unit,
        pdopListener: (pdop: Double) -> Unit,
        eheListener: (ehe: Double) -> Unit,
        nameListener: (name: String?) -> Unit,
        resetDataListener: () -> Unit
    )
}
