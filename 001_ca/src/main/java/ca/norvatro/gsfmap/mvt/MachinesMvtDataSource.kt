/*
 * Supplies tracklog features of other machines to the map and decides, feature by feature, which
 * ones to keep. The decode filter rejects everything while display of other machines is off;
 * otherwise it drops features from the current machine, features that start before the day window
 * set in OtherMachinesTracklogManager, and machines in its hide set. A listener on that manager
 * triggers a refresh when its settings change, and onDestroy removes that listener.
 */
package ca.norvatro.gsfmap.mvt

import android.content.Context
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager

class MachinesMvtDataSource(
    context: Context,
    databasePath: String,
    currentMachineID: String
) : MvtDataSource(context, databasePath) {
    /**
     * Kept in one property so that the same lambda instance is both registered and later
     * unregistered.
     */
    private val _propertiesChangedListener = { triggerRefreshListeners() }

    init {
        decodeFilter = decodeFilter@{ layer, feature ->
            if (!OtherMachinesTracklogManager.showOtherMachinesTracklog) {
                false
            } else {
                var machineName = ""
                var machineID = ""
                // Tags form a flat list of key-index and value-index pairs, so it walks pairs: a
                // tagsCount of 6 gives i = 0..2, with keys at 0, 2, 4 and values at 1, 3, 5.
                for (i in 0..<feature.tagsCount / 2) {
                    val keyIndex = feature.getTags(2 * i)
                    when (layer.getKeys(keyIndex)) {
                        "machine_id" -> {
                            val valueIndex = feature.getTags(2 * i + 1)
                            machineID = layer.getValues(valueIndex).stringValue
                            // Returns at once without reading the remaining tags.
                            if (machineID == currentMachineID) return@decodeFilter false
                        }

                        "machine_name" -> {
                            val valueIndex = feature.getTags(2 * i + 1)
                            machineName = layer.getValues(valueIndex).stringValue
                        }

                        "start_timestamp_millis" -> {
                            val valueIndex = feature.getTags(2 * i + 1)
                            val startTimestampMillis = layer.getValues(valueIndex).uintValue
                            val currentLocTimestamp = LocationManager.currentLocation?.time ?: System.currentTimeMillis()
                            // The 24L literal keeps the product in Long. For example, 3 days
                            // subtracts 3 × 86,400,000 = 259,200,000 ms from the reference time.
                            val oldestEpochTimeToShow = currentLocTimestamp - OtherMachinesTracklogManager.daysToDisplay * 24L * 60 * 60 * 1000
                            if (startTimestampMillis < oldestEpochTimeToShow) return@decodeFilter false
                        }
                    }
                }
                // The hide check runs only after every tag is read, so it sees both the name and
                // the ID whatever their order in the feature. A missing tag leaves its variable at
                // the initial value.
                if (OtherMachinesTracklogManager.machineUniqueIDsToHide.contains(
                        OtherMachinesTracklogManager.Companion.MachineEntry.getUniqueID(machineName, machineID)
                )) return@decodeFilter false
                true
            }
        }
        OtherMachinesTracklogManager.registerPropertiesChangedListener(_propertiesChangedListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        OtherMachinesTracklogManager.unregisterPropertiesChangedListener(_propertiesChangedListener)
    }
}
