/*
 * Builds a vector tile of machine tracks and checks the filtering done by MachinesMvtDataSource.
 * The source drops the machine whose id was given to its constructor, machines in
 * machineUniqueIDsToHide, and tracks whose start is older than daysToDisplay. When
 * showOtherMachinesTracklog is false it drops everything. tearDown restores the shared manager
 * settings so that later tests see the defaults.
 */
package ca.norvatro.gsfmap.mvt

import android.content.Context
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import mil.nga.geopackage.BoundingBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.util.MercatorProjection
import org.robolectric.RobolectricTestRunner
import vector_tile.VectorTile

@RunWith(RobolectricTestRunner::class)
class MachinesMvtDataSourceTest {
    @get:Rule val folder = TemporaryFolder()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        OtherMachinesTracklogManager.showOtherMachinesTracklog = true
        OtherMachinesTracklogManager.machineUniqueIDsToHide = emptyList()
    }

    @Test
    fun tracksOfThisMachineOfHiddenMachinesAndOlderThanTheDaysToDisplayAreDropped() {
        // Milliseconds in one day.
        val day = 24L * 60 * 60 * 1000
        fun string(s: String) = VectorTile.Tile.Value.newBuilder().setStringValue(s).build()
        fun uint(v: Long) = VectorTile.Tile.Value.newBuilder().setUintValue(v).build()
        // keys: machine_id 0, machine_name 1, start_timestamp_millis 2
        // values: ME 0, OTHER 1, HID 2, Skidder 3, yesterday 4, ten days ago 5
        val values = listOf(string("ME"), string("OTHER"), string("HID"), string("Skidder"),
            uint(System.currentTimeMillis() - day), uint(System.currentTimeMillis() - 10 * day))
        // Each tag list pairs a key index with a value index. The first line's [0,0,1,3,2,4] reads
        // machine_id=ME, machine_name=Skidder, start=yesterday.
        val tracks = TileFiles.layer("tracks", listOf(
            TileFiles.line(1, 100, 100, 4000, 100, listOf(0, 0, 1, 3, 2, 4)),  // this machine
            TileFiles.line(2, 100, 200, 4000, 200, listOf(0, 2, 1, 3, 2, 4)),  // hidden machine
            TileFiles.line(3, 100, 300, 4000, 300, listOf(0, 1, 1, 3, 2, 5)),  // too old
            TileFiles.line(4, 100, 400, 4000, 400, listOf(0, 1, 1, 3, 2, 4)),  // shown
        ), listOf("machine_id", "machine_name", "start_timestamp_millis"), values)
        val path = TileFiles.create(folder.newFile("machines.basemap"), mapOf(),
            mapOf(Triple(4960, 5860, 14) to TileFiles.tile(tracks)))

        // Ten days is past the 3-day limit, and yesterday is within it.
        OtherMachinesTracklogManager.daysToDisplay = 3
        OtherMachinesTracklogManager.machineUniqueIDsToHide = listOf(OtherMachinesTracklogManager.Companion.MachineEntry.getUniqueID("Skidder", "HID"))
        val source = MachinesMvtDataSource(context, path, "ME")
        // The box is (west, south, east, north) of tile (4960, 5860), inset by 0.001° so that it
        // lies wholly inside that tile.
        val box = BoundingBox(
            MercatorProjection.tileXToLongitude(4960, 14.toByte()) + 0.001, MercatorProjection.tileYToLatitude(5861, 14.toByte()) + 0.001,
            MercatorProjection.tileXToLongitude(4961, 14.toByte()) - 0.001, MercatorProjection.tileYToLatitude(5860, 14.toByte()) - 0.001)

        val shown = source.getFeatures(box)
        assertEquals(listOf("OTHER"), shown.map { it.attributes!!["machine_id"] })
        // The start time comes back as the same unsigned value that was stored.
        assertEquals(values[4].uintValue, shown.single().attributes!!["start_timestamp_millis"])

        OtherMachinesTracklogManager.showOtherMachinesTracklog = false
        assertEquals(0, source.getFeatures(box).size)
        // Releases the source's file reference.
        source.decrementRefCount()
    }
}
