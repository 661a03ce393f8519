/*
 * Renders map tiles for a mapsforge tile layer by drawing up to five MvtRenderer layers onto one
 * bitmap per tile, using its own thread pool. Mapsforge puts Jobs in jobQueue. The MapWorkerPool
 * dispatcher thread takes each job, drops it if the tile is already cached, and otherwise hands it
 * to a MapWorker, which draws the tile, caches it and asks for a redraw. Replacing a renderer, or
 * a refresh from a registered data source, purges the cache and bumps a generation counter under
 * the tileCache lock. setDisplayModel creates and starts the pool; onRemove stops it, unregisters
 * the listeners and destroys the cache.
 */
package ca.norvatro.gsfmap.mvt

import android.os.SystemClock
import android.util.Log

import ar.com.hjg.pngj.PngHelperInternal.LOGGER

import ca.norvatro.gsfmap.GsfMapView

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger

import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.TileBitmap
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.Parameters
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.layer.TileLayer
import org.mapsforge.map.layer.queue.Job
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.model.common.Observer

/**
 * The tile cache is created with an in-memory size of 32 and is not persistent; tiles are
 * transparent, and the layer has a job queue.
 */
class MvtBasemapTileLayer(val gsfMapView: GsfMapView) : TileLayer<Job>(
    AndroidUtil.createExternalStorageTileCache(gsfMapView.mapView.context.applicationContext,
        "MVTBasemap", 32, gsfMapView.mapView.model.displayModel.tileSize, false),
    gsfMapView.mapView.model.mapViewPosition,
    AndroidGraphicFactory.INSTANCE.createMatrix(), true, true), Observer {

    init {
        // Starts from an empty cache, so no tile drawn by other renderers is shown.
        synchronized(tileCache) {
            tileCache.purge()
        }
    }

    // Bumped on every purge, under the tileCache lock, so a tile rendered before the purge is not cached
    private val _purgeGeneration = AtomicInteger()

    // Drops all cached tiles and redraws when a data source reports new data
    private val _refreshListener: () -> Unit = {
        synchronized(tileCache) {
            tileCache.purge()
            // The bump happens inside the same lock a worker holds for its compare-and-put, so a
            // worker sees the purge either wholly before or wholly after its put.
            _purgeGeneration.incrementAndGet()
        }
        requestRedraw()
    }

    /**
     * This setter and the geoPDF one do not register a refresh listener; only the basemap, overlay
     * and machines sources trigger purges on new data.
     */
    var tilesMvtRenderer: MvtRenderer? = null
        set(renderer) {
            field = renderer
            synchronized(tileCache) {
                tileCache.purge()
                _purgeGeneration.incrementAndGet()
            }
            requestRedraw()
        }

    var geoPDFMvtRenderer: MvtRenderer? = null
        set(renderer) {
            field = renderer
            synchronized(tileCache) {
                tileCache.purge()
                _purgeGeneration.incrementAndGet()
            }
            requestRedraw()
        }

    var basemapMvtRenderer: MvtRenderer? = null
        set(renderer) {
            // Unregisters from the old source before replacing it, so a discarded source can no
            // longer purge this layer; a null old or new renderer is skipped.
            field?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
            field = renderer
            renderer?.mvtDataSource?.registerRefreshListener(_refreshListener)
            synchronized(tileCache) {
                tileCache.purge()
                _purgeGeneration.incrementAndGet()
            }
            requestRedraw()
        }

    var overlayMvtRenderer: MvtRenderer? = null
        set(renderer) {
            field?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
            field = renderer
            renderer?.mvtDataSource?.registerRefreshListener(_refreshListener)
            synchronized(tileCache) {
                tileCache.purge()
                _purgeGeneration.incrementAndGet()
            }
            requestRedraw()
        }

    var machinesMvtRenderer: MvtRenderer? = null
        set(renderer) {
            field?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
            field = renderer
            renderer?.mvtDataSource?.registerRefreshListener(_refreshListener)
            synchronized(tileCache) {
                tileCache.purge()
                _purgeGeneration.incrementAndGet()
            }
            requestRedraw()
        }

    private var _mapWorkerPool: MapWorkerPool? = null

    @Synchronized
    override fun setDisplayModel(displayModel: DisplayModel?) {
        super.setDisplayModel(displayModel)
        // Every tile is forced to 1024 px, so executeJob creates 1024x1024 bitmaps whatever the
        // screen density.
        displayModel!!.setFixedTileSize(1024)
        // The pool is created only here, and onRemove sets it to null, so after a remove, onAdd
        // starts nothing until setDisplayModel runs again.
        if (_mapWorkerPool == null) {
            _mapWorkerPool = MapWorkerPool()
        }
        _mapWorkerPool!!.start()
    }

    override fun onAdd() {
        _mapWorkerPool?.start()
        // Cache changes reach onChange, which repaints the view.
        tileCache?.addObserver(this)
        super.onAdd()
    }

    override fun onRemove() {
        // The pool is stopped before the listeners are removed and the cache is destroyed.
        _mapWorkerPool?.stop()
        _mapWorkerPool = null
        basemapMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        overlayMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        machinesMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        tileCache?.removeObserver(this)
        tileCache.destroy()
        super.onRemove()
    }

    override fun onChange() {
        requestRedraw()
    }

    override fun createJob(tile: Tile?): Job {
        // hasAlpha true makes each tile bitmap transparent, so lower layers of the map show
        // through.
        return Job(tile, true)
    }

    override fun isTileStale(tile: Tile?, bitmap: TileBitmap?): Boolean {
        // Cached tiles are never re-rendered on age; only a purge makes them be drawn again.
        return false
    }

    /**
     * Runs as a dispatcher on a single-thread executor and feeds a fixed pool of NUMBER_OF_THREADS
     * workers; start and stop are synchronized and guarded by isRunning.
     */
    internal inner class MapWorkerPool : Runnable {
        private var isRunning = false
        private var inShutdown = false
        private var self: ExecutorService? = null
        private var workers: ExecutorService? = null
        /**
         * These counters change only when a worker has DEBUG_TIMING set.
         */
        private val concurrentJobs = AtomicInteger()
        private val totalExecutions = AtomicLong()
        private val totalTime = AtomicLong()

        internal inner class MapWorker(private val rendererJob: Job) : Runnable {
            // A new MapWorker is made for each job, so this flag starts off false for every job.
            var DEBUG_TIMING = false
            private val LOGGER = Logger.getLogger(MapWorkerPool::class.java.name)
            override fun run() {
                Log.v("GSFLOG", "Running: ${rendererJob.tile}")
                var tileBitmap: TileBitmap? = null
                // A job picked up after stop began is removed from the queue without drawing.
                if (inShutdown) {
                    jobQueue.remove(rendererJob)
                    Log.i("GSfLOG_MEMORY", "tileBitmap?.isDestroyed=${tileBitmap?.isDestroyed}")
                    return
                }
                try {
                    val start: Long
                    if (DEBUG_TIMING) {
                        start = SystemClock.elapsedRealtime()
                        LOGGER.info("ConcurrentJobs " + concurrentJobs.incrementAndGet())
                    } else {
                        start = 0
                    }
                    // Read before drawing. If the value is 3 here and a purge moves it to 4 during
                    // drawing, the put below is skipped, so a tile drawn with old data or
                    // renderers is not cached.
                    val generation = _purgeGeneration.get()
                    tileBitmap = executeJob(rendererJob)
                    if (inShutdown) {
                        // Drawing can take long enough for stop to run meanwhile; the result is
                        // then thrown away and its reference released.
                        jobQueue.remove(rendererJob)
                        tileBitmap?.let{bitmap: TileBitmap ->
                            bitmap.decrementRefCount()
                        }
                        Log.i("GSfLOG_MEMORY", "tileBitmap?.isDestroyed=${tileBitmap?.isDestroyed}")
                        return
                    } else if (null != tileBitmap) {
                        synchronized(tileCache) {
                            if (generation == _purgeGeneration.get()) {
                                tileCache.put(rendererJob, tileBitmap)
                            }
                        }
                    }
                    // Runs even when the put was skipped, so the view can ask again for the tile.
                    requestRedraw()

                    if (DEBUG_TIMING) {
                        val end = SystemClock.elapsedRealtime()
                        val count = totalExecutions.incrementAndGet()
                        val total = totalTime.addAndGet((end - start))
                        if (count % 10 == 0L) {
                            LOGGER.info("TIMING $count ${(total / count).toDouble()}")
                        }
                        concurrentJobs.decrementAndGet()
                    }
                } catch (ex: Throwable) {
                    // On any failure the job is still removed and the bitmap released before the
                    // error is passed on.
                    jobQueue.remove(rendererJob)
                    tileBitmap?.let{bitmap: TileBitmap ->
                        bitmap.decrementRefCount()
                    }
                    Log.i("GSfLOG_MEMORY", "tileBitmap?.isDestroyed=${tileBitmap?.isDestroyed}")
                    throw ex
                }

                // Every path out of run removes its job from jobQueue; the worker then drops its
                // own bitmap reference.
                jobQueue.remove(rendererJob)
                tileBitmap?.let{bitmap: TileBitmap ->
                    bitmap.decrementRefCount()
                }
                Log.i("GSfLOG_MEMORY", "tileBitmap?.isDestroyed=${tileBitmap?.isDestroyed}")
            }

            /**
             * @param rendererJob the job that should be executed.
             * @return null if the job could not be executed
             */
            private fun executeJob(rendererJob: Job): TileBitmap? {
                // Returns null when no bitmap could be made or stamped. A failure while drawing is
                // only logged, and the partly drawn bitmap is still returned.
                val tileBitmap: TileBitmap
                val canvas: Canvas

                try {
                    tileBitmap = AndroidGraphicFactory.INSTANCE.createTileBitmap(
                        rendererJob.tile.tileSize,
                        rendererJob.hasAlpha
                    )
                    canvas = AndroidGraphicFactory.INSTANCE.createCanvas()
                    canvas.setBitmap(tileBitmap)
                } catch (ex: Exception) {
                    Log.e("GSFLOG_TEST", ex.message, ex)
                    return null
                }
                try {
                    // Layers are drawn in this fixed order, each over the one before, all with the
                    // current map heading.
                    tilesMvtRenderer?.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                    geoPDFMvtRenderer?.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                    basemapMvtRenderer?.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                    overlayMvtRenderer?.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                    machinesMvtRenderer?.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                } catch (ex: Exception) {
                    Log.e("GSFLOG_TEST", ex.message, ex)
                }

                try {
                    tileBitmap.setTimestamp(System.currentTimeMillis())
                } catch (ex: Exception) {
                    Log.e("GSFLOG_TEST", ex.message, ex)
                    return null
                }

                return tileBitmap
            }
        }

        override fun run() {
            try {
                while(!inShutdown) {
                    // The limit passed to get is NUMBER_OF_THREADS, the same count as the worker
                    // pool.
                    val workRequest: Job? = jobQueue.get(Parameters.NUMBER_OF_THREADS)

                    // A null job loops back, which also rechecks inShutdown.
                    if (null == workRequest) { continue }

                    // A tile cached since it was queued is not drawn twice; its job is just
                    // dropped.
                    if (!tileCache.containsKey(workRequest)) {
                        workers!!.execute(MapWorker(workRequest))
                    } else {
                        jobQueue.remove(workRequest)
                    }
                }
            } catch (ex: InterruptedException) {
                LOGGER.log(Level.SEVERE, "MapWorkerPool interrupted", ex)
            } catch (ex: RejectedExecutionException) {
                LOGGER.log(Level.SEVERE, "MapWorkerPool rejected", ex)
            }
        }

        @Synchronized
        fun start() {
            // Calling start again while running has no effect.
            if (isRunning) return

            inShutdown = false
            // New executors are made on each start, because stop shuts the old ones down.
            self = Executors.newSingleThreadExecutor()
            workers = Executors.newFixedThreadPool(Parameters.NUMBER_OF_THREADS)
            self!!.execute(this)
            isRunning = true
        }

        @Synchronized
        fun stop() {
            if (!isRunning) {
                return
            }

            // Set before interrupting, so the dispatcher loop exits and running workers drop their
            // results.
            inShutdown = true
            jobQueue.interrupt()
            self!!.shutdown()
            workers!!.shutdown()

            try {
                // Each executor gets 100 ms to finish, then is forced down and gets 100 ms more. A
                // failure is only logged.
                if (!self!!.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                    self!!.shutdownNow()
                    if (!self!!.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                        LOGGER.fine(
                                "Shutdown self executor failed"
                        )
                    }
                }
            } catch (ex: InterruptedException) {
                LOGGER.log(Level.SEVERE, "Shutdown self executor interrupted", ex)
            }

            try {
                if (!workers!!.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                    workers!!.shutdownNow()
                    if (!workers!!.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
                        LOGGER.fine(
                                "Shutdown workers executor failed"
                        )
                    }
                }
            } catch (ex: InterruptedException) {
                LOGGER.log(Level.SEVERE, "Shutdown workers executor interrupted", ex)
            }
            // Cleared even if termination failed, so the next start builds new executors.
            isRunning = false
        }
    }
}
