/*
 * Tests waypoint and polyline capture from start to finish. Each feature is made either by Capture
 * directly or by FeatureDraw from successive map centres, then saved with a label and a colour.
 * The test finds it again by a tap through IdentifyMapAction, limited to the waypoint and polyline
 * tables. setUp initializes the map and sets the driver name that saved features carry. The last
 * test draws a saved waypoint through the GeoPackage layer of a GsfMapView into a bitmap and
 * checks the pixel under it.
 */
package ca.norvatro.gsfmap.capture

import android.view.ContextThemeWrapper
import ca.norvatro.gsflog.R
import ca.norvatro.gsfmap.FeatureDraw
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.IdentifyMapAction
import ca.norvatro.gsfmap.MapTestSupport
import ca.norvatro.gsfmap.MapViewSupport
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageLayer
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.geopackage.GeopackageManager.Color
import ca.norvatro.gsfmap.tracklog.TracklogManager
import mil.nga.sf.LineString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @Before
    fun setUp() {
        MapTestSupport.initializeMap()
        // The waypoint test expects this name back in the feature's Operator attribute.
        TracklogManager.driverName = "Driver"
    }

    /** What a tap at metres from 46.8 N, 71.2 W identifies among the editable tables. */
    private fun tap(metresNorth: Double, metresEast: Double): List<GeopackageFeature> {
        val at = MapTestSupport.location(metresNorth, metresEast, 0)
        // The listener is empty because only identify's return value is used. Filtering to
        // GeopackageFeature drops any other kind of result.
        return IdentifyMapAction { }.identify(
            at.latitude, at.longitude,
            listOf(GeopackageManager.waypointFeatureTable, GeopackageManager.polylineFeatureTable)
        ).filterIsInstance<GeopackageFeature>()
    }

    @Test
    fun waypointIsSavedFoundAtATapEditedAndDeleted() {
        val position = MapTestSupport.location(0.0, 0.0, 0)
        val result = Capture.captureWaypoint(position.latitude, position.longitude)
        // The map names are stored joined by ';' in the Map attribute, as the assertion below
        // expects.
        result.maps = listOf("region.basemap", "photos.tiles")
        Capture.save(result, "Camp", Color.RED)

        // A tap 3 m north and 3 m east, about 4.2 m away, still finds the waypoint. single() fails
        // if the tap finds no feature or more than one.
        val waypoint = tap(3.0, 3.0).single()
        assertEquals(GeopackageManager.waypointFeatureTable.layerName, waypoint.layerName)
        assertEquals("Camp", waypoint.attributes["Label"])
        assertEquals(Color.RED, waypoint.color)
        assertEquals("Driver", waypoint.attributes["Operator"])
        assertEquals("region.basemap;photos.tiles", waypoint.attributes["Map"])
        // TimeStamp is stored as UTC ISO-8601 to the second, ending in Z.
        assertTrue(waypoint.attributes["TimeStamp"].toString().matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")))
        // 50 m north finds nothing, so with these settings the tap tolerance lies between about
        // 4.2 m and 50 m.
        assertTrue(tap(50.0, 0.0).isEmpty())

        waypoint.attributes["Label"] = "Camp 2"
        waypoint.color = Color.BLUE
        // Changes to attributes and colour are only in memory until update() writes them. The next
        // tap reads the stored row again.
        waypoint.update()
        val edited = tap(0.0, 0.0).single()
        assertEquals("Camp 2", edited.attributes["Label"])
        assertEquals(Color.BLUE, edited.color)

        edited.delete()
        assertTrue(tap(0.0, 0.0).isEmpty())
    }

    @Test
    fun lineDrawnAtTheMapCentreIsSavedAndFoundNearItsPath() {
        val map = MapViewSupport()
        val draw = FeatureDraw(map.mapView)
        draw.start()
        map.moveCenter(0.0, 0.0)
        draw.addPointUsingMapCenter()
        // A polyline with a single point yields no result.
        assertNull(draw.finish(Capture.CaptureType.Polyline))

        map.moveCenter(0.0, 200.0)
        draw.addPointUsingMapCenter()
        val result = draw.finish(Capture.CaptureType.Polyline)!!
        // Ending the drawing clears its points; the result keeps its own copy.
        draw.stop()
        Capture.save(result, "Road", Color.GREEN)

        // 2 m off the midpoint of the 200 m line is within reach, and 60 m off is not.
        val line = tap(2.0, 100.0).single()
        assertEquals(GeopackageManager.polylineFeatureTable.layerName, line.layerName)
        assertEquals("Road", line.attributes["Label"])
        assertEquals(2, (line.geometry as LineString).numPoints())
        assertTrue(tap(60.0, 100.0).isEmpty())
        draw.destroy()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedWaypointIsDrawnInItsColourAndLabelledByTheMapView() {
        val position = MapTestSupport.location(0.0, 0.0, 0)
        Capture.save(Capture.captureWaypoint(position.latitude, position.longitude), "Camp", Color.ORANGE)

        // Drawn as the map view's GeoPackage layer draws it: 100 m around the waypoint on 256 px.
        val mapView = GsfMapView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_GsfLog))
        // single() requires the map view to hold exactly one GeoPackage layer.
        val layer = mapView.mapView.layerManager.layers.filterIsInstance<GeopackageLayer>().single()
        // A transparent 256-pixel tile, so the only colour on it comes from the layer.
        val bitmap = AndroidGraphicFactory.INSTANCE.createTileBitmap(256, true)
        val canvas = AndroidGraphicFactory.INSTANCE.createCanvas().apply { setBitmap(bitmap) }
        // A 100 m box centred on the waypoint puts it at pixel (128, 128) of the 256-pixel canvas.
        val southWest = MapTestSupport.location(-50.0, -50.0, 0)
        val northEast = MapTestSupport.location(50.0, 50.0, 0)
        layer.draw(BoundingBox(southWest.latitude, southWest.longitude, northEast.latitude, northEast.longitude),
            18, canvas, Point(0.0, 0.0))
        // The centre pixel must match the ORANGE hex exactly, with no blending.
        assertEquals(android.graphics.Color.parseColor(Color.ORANGE.hex), AndroidGraphicFactory.getBitmap(bitmap).getPixel(128, 128))
        assertEquals("Label", GeopackageManager.waypointFeatureTable.layerStyle.renderer?.labeling?.field)
        mapView.destroy()
    }
}
