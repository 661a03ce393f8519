/*
 * Shows the live receiver state on one screen: a polar sky plot of satellites, used/visible counts
 * for each constellation, and the position in both decimal and degrees-minutes-seconds form.
 * onCreate binds the views and labels the location provider chosen in AppSettings. It then
 * registers both listeners with LocationManager and calls the location listener once with the
 * current location, so the coordinates appear without waiting for the next update. The fix-data
 * listener rebuilds the sky plot on every update, while the location listener only rewrites the
 * four coordinate fields. onDestroy unregisters both listeners.
 */
package ca.norvatro.gsflog.gps

import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import ca.norvatro.gsflog.GsfLogActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.location.Constellation
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmap.location.Satellite
import kotlin.math.abs
import kotlin.math.floor

class SatellitesActivity : GsfLogActivity() {
    private lateinit var _polarView: PolarView
    private lateinit var _GPSTx: TextView
    private lateinit var _GLOTx: TextView
    private lateinit var _GALTx: TextView
    private lateinit var _BEDTx: TextView
    private lateinit var _txtLongitude1: TextView
    private lateinit var _txtLatitude1: TextView
    private lateinit var _txtLatitude2: TextView
    private lateinit var _txtLongitude2: TextView
    private lateinit var _receiverName: TextView
    private lateinit var _infoGnss: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_satellites)
        _polarView = findViewById(R.id.polarView)
        _txtLatitude1 = findViewById(R.id.txtLatitude1)
        _txtLatitude2 = findViewById(R.id.txtLatitude2)
        _txtLongitude1 = findViewById(R.id.txtLongitude1)
        _txtLongitude2 = findViewById(R.id.txtLongitude2)
        _receiverName = findViewById(R.id.GPSName)
        _infoGnss = findViewById(R.id.SatNbr)
        _GPSTx = findViewById(R.id.GPSNbr)
        _GLOTx = findViewById(R.id.GLONbr)
        _GALTx = findViewById(R.id.GALNbr)
        _BEDTx = findViewById(R.id.BEDNbr)
        // This when is used as a value with no else branch, so a new LocationProviderType value
        // will not compile until it gets a label here.
        val receiverName = when (AppSettings.instance.locationProviderType) {
            LocationProviderType.Internal -> getString(R.string.interne)
            LocationProviderType.GsfGPS -> getString(R.string.gsfgps)
        }
        _receiverName.text = receiverName

        LocationManager.registerLocationChangedListener(_locationChangedListener)
        LocationManager.registerFixDataChangedListener(_fixDataChangedListener)
        // Trigger an update for the information
        _locationChangedListener.invoke(LocationManager.currentLocation)
    }

    /**
     * Every menu item, not only the up arrow, triggers back navigation, and the method returns
     * false whatever the item is.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        this.onBackPressed()
        super.onOptionsItemSelected(item)
        return false
    }

    /**
     * Unregistering matters because LocationManager would otherwise keep both lambdas, and with
     * them this activity and its views, after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocationManager.unregisterLocationChangedListener(_locationChangedListener)
        LocationManager.unregisterFixDataChangedListener(_fixDataChangedListener)
    }
    /**
     * The headline count covers every satellite used in the fix, including SBAS and UNKNOWN ones,
     * which have no field of their own. Each constellation field shows used/visible, so 3 GPS
     * satellites with 2 used gives "2/3". A null PDOP is shown as "-".
     */
    private val _fixDataChangedListener = { fixData: LocationManager.Companion.FixData ->
        val usedInFixCount = fixData.satellites.filter(Satellite::usedInFix).size

        _infoGnss.text = "$usedInFixCount sat.       PDOP: ${fixData.pdop ?: "-"}"

        val gpsSatellites = fixData.satellites.filter { sat -> sat.constellation == Constellation.GPS }
        _GPSTx.text = String.format("%s/%s", gpsSatellites.count { sat -> sat.usedInFix }, gpsSatellites.size)

        val glonassSatellites = fixData.satellites.filter { sat -> sat.constellation == Constellation.GLONASS }
        _GLOTx.text = String.format("%s/%s", glonassSatellites.count { sat -> sat.usedInFix }, glonassSatellites.size)

        val galileoSatellites = fixData.satellites.filter { sat -> sat.constellation == Constellation.GALILEO }
        _GALTx.text = String.format("%s/%s", galileoSatellites.count { sat -> sat.usedInFix }, galileoSatellites.size)

        val beidouSatellites = fixData.satellites.filter { sat -> sat.constellation == Constellation.BEIDOU }
        _BEDTx.text = String.format("%s/%s", beidouSatellites.count { sat -> sat.usedInFix }, beidouSatellites.size)

        val satelliteInfos = mutableListOf<SatelliteInfo>()

        for (satellite in fixData.satellites) {
            // The label drawn on the plot is a prefix followed by the id, so GPS satellite 12
            // becomes "GP12". UNKNOWN satellites get the bare id.
            val number = when (satellite.constellation) {
                Constellation.GPS -> "GP" + satellite.id.toString()
                Constellation.GLONASS -> "GL" + satellite.id.toString()
                Constellation.GALILEO -> "GA" + satellite.id.toString()
                Constellation.BEIDOU -> "BE" + satellite.id.toString()
                Constellation.SBAS -> "SBAS" + satellite.id.toString()
                Constellation.UNKNOWN -> satellite.id.toString()
            }
            // For a floating value, toInt drops the fraction toward zero, so an elevation of 45.9
            // is plotted as 45.
            val elevation = satellite.elevation.toInt()
            val azimuth = satellite.azimuth.toInt()
            val satUsed = satellite.usedInFix
            satelliteInfos.add(SatelliteInfo(number, elevation, azimuth, satUsed))

        }
        _polarView.setData(satelliteInfos)
        _polarView.invalidate() // forces to update polar view
    }


    /**
     * A null location shows dashes in the decimal fields and clears the degrees-minutes-seconds
     * fields.
     */
    private val _locationChangedListener = { location: Location? ->
        if (location == null) {
            _txtLatitude1.text = "-"
            _txtLongitude1.text = "-"
            _txtLatitude2.text = ""
            _txtLongitude2.text = ""
        } else {
            // Minutes and seconds come from the fractional part of the absolute value. For
            // -45.5125, absLat is 45.5125, the minutes are 0.5125 × 60 = 30.75, and the seconds
            // are 0.75 × 60 = 45.0.
            val absLat = abs(location.latitude)
            val absLatMin = absLat % 1 * 60
            val absLatSec = absLatMin % 1 * 60
            // Exactly 0 is labelled south, and likewise west for the longitude.
            val directionLat = if (location.latitude > 0) getString(R.string.north) else getString(R.string.south)
            val absLon = abs(location.longitude)
            val absLonMin = absLon % 1 * 60
            val absLonSec = absLonMin % 1 * 60
            val directionLon = if (location.longitude > 0) getString(R.string.east) else getString(R.string.west)
            // The decimal fields keep the sign, and String.format uses the default locale, so the
            // decimal separator follows the device language.
            _txtLatitude1.text = String.format("%.6f", location.latitude)
            _txtLongitude1.text = String.format("%.6f", location.longitude)

            // Whole degrees and minutes are floored from the absolute values, and the hemisphere
            // letter carries the sign. The example above prints 45° 30' 45.000'' followed by the
            // south label.
            _txtLatitude2.text = "${floor(absLat).toInt()}° ${floor(absLatMin).toInt()}' ${String.format("%.3f", absLatSec)}'' $directionLat"
            _txtLongitude2.text = "${floor(absLon).toInt()}° ${floor(absLonMin).toInt()}' ${String.format("%.3f", absLonSec)}'' $directionLon"
        }
    }

}
