/*
 * Renders map tiles off the UI thread for a mapsforge tile layer and keeps the bitmaps in a tile
 * cache on external storage. Jobs from the layer's job queue go to a MapWorkerPool: one dispatcher
 * thread takes jobs and drops those already cached. A fixed pool of MapWorker tasks handles the
 * rest: each draws through GeoGsfRenderer, stores the bitmap, requests a redraw and removes its
 * job. The pool starts when a display model is set or the layer is added, and stops when the model
 * is cleared or the layer is removed. A settings listener and onAdd both purge the cache when the
 * purge flag is set, then clear that flag.
 */
package ca.norvatro.gsfmap.geogsf

import android.content.SharedPreferences
import android.util.Log

import ar.com.hjg.pngj.PngHelperInternal.LOGGER

import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.Settings

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger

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
 * Tile layer that renders GeoGsf tiles on a pool of worker threads and keeps them
 * in an external storage tile cache.
 */
class GeoGsfTileLayer(_mapView: GsfMapView) :
    TileLayer<Job>(
        AndroidUtil.createExternalStorageTileCache(
            _mapView.context.applicationContext,
            "GeoGsf" + VERSION,
            512,
            _mapView.mapView.model.displayModel.tileSize,
            true
        ),
        _mapView.mapView.model.mapViewPosition,
        AndroidGraphicFactory.INSTANCE.createMatrix(),
        true,
        true
    ),
    Observer {
    companion object {
        /**
         * Part of the cache id ("GeoGsf" + VERSION, so "GeoGsf4" here), so changing it makes the
         * layer use a separate cache instead of reusing tiles drawn earlier.
         */
        const val VERSION = 4
    }

    /**
     * Null until the first non-null display model arrives; onRemove sets it back to null, so the
     * next setDisplayModel builds a new pool.
     */
    private var _mapWorkerPool: MapWorkerPool? = null
    private val _settingsChangedListener: SharedPreferences.OnSharedPreferenceChangeListener
    private val _geogsfRenderer: GeoGsfRenderer

    init {
        // Acts only when the purge key changes to true; writing false back fires the listener
        // again, but the flag is then false, so it does not loop.
        _settingsChangedListener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if ((key == "PurgeGeoGsfTileCache") && Settings.getInstance().purgeGeoGsfTileCache) {
                    this@GeoGsfTileLayer.tileCache.purge()
                    Settings.getInstance().purgeGeoGsfTileCache = false
                }
            }

        // With parent tile rendering off, the layer does not draw scaled-up parent tiles while a
        // tile's job is still pending.
        setParentTilesRendering(Parameters.ParentTilesRendering.OFF)

        // Registered here and unregistered only in onDestroy, so the listener lives as long as the
        // layer.
        Settings.getInstance().registerSettingsChangedListener(
            _settingsChangedListener
        )

        _geogsfRenderer = GeoGsfRenderer(
            _mapView.context.applicationContext
        )
    }

    /**
     * The counters below are touched only when a MapWorker has DEBUG_TIMING enabled.
     */
    inner class MapWorkerPool : Runnable {
        private var inShutdown = false
        private var isRunning = false
        private var self: ExecutorService? = null
        private var workers: ExecutorService? = null
        private val concurrentJobs = AtomicInteger()
        private val totalExecutions = AtomicLong()
        private val totalTime = AtomicLong()

        /**
         * get(NUMBER_OF_THREADS) limits how many jobs are handed out at once; a null result loops
         * back to recheck inShutdown, which stop sets before it interrupts the queue.
         */
        override fun run() {
            try {
                while (!inShutdown) {
                    val mapGeneratorJob =
                        this@GeoGsfTileLayer.jobQueue.get(
                            Parameters.NUMBER_OF_THREADS
                        ) ?: continue

                    // A job that is not cached stays in the queue as assigned until its MapWorker
                    // removes it in its finally block.
                    if (!this@GeoGsfTileLayer.tileCache.containsKey(mapGeneratorJob)) {
                        workers!!.execute(MapWorker(mapGeneratorJob))
                    } else {
                        // Already cached, nothing to render
                        this@GeoGsfTileLayer.jobQueue.remove(mapGeneratorJob)
                    }
                }
            } catch (e: InterruptedException) {
                LOGGER.log(Level.SEVERE, "MapWorkerPool interrupted", e)
            } catch (e: RejectedExecutionException) {
                LOGGER.log(Level.SEVERE, "MapWorkerPool rejected", e)
            }
        }

        /**
         * Does nothing while running; otherwise it creates new executors each time, because
         * executors that have been shut down cannot be reused.
         */
        @Synchronized
        fun start() {
            if (isRunning) {
                return
            }

            inShutdown = false
            self = Executors.newSingleThreadExecutor()
            workers = Executors.newFixedThreadPool(Parameters.NUMBER_OF_THREADS)
            self!!.execute(this)
            isRunning = true
        }

        /**
         * The flag is set before the queue is interrupted so a woken dispatcher exits its loop.
         * Each executor gets 100 ms to finish, then shutdownNow and another 100 ms, so this can
         * block for about 400 ms in all.
         */
        @Synchronized
        fun stop() {
            if (!isRunning) {
                return
            }

            inShutdown = true
            this@GeoGsfTileLayer.jobQueue.interrupt()
            self!!.shutdown()
            workers!!.shutdown()

            try {
                if (!self!!.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    self!!.shutdownNow()

                    if (!self!!.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                        LOGGER.fine("Shutdown self executor failed")
                    }
                }
            } catch (e: InterruptedException) {
                LOGGER.log(Level.SEVERE, "Shutdown self executor interrupted", e)
            }

            try {
                if (!workers!!.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    workers!!.shutdownNow()

                    if (!workers!!.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                        LOGGER.fine("Shutdown workers executor failed")
                    }
                }
            } catch (e: InterruptedException) {
                LOGGER.log(Level.SEVERE, "Shutdown workers executor interrupted", e)
            }

            isRunning = false
        }

        /**
         * Renders the tile of a single job and stores it in the tile cache.
         */
        inner class MapWorker(private val rendererJob: Job) : Runnable {
            private var DEBUG_TIMING = false
            private val LOGGER = Logger.getLogger(MapWorkerPool::class.java.name)


            /**
             * Every exit path, including the early returns, goes through the finally block, so the
             * job always leaves the queue.
             */
            override fun run() {
                var tileBitmap: TileBitmap? = null

                try {
                    if (inShutdown) {
                        return
                    }

                    var start = 0L
                    if (DEBUG_TIMING) {
                        start = System.currentTimeMillis()
                        LOGGER.info("ConcurrentJobs " + concurrentJobs.incrementAndGet())
                    }

                    // 1) Execute job
                    // 2) If not shutdown, save the job
                    // 3) requestRedraw now that we have more data
                    // 4) Remove job and drop its bitmap reference (in the finally block)

                    tileBitmap = executeJob(rendererJob)
                    // During shutdown the bitmap is not cached; the finally block still releases
                    // it.
                    if (inShutdown) {
                        // Going down. Finish our job and get out of the way.
                        return
                    } else if (tileBitmap != null) {
                        // The finally block later drops this worker's reference to the bitmap
                        // after the cache has received it.
                        this@GeoGsfTileLayer.tileCache.put(rendererJob, tileBitmap)
                    }

                    // A redraw is requested even when rendering returned null.
                    this@GeoGsfTileLayer.requestRedraw()

                    if (DEBUG_TIMING) {
                        val end = System.currentTimeMillis()
                        val tmpExec = totalExecutions.incrementAndGet()
                        val tmpTime = totalTime.addAndGet(end - start)
                        if (tmpExec % 10 == 0L) {
                            LOGGER.info("TIMING $tmpExec ${(tmpTime / tmpExec).toDouble()}")
                        }
                        concurrentJobs.decrementAndGet()
                    }
                } finally {
                    // Removing the job frees one of the NUMBER_OF_THREADS slots, so the
                    // dispatcher's get can hand out the next job.
                    this@GeoGsfTileLayer.jobQueue.remove(rendererJob)
                    if (tileBitmap != null) {
                        tileBitmap.decrementRefCount()
                    }
                    Log.i("GSfLOG_MEMORY", "tileBitmap?.isDestroyed=${tileBitmap?.isDestroyed}")
                }
            }

            /**
             * Errors inside draw are caught inside the method, so a partly drawn bitmap is still
             * returned; null comes back only when creating the bitmap or canvas fails.
             */
            private fun executeJob(rendererJob: Job): TileBitmap? {
                try {
                    val bitmap = AndroidGraphicFactory.INSTANCE.createTileBitmap(
                        rendererJob.tile.tileSize,
                        rendererJob.hasAlpha
                    )
                    val canvas = AndroidGraphicFactory.INSTANCE.createCanvas()
                    canvas.setBitmap(bitmap)

                    /* Rendering errors are logged; the bitmap is still returned. */
                    try {
                        _geogsfRenderer.draw(
                            rendererJob.tile.boundingBox,
                            canvas,
                            rendererJob.tile.origin,
                            0.0
                        )
                    } catch (e: Exception) {
                        Log.e("GSFLOG_TEST", e.message, e)
                    }
                    // Marks when the tile was rendered.
                    bitmap.timestamp = System.currentTimeMillis()
                    return bitmap
                } catch (e: Exception) {
                    Log.e("GSFLOG_TEST", e.message, e)
                }

                return null
            }
        } // class MapWorker
    } // class MapWorkerPool


    /**
     * For a non-null model, the pool is created if needed and started; start ignores repeat calls.
     * A null model stops the pool but keeps the instance.
     */
    @Synchronized
    override fun setDisplayModel(displayModel: DisplayModel?) {
        super.setDisplayModel(displayModel)
        if (displayModel != null) {
            if (_mapWorkerPool == null) {
                _mapWorkerPool = MapWorkerPool()
            }

            _mapWorkerPool!!.start()
        } else if (_mapWorkerPool != null) {
            _mapWorkerPool!!.stop()
        }
    }

    /**
     * Restarts only a pool that already exists. After onRemove the pool is null, so it is not
     * rebuilt until setDisplayModel is called again.
     */
    override fun onAdd() {
        if (_mapWorkerPool != null) {
            _mapWorkerPool!!.start()
        }

        if (tileCache != null) {
            // Registers for cache changes so that onChange triggers a redraw.
            tileCache.addObserver(this)

            if (Settings.getInstance().purgeGeoGsfTileCache) {
                this.tileCache.purge()
                Settings.getInstance().purgeGeoGsfTileCache = false
            }
        }

        super.onAdd()
    }

    /**
     * The pool is stopped before it is dropped, so its threads do not outlive the layer's
     * membership in the map.
     */
    override fun onRemove() {
        if (_mapWorkerPool != null) {
            _mapWorkerPool!!.stop()
        }

        _mapWorkerPool = null
        if (tileCache != null) {
            tileCache.removeObserver(this)
        }

        super.onRemove()
    }

    override fun onChange() {
        requestRedraw()
    }

    override fun onDestroy() {
        super.onDestroy()
        Settings.getInstance().unregisterSettingsChangedListener(
            _settingsChangedListener
        )
        _geogsfRenderer.destroy()
    }

    /**
     * hasAlpha is true, so every tile bitmap is created with an alpha channel.
     */
    override fun createJob(tile: Tile): Job {
        return Job(tile, true)
    }

    /**
     * Cached tiles are never re-rendered as stale; new tiles appear only after a purge or a change
     * to VERSION.
     */
    override fun isTileStale(tile: Tile, bitmap: TileBitmap): Boolean {
        return false
    }
}
