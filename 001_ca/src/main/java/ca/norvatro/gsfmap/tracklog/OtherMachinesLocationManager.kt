package ca.norvatro.gsfmap.tracklog

/**
 * The last position each other machine sent (FM pings), for TracklogLayer to draw.
 */
class OtherMachinesLocationManager {
    companion object {
        data class OtherMachineLocation(val machine: String, val type: String?, val latitude: Double, val longitude: Double)

        private val _locations = linkedMapOf<String, OtherMachineLocation>()

        val otherMachinesLocation: List<OtherMachineLocation>
            get() = synchronized(_locations) { _locations.values.toList() }

        /**
         * A machine's new position replaces its previous one.
         */
        fun onOtherMachineLocationReceived(machine: String, type: String, latitude: Float, longitude: Float) {
            synchronized(_locations) {
                _locations[machine] = OtherMachineLocation(machine, type, latitude.toDouble(), longitude.toDouble())
            }
        }
    }
}
