/*
 * Checks Measure's running length, current segment and closed area as points are taken from the
 * map centre. It also checks that stop() resets the length.
 */
package ca.norvatro.gsfmap.measure

import ca.norvatro.gsfmap.MapViewSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasureTest {
    @Test
    fun distanceAndAreaOfPointsAddedAtTheMapCentre() {
        val map = MapViewSupport()
        val measure = Measure(map.mapView)
        var changes = 0
        measure.measuredLengthChangeListener = { changes++ }
        measure.start()

        map.moveCenter(0.0, 0.0)
        measure.addPointUsingMapCenter()
        map.moveCenter(0.0, 100.0)
        measure.addPointUsingMapCenter()
        // The same point twice adds no segment.
        measure.addPointUsingMapCenter()
        // Moving the centre without adding a point leaves two points. The current segment runs
        // from the last point to the new centre, 100 m north.
        map.moveCenter(100.0, 100.0)

        assertEquals(2, measure.points.size)
        assertEquals(100.0, measure.measuredLengthInMeters, 0.5)
        assertEquals(100.0, measure.currentSegmentInMeters, 0.5)
        // The triangle closed by the map centre: 100 m x 100 m / 2 = 0.5 ha.
        assertEquals(0.5, measure.measuredPolygonInHectares, 0.01)
        assertEquals(true, changes > 0)

        measure.stop()
        // stop() clears the points, so the length drops to zero.
        assertEquals(0.0, measure.measuredLengthInMeters, 0.0)
        measure.destroy()
    }
}
