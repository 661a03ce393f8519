/*
 * Draws map tiles the way the map view's tile layer does and checks single pixels of the result. A
 * vector basemap is filled with its layer style, and past the file's highest zoom its covering
 * tile is scaled up. A raster tile file sits under a GeoPDF overlay, and transparent GeoPDF pixels
 * let the tiles show through. Data sources are shared per path and counted by reference. render
 * paints each source in turn onto one canvas, so later sources cover earlier ones.
 */
package ca.norvatro.gsfmap.mvt

import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import android.content.Context
import android.view.ContextThemeWrapper
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.GsfMapView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Tiles drawn the way MvtBasemapTileLayer draws them: one MvtRenderer per source, in stacking order. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MvtRenderingTest {
    @get:Rule val folder = TemporaryFolder()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Bitmaps and canvases below need the graphic factory.
        AndroidGraphicFactory.createInstance(context)
    }

    private fun render(tile: Tile, vararg sources: MvtDataSource): android.graphics.Bitmap {
        // A transparent bitmap of the tile's own size.
        val bitmap = AndroidGraphicFactory.INSTANCE.createTileBitmap(tile.tileSize, true)
        val canvas = AndroidGraphicFactory.INSTANCE.createCanvas()
        canvas.setBitmap(bitmap as Bitmap)
        sources.forEach { MvtRenderer(it).draw(tile, 0.0, canvas) }
        return AndroidGraphicFactory.getBitmap(bitmap)
    }

    @Test
    fun vectorBasemapTileIsDrawnWithTheLayerStyleWhereTheFeatureLies() {
        // A forest square on the top-left quarter of tile (100, 200) at zoom 14, styled red.
        val path = TileFiles.create(folder.newFile("forest.basemap"), mapOf("bounds" to "0,0,1,1"),
            mapOf(Triple(100, 200, 14) to TileFiles.tile(TileFiles.layer("forest", listOf(TileFiles.square(1, 0, 0, 2048, 2048))))),
            mapOf("forest" to TileFiles.fillRenderer(255, 0, 0)))
        // Loaded as MapFragment does, through the map view: its tile layer gets the basemap renderer.
        GsfMap.initializeAfterPermissionsReceived(context)
        val mapView = GsfMapView(ContextThemeWrapper(context, ca.norvatro.gsflog.R.style.Theme_GsfLog))
        mapView.loadBasemap(path)
        val layers = mapView.mapView.layerManager.layers
        // Loading a basemap adds exactly one label layer.
        assertEquals(1, layers.count { it is MvtBasemapLabelLayer })
        val renderer = layers.filterIsInstance<MvtBasemapTileLayer>().single().basemapMvtRenderer!!
        val source = renderer.mvtDataSource
        assertEquals(MvtDataSource.Format.PBF, source.format)

        val bitmap = render(Tile(100, 200, 14, 256), source)
        assertEquals(Color.RED, bitmap.getPixel(64, 64))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(192, 192))

        // Past the file's highest zoom the covering tile is scaled up: the bottom-right child is outside the square.
        assertEquals(Color.RED, render(Tile(200, 400, 15, 256), source).getPixel(128, 128))
        assertEquals(Color.TRANSPARENT, render(Tile(201, 401, 15, 256), source).getPixel(128, 128))
        mapView.loadBasemap(null)
        mapView.destroy()
    }

    @Test
    fun rasterTilesAreDrawnUnderTheGeoPdfOverlay() {
        GsfMap.initializeAfterPermissionsReceived(context)
        val mapView = GsfMapView(ContextThemeWrapper(context, ca.norvatro.gsflog.R.style.Theme_GsfLog))
        // The raster tile is entirely blue. The GeoPDF tile is green on its left half only.
        mapView.loadTiles(TileFiles.create(folder.newFile("photo.tiles"), mapOf(),
            mapOf(Triple(100, 200, 14) to TileFiles.png(Color.BLUE))))
        mapView.loadGeoPDF(TileFiles.create(folder.newFile("plan.geopdf"), mapOf("format" to "png"),
            mapOf(Triple(100, 200, 14) to TileFiles.png(Color.GREEN, leftHalfOnly = true))))
        // The tiles and the GeoPDF are held by the same tile layer, each in its own renderer.
        val tileLayer = mapView.mapView.layerManager.layers.filterIsInstance<MvtBasemapTileLayer>().single()
        val tiles = tileLayer.tilesMvtRenderer!!.mvtDataSource
        val geoPdf = tileLayer.geoPDFMvtRenderer!!.mvtDataSource
        assertEquals(MvtDataSource.Format.PNG, tiles.format)
        assertEquals(256, tiles.pngTileSize)

        // The tiles are drawn first and the GeoPDF over them. Pixel (10, 10) is green, while (250,
        // 10) is blue because the GeoPDF is transparent there.
        val bitmap = render(Tile(100, 200, 14, 256), tiles, geoPdf)
        assertEquals(Color.GREEN, bitmap.getPixel(10, 10))
        assertEquals(Color.BLUE, bitmap.getPixel(250, 10))

        // Zoom 15, right child: the right half of the zoom-14 PNGs, where the GeoPDF is transparent.
        assertEquals(Color.BLUE, render(Tile(201, 400, 15, 256), tiles, geoPdf).getPixel(10, 10))
        // The left child's pixel 250 maps to about x 125 of the zoom-14 tile, still inside the
        // green half.
        assertEquals(Color.GREEN, render(Tile(200, 400, 15, 256), tiles, geoPdf).getPixel(250, 10))
        // Both sources are unloaded before the view is destroyed.
        mapView.loadTiles(null)
        mapView.loadGeoPDF(null)
        mapView.destroy()
    }

    @Test
    fun sourcesAreSharedByPathUntilTheLastReferenceIsReleased() {
        // An empty file is enough here, since only the sharing is tested.
        val path = TileFiles.create(folder.newFile("a.basemap"), mapOf(), mapOf())
        val first = MvtDataSource.get(context, path)
        val second = MvtDataSource.get(context, path)
        assertEquals(true, first === second)
        first.decrementRefCount()
        // After two gets, one release leaves one reference. A further get returns the same
        // instance and raises the count back to two.
        assertEquals(true, MvtDataSource.get(context, path) === first)
        first.decrementRefCount()
        second.decrementRefCount()
        // Three releases in total bring the count to zero, so the next get opens a new source.
        assertEquals(false, MvtDataSource.get(context, path) === first)
    }
}
