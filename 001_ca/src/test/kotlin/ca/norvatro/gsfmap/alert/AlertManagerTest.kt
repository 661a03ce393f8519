package ca.norvatro.gsfmap.alert

import android.Manifest
import android.app.Application
import android.location.Location
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.TileFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.util.MercatorProjection
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlertManagerTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun aLocationNearOrInsideAnAlertFeatureRaisesTheHighestSeverityAlert() {
        val app = RuntimeEnvironment.getApplication()
        // Tile (4960, 5860) at zoom 14 (Quebec, about 0.4 m per tile unit): an inclusion zone on
        // its west half, an exclusion square in the south-east, a stream (proximity) at x = 1000.
        val tile = TileFiles.tile(
            TileFiles.layer("zone", listOf(TileFiles.square(1, 0, 0, 2048, 4096))),
            TileFiles.layer("stop", listOf(TileFiles.square(2, 3000, 3000, 3500, 3500))),
            TileFiles.layer("water", listOf(TileFiles.line(3, 1000, 0, 1000, 4096, listOf()))),
        )
        val alerts = """[{"LayerName":"water","Severity":"High","Type":"Proximity","Zoom":null},
            {"LayerName":"stop","Severity":"Moderate","Type":"Exclusion","Zoom":17},
            {"LayerName":"zone","Severity":"Low","Type":"Inclusion","Zoom":null}]"""
        TileFiles.create(folder.newFile("alerts.basemap"), mapOf("alerts" to alerts), mapOf(Triple(4960, 5860, 14) to tile))

        GsfMap.applicationContext = app
        GsfMap.mapStoragePath = folder.root.absolutePath
        AppSettings.instance.map = "alerts.basemap"
        AppSettings.instance.proximityDistance = 8.5f
        AppSettings.instance.machineWidth = 4f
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

        assertNull(moveTo(1800, 500))
        assertEquals(AlertType.Proximity, moveTo(1010, 500)?.type)
        // Inside the exclusion square and outside the inclusion zone: the more severe one wins.
        assertEquals(AlertType.Exclusion, moveTo(3250, 3250)?.type)
        assertEquals(17, AlertManager.currentAlert?.zoom)
        assertEquals(AlertType.Inclusion, moveTo(3900, 500)?.type)
        assertEquals(listOf("zone"), AlertManager.currentInclusionAlertLayers)
    }
}
