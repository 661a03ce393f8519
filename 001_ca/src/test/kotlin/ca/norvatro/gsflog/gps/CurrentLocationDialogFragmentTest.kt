/*
 * Feeds a fake fix through Robolectric's shadow of the platform LocationManager and checks the
 * text shown by CurrentLocationDialogFragment and SatellitesActivity. setUp locks the keyguard and
 * grants location permissions on both application objects, then initializes gsfmap's
 * LocationManager. sendFix simulates a GPS location, a GnssStatus with three satellites and a
 * GNGSA sentence, then idles the main looper so the screens update.
 */
package ca.norvatro.gsflog.gps

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.location.GnssStatus
import android.location.Location
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Fixes reach the screens the way the device gives them: Android's GPS provider, GNSS status and
 * NMEA messages, read by gsfmap's internal provider into LocationManager.
 */
@RunWith(RobolectricTestRunner::class)
class CurrentLocationDialogFragmentTest {
    /**
     * The platform service from gsfmap's stored context, which sendFix drives.
     */
    private lateinit var system: android.location.LocationManager

    @Before
    fun setUp() {
        // FullScreenActivity asks to dismiss the keyguard; under Robolectric that needs a locked one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // gsfmap keeps the context it was first given; its location service is the one fed below.
        shadowOf(GsfMap.applicationContext as Application).grantPermissions(*permissions)
        // Called after the grants above.
        LocationManager.initialize()
        system = GsfMap.applicationContext.getSystemService(android.location.LocationManager::class.java)
    }

    private fun sendFix() {
        val shadow = shadowOf(system)
        shadow.simulateLocation(Location(android.location.LocationManager.GPS_PROVIDER).apply {
            // 45.5125 N, 73.25 W, chosen so the DMS values come out exact.
            latitude = 45.5125; longitude = -73.25; time = System.currentTimeMillis()
        })
        // Two GPS satellites (5 and 9) and one GLONASS (70), which the screens show as 1/2 GPS and
        // 1/1 GLONASS.
        shadow.simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 45f, 120f, false, false, false, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 30f, 10f, 300f, false, false, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 35f, 60f, 200f, false, false, true, false, 0f, false, 0f)
            .build())
        // A GSA sentence: auto mode, 3D fix, satellites 05 and 70 in the twelve slots, then PDOP
        // 1.50, HDOP 0.90 and VDOP 1.20.
        val body = "GNGSA,A,3,05,70,,,,,,,,,,,1.50,0.90,1.20"
        // The NMEA checksum XORs every character between '$' and '*', and is written as two
        // upper-case hex digits.
        val checksum = body.fold(0) { acc, c -> acc xor c.code }
        shadow.simulateNmeaMessage("$$body*%02X".format(checksum), System.currentTimeMillis())
        // Idling delivers the listener callbacks the shadow posted to the main looper.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun dialogShowsDecimalAndDmsPositionReceiverAndSatellitesPerConstellation() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = CurrentLocationDialogFragment.newInstance()
        fragment.show(activity.supportFragmentManager, "")
        ShadowLooper.idleMainLooper()
        val dialog = fragment.dialog!!
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()

        // Before any fix, the receiver name already shows the internal receiver string.
        assertEquals(activity.getString(R.string.interne), text(R.id.GPSName))
        sendFix()

        // The decimal position is shown with six decimals.
        assertEquals("45.512500", text(R.id.txtLatitude1))
        // 0.5125° × 60 = 30.75', so 30' and 0.75 × 60 = 45.000''.
        assertEquals("45° 30' 45.000'' ${activity.getString(R.string.north)}", text(R.id.txtLatitude2))
        assertEquals("-73.250000", text(R.id.txtLongitude1))
        // 0.25° × 60 = 15' exactly; the minus sign becomes the west label.
        assertEquals("73° 15' 0.000'' ${activity.getString(R.string.west)}", text(R.id.txtLongitude2))
        assertEquals("2", text(R.id.txtSat))
        // PDOP is taken from the GSA sentence and shown with two decimals.
        assertEquals("1.50", text(R.id.txtPdop))
        assertEquals("1/2", text(R.id.GPSNbr))
        assertEquals("1/1", text(R.id.GLONbr))
        assertEquals("0/0", text(R.id.GALNbr))
    }

    @Test
    fun satellitesScreenShowsTheSameFixAndClearsWhenItExpires() {
        val activity = Robolectric.buildActivity(SatellitesActivity::class.java).setup().get()
        sendFix()
        // This screen shows the same PDOP without the trailing zero.
        assertEquals("2 sat.       PDOP: 1.5", activity.findViewById<TextView>(R.id.SatNbr).text.toString())
        assertEquals("1/2", activity.findViewById<TextView>(R.id.GPSNbr).text.toString())
        assertEquals("45° 30' 45.000'' ${activity.getString(R.string.north)}", activity.findViewById<TextView>(R.id.txtLatitude2).text.toString())

        // No new fix for 5 s: LocationManager drops the data and the screen shows no position.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS)
        // "-" and "0/0" are what the screen shows once the data is dropped.
        assertEquals("-", activity.findViewById<TextView>(R.id.txtLatitude1).text.toString())
        assertEquals("0/0", activity.findViewById<TextView>(R.id.GPSNbr).text.toString())
    }
}
