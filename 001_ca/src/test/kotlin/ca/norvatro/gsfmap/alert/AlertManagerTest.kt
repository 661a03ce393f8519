package ca.norvatro.gsfmap.alert

import android.Manifest
import android.app.Application
import android.location.Location
import android.os.Looper
import android.widget.TextView
import ca.norvatro.gsflog.R
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.TileFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.util.MercatorProjection
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlertManagerTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun aLocationNearOrInsideAnAlertFeatureRaisesTheHighestSeverityAlertAndShowsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Tile (4960, 5860) at zoom 14 (Quebec, 0.418 m per tile unit): an inclusion zone on
        // its west half, an exclusion square in the south-east, a stream (proximity) at x = 1000.
        // The zone's layer also holds a line, which bounds nothing.
        val tile = TileFiles.tile(
            TileFiles.layer("zone", listOf(TileFiles.square(1, 0, 0, 2048, 4096), TileFiles.line(4, 0, 4000, 2048, 4000, listOf()))),
            TileFiles.layer("stop", listOf(TileFiles.square(2, 3000, 3000, 3500, 3500))),
            TileFiles.layer("water", listOf(TileFiles.line(3, 1000, 0, 1000, 4096, listOf()))),
        )
        val alerts = """[{"LayerName":"water","Severity":"High","Type":"Proximity","Zoom":null,"Message":"Ruisseau"},
            {"LayerName":"stop","Severity":"Moderate","Type":"Exclusion","Zoom":17},
            {"LayerName":"zone","Severity":"Low","Type":"Inclusion","Zoom":null}]"""
        TileFiles.create(folder.newFile("alerts.basemap"), mapOf("alerts" to alerts), mapOf(Triple(4960, 5860, 14) to tile))

        GsfMap.applicationContext = app
        GsfMap.mapStoragePath = folder.root.absolutePath
        AppSettings.instance.map = "alerts.basemap"
        AppSettings.instance.proximityDistance = 12f
        AppSettings.instance.machineWidth = 5f
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val androidLocationManager = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(androidLocationManager).setLocationEnabled(true)
        shadowOf(androidLocationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        LocationManager.initialize()
        ca.norvatro.gsflog.Alert.AlertManager.initialize()

        fun moveTo(x: Int, y: Int): Alert? {
            val mapSize = MercatorProjection.getMapSize(14.toByte(), 4096)
            // The provider asks for one fix a second at most.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            shadowOf(androidLocationManager).simulateLocation(Location(android.location.LocationManager.GPS_PROVIDER).apply {
                longitude = MercatorProjection.pixelXToLongitude(4960.0 * 4096 + x, mapSize)
                latitude = MercatorProjection.pixelYToLatitude(5860.0 * 4096 + y, mapSize)
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idle()
            return AlertManager.currentAlert
        }

        fun shownText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)?.text?.toString()

        assertNull(moveTo(1800, 500))
        assertNull(ShadowDialog.getLatestDialog())
        // 10 m from the stream, within the 12 m proximity: the high severity view with its message and type.
        assertEquals(AlertType.Proximity, moveTo(1024, 500)?.type)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Ruisseau", shownText(R.id.txtHeader))
        assertEquals("Proximité", shownText(R.id.lbl_alert_type))
        assertNull(moveTo(1800, 500))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // 2 m north of the exclusion square, within half the 5 m machine width: the low view, closed by its button.
        assertEquals(AlertType.Exclusion, moveTo(3250, 2995)?.type)
        assertNotNull(shownText(R.id.label))
        assertEquals("Zone d'exclusion", shownText(R.id.lbl_alert_type))
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_close).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Inside the exclusion square and outside the inclusion zone: the more severe one wins.
        assertEquals(AlertType.Exclusion, moveTo(3250, 3250)?.type)
        assertEquals(17, AlertManager.currentAlert?.zoom)
        assertEquals(AlertType.Inclusion, moveTo(3900, 500)?.type)
        assertEquals(listOf("zone"), AlertManager.currentInclusionAlertLayers)
    }
}
