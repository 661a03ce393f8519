/*
 * Hosts a mapsforge MapView inside a FrameLayout and adds a compass, a GPS error view, measure and
 * draw bottom bars, and corner containers that take this view's XML children. The constructor
 * inflates the layout, creates eleven layer groups by id, and adds the fixed layers: location,
 * tiles, capture, goto, measure, draw, geopackage and alert buffer. The load* methods swap data
 * sources and layers at runtime. Each swap releases the previous source with decrementRefCount,
 * and most also update _featureDataSources. Heading and rotation state is shared between this
 * view, _rotateView and _locationLayer. destroy() must be called to unregister the global
 * LocationManager and AlertManager listeners and release the sources.
 */
package ca.norvatro.gsfmap

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import ca.norvatro.gsfmap.alert.Alert
import ca.norvatro.gsfmap.alert.AlertBufferLayer
import ca.norvatro.gsfmap.alert.AlertHighlightLayer
import ca.norvatro.gsfmap.alert.AlertManager
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.capture.CaptureLayer
import ca.norvatro.gsfmap.capture.CaptureResult
import ca.norvatro.gsfmap.geopackage.GeopackageFeatureTable
import ca.norvatro.gsfmap.geopackage.GeopackageLabelLayer
import ca.norvatro.gsfmap.geopackage.GeopackageLayer
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.goto_.GotoLayer
import ca.norvatro.gsfmap.goto_.GsfLogDbLayer
import ca.norvatro.gsfmap.location.FixStatus
import ca.norvatro.gsfmap.location.LocationLayer
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.measure.MapDrawLayer
import ca.norvatro.gsfmap.measure.Measure
import ca.norvatro.gsfmap.mvt.MachinesMvtDataSource
import ca.norvatro.gsfmap.mvt.MvtBasemapLabelLayer
import ca.norvatro.gsfmap.mvt.MvtBasemapTileLayer
import ca.norvatro.gsfmap.mvt.MvtDataSource
import ca.norvatro.gsfmap.mvt.MvtRenderer
import ca.norvatro.gsfmap.tracklog.TracklogLayer
import ca.norvatro.gsflog.Theme

import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

import mil.nga.sf.Point

import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.MapPosition
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.model.MapViewPosition
import org.mapsforge.map.scalebar.DefaultMapScaleBar
import org.mapsforge.map.scalebar.DistanceUnitAdapter
import org.mapsforge.map.scalebar.MetricUnitAdapter
import org.mapsforge.map.util.MapViewProjection
import org.mapsforge.map.view.InputListener

/**
 * Outside edit mode the constructor assigns the lateinit views and layers. In the layout-preview
 * path it returns early, so any member that reads them would throw there.
 */
class GsfMapView : FrameLayout {
    /**
     * Holds the AttributeSet passed to the constructor, or null when the view is created from
     * code.
     */
    val attrs: AttributeSet?

    internal lateinit var mapView: MapView

    /**
     * Its visibility is set once in the constructor from LocationManager.fixStatus, which shows it
     * only for NoFix.
     */
    internal lateinit var _gpsErrorView: View
    /**
     * Owns the map heading. The heading property reads and writes it, and the code resets
     * inputHeading together with heading.
     */
    internal lateinit var _rotateView: CustomRotateView
    /**
     * Holds the needle, border and background images. They are shown or hidden together, and their
     * bottom margins shift while a bottom bar is open.
     */
    private lateinit var _compassImageViews: Array<ImageView>
    private lateinit var _compassNeedleView: ImageView
    /**
     * Set only by enableAlerts. loadBasemap checks it, so enableAlerts must run before loadBasemap
     * for an AlertHighlightLayer to be created.
     */
    private var _useAlerts = false

    /**
     * While true, refreshLocationLayerRotateMap keeps the location layer from rotating the map. A
     * compass tap clears it, and it is saved and restored with the instance state.
     */
    internal var _mapRotationUserOverride: Boolean = false

    private val _inputListener: InputListener
    /**
     * Collects the basemap, overlay and machines sources and every geopackage table. The tiles and
     * GeoPDF sources are never put in this list.
     */
    internal val _featureDataSources: MutableList<IFeatureDataSource> = mutableListOf()

    /**
     * Each callback slot holds one listener, so registering a second listener replaces the first.
     */
    private var _zoomLevelChangedCallback: ((Byte) -> Unit)? = null
    private var _autoPanChangedCallback: ((Boolean) -> Unit)? = null

    /**
     * Each source here is paired with a decrementRefCount when it is replaced through its load*
     * method and again in destroy().
     */
    private var _geoPDFBasemapDataSource: MvtDataSource? = null
    private var _mvtBasemapDataSource: MvtDataSource? = null
    private var _mvtBasemapLabelLayer: MvtBasemapLabelLayer? = null
    private var _mvtOverlayDataSource: MvtDataSource? = null
    private var _mvtOverlayLabelLayer: MvtBasemapLabelLayer? = null
    private var _tilesBasemapDataSource: MvtDataSource? = null
    private var _machinesBasemapDataSource: MachinesMvtDataSource? = null
    private var _gsflogDbLayer: GsfLogDbLayer? = null
    private var _alertHighlightLayer: AlertHighlightLayer? = null
    private var _tracklogLayer: TracklogLayer? = null
    /**
     * Holds four components in RGBA order, each 0..255, with alpha last, in the form
     * intColorToIntArray produces.
     */
    private var _tracklogColorRGBA: IntArray = intArrayOf(255, 0, 255, 255)

    var rotateMapToBearing: Boolean = false
        set(value) {
            field = value
            refreshLocationLayerRotateMap()
            // The heading goes back to 0 unless rotation is being turned on while the user has
            // rotated the map by hand. Example: value true with override true keeps the heading;
            // value true with override false resets it to 0.
            if (!value || !_mapRotationUserOverride) {
                this.heading = 0f
                _rotateView.inputHeading = 0f
            }
            refreshCompassVisibility()
        }
    /**
     * Changing the unit relabels the measure readout and swaps the scale bar's unit adapter.
     */
    var displayUnit: DisplayUnit = DisplayUnit.Metric
        set(value) {
            field = value
            refreshMeasureLabels()
            refreshScaleBarDisplayUnit()
        }
    var disableAutopanOnPan = true
    var disableUserInputs = false
    var mapAction: MapAction? = null

    /* Compass heading stuff */
    internal var _totalHeadingChange: Float? = 0f

    /**
     * Built in the constructor from the rotation and gesture listeners and attached to mapView.
     * destroy() detaches it.
     */
    private val _gestureDetector: GestureDetector
    private val _fixStatusChangedListener: (FixStatus) -> Unit
    private val _alertDetectedListener: (Alert) -> Unit

    internal lateinit var _mapViewProjection: MapViewProjection
    internal lateinit var _locationLayer: LocationLayer
    /**
     * Holds a one-shot callback. startFeatureDraw sets it, and the Finish button invokes it once
     * and then clears it.
     */
    private var _onPendingFinishListener: (() -> Unit)? = null

    private lateinit var _mvtBasemapTileLayer: MvtBasemapTileLayer
    private lateinit var _measure: Measure

    private lateinit var _featureDraw: FeatureDraw

    private lateinit var _appBarMeasure: BottomAppBar
    private lateinit var _appBarDraw: BottomAppBar

    private lateinit var _btnMeasureAddPoint: FloatingActionButton
    private lateinit var _btnStopMeasure: Button

    private lateinit var _imageViewTarget: ImageView
    private lateinit var _lblMeasureLength: TextView
    private lateinit var _lblMeasureArea: TextView

    private lateinit var _btnCancelDraw: Button
    private lateinit var _btnFinishDraw: Button
    private lateinit var _btnDrawAddPoint: FloatingActionButton
    private lateinit var _lblDrawLength: TextView

    private lateinit var _geopackageLayer: GeopackageLayer
    private lateinit var _geopackageLabelLayer: GeopackageLabelLayer
    private lateinit var _alertBufferLayer: AlertBufferLayer

    /**
     * Equals the bottom bar's height in pixels while a measure or draw bar is open, and 0
     * otherwise. Every assignment notifies the registered listener.
     */
    var bottomInset = 0
        private set(value) {
            field = value
            bottomInsetChangedListener?.invoke(value)
        }
    private var bottomInsetChangedListener: ((Int) -> Unit)? = null

    /**
     * Zooms for any alert that is already current before it subscribes, so an alert raised before
     * this call still applies its zoom.
     */
    fun enableAlerts() {
        _useAlerts = true
        zoomOnAlertIfNeeded(AlertManager.currentAlert)
        AlertManager.registerAlertDetectedListener(_alertDetectedListener)
    }

    /**
     * Returns a Bundle of three values instead of the superclass state. onRestoreInstanceState
     * reads the same keys.
     */
    override fun onSaveInstanceState(): Parcelable {
        super.onSaveInstanceState()

        val bundle = Bundle()
        bundle.putBoolean("_mapRotationUserOverride", this._mapRotationUserOverride)
        bundle.putFloat("heading", this.heading)
        bundle.putBoolean("isAutoPanEnabled", this.isAutoPanEnabled)

        return bundle
    }

    /**
     * The superclass gets a RestoreStateWrapper rather than the Bundle, because View's default
     * restore rejects state objects of a kind its save did not produce.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(RestoreStateWrapper(Bundle()))
        val bundle = state as? Bundle ?: return

        this._mapRotationUserOverride = bundle.getBoolean("_mapRotationUserOverride", false)
        // The heading setter also turns the compass needle, and inputHeading is set to match it.
        this.heading = bundle.getFloat("heading", 0f)
        this._rotateView.inputHeading = this.heading
        // A missing key defaults to true. Enabling through the setter also moves the map to the
        // last known location.
        this.isAutoPanEnabled = bundle.getBoolean("isAutoPanEnabled", true)
    }

    /**
     * Keeps the red, green and blue channels of a packed color and forces alpha to 255. Example: a
     * packed color with alpha 0x80 and red 0xFF yields [255, 0, 0, 255].
     */
    private fun intColorToIntArray(color: Int): IntArray {
        return intArrayOf(
            Color.red(color),
            Color.green(color),
            Color.blue(color),
            255
        )
    }

    /**
     * Stores the color even when there is no tracklog layer. useTracklog builds its layer from its
     * own argument, not from this stored array.
     */
    fun changeTracklogColor(color: Int) {
        _tracklogColorRGBA = intColorToIntArray(color)
        _tracklogLayer?.setColor(context.applicationContext, _tracklogColorRGBA)
    }

    fun registerBottomInsetChangedListener(listener: (Int) -> Unit) {
        bottomInsetChangedListener = listener
    }

    fun unregisterBottomInsetChangedListener() {
        bottomInsetChangedListener = null
    }

    /**
     * The user override wins over the property: while the override is set, the location layer
     * never rotates the map.
     */
    private fun refreshLocationLayerRotateMap() {
        if (_mapRotationUserOverride) {
            _locationLayer.rotateMapToBearing = false
        } else {
            _locationLayer.rotateMapToBearing = this.rotateMapToBearing
        }
    }

    private fun refreshCompassVisibility() {
        // The compass is hidden only while the map is north-up and not rotating with the bearing
        for (view in _compassImageViews) {
            view.visibility = if (!rotateMapToBearing && heading == 0f) View.GONE else View.VISIBLE
        }
    }

    /**
     * The Imperial branch builds a new adapter on every call and passes it the localized feet and
     * miles format strings.
     */
    private fun refreshScaleBarDisplayUnit() {
        val adapter: DistanceUnitAdapter = when (displayUnit) {
            DisplayUnit.Metric -> MetricUnitAdapter.INSTANCE
            DisplayUnit.Imperial -> LocalizedImperialUnitAdapter(
                context.getString(R.string.ft_scale),
                context.getString(R.string.mi_scale)
            )
        }

        mapView.mapScaleBar.setDistanceUnitAdapter(adapter)
    }

    /**
     * The call to onZoomEvent lets input listeners, including _inputListener and through it the
     * zoom callback, see this programmatic zoom.
     */
    fun zoomIn() {
        mapView.model.mapViewPosition.zoomIn()
        mapView.onZoomEvent()
    }

    fun zoomOut() {
        mapView.model.mapViewPosition.zoomOut()
        mapView.onZoomEvent()
    }

    var zoomLevel: Byte
        get() = mapView.model.mapViewPosition.zoomLevel
        set(zoomLevel) {
            mapView.setZoomLevel(zoomLevel)
        }

    /**
     * Reads and writes the heading stored in _rotateView.
     */
    var heading: Float
        get() {
            return _rotateView.heading
        }
        set(value) {
            _rotateView.heading = value
            // The needle turns the opposite way to the map. Example: heading 90 gives the needle a
            // rotation of -90.
            _compassNeedleView.rotation = -value
            refreshCompassVisibility()
        }

    /**
     * Picks the deepest zoom at which the extent still fits inside the view minus the padding,
     * then centers the map on the extent.
     */
    fun zoomToExtent(extent: Extent, paddingInPixels: Int = 50, maxZoomLevel: Byte? = null) {
        val viewWidth = this.width
        val viewHeight = this.height

        // Before layout the size is 0, so the call is retried once on the first global layout and
        // the listener removes itself.
        if (viewWidth == 0 || viewHeight == 0) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    this@GsfMapView.zoomToExtent(extent, paddingInPixels, maxZoomLevel)
                }
            })

            return
        }

        val min = Point(extent.minLongitude, extent.minLatitude)
        val max = Point(extent.maxLongitude, extent.maxLatitude)

        var tempZoom: Byte = 0
        // Tries zoom levels 1 through zoomLevelMax. Example: in a 1000x800 view with padding 50, a
        // span of 600 px at zoom 12 and 1200 px at zoom 13 gives zoom 12. If the extent never
        // overflows, the result is zoomLevelMax. If zoom 1 already overflows, the result is 0.
        for (i in 0 until mapView.mapZoomControls.zoomLevelMax) {
            tempZoom = i.inc().toByte()

            val minPixels = Point(
                MercatorProjection.longitudeToPixelX(min.x, tempZoom, mapView.model.displayModel.tileSize),
                MercatorProjection.latitudeToPixelY(min.y, tempZoom, mapView.model.displayModel.tileSize)
            )

            val maxPixels = Point(
                MercatorProjection.longitudeToPixelX(max.x, tempZoom, mapView.model.displayModel.tileSize),
                MercatorProjection.latitudeToPixelY(max.y, tempZoom, mapView.model.displayModel.tileSize)
            )

            // Pixel Y grows southward, so the minimum latitude has the larger Y value, and that is
            // why the height test is min minus max.
            if (maxPixels.x - minPixels.x > viewWidth - paddingInPixels || minPixels.y - maxPixels.y > viewHeight - paddingInPixels) {
                --tempZoom
                break
            }
        }

        // Apply the maxZoomLevel if provided
        val finalZoom = maxZoomLevel?.let { minOf(tempZoom, it) } ?: tempZoom

        // Autopan is turned off first so that location snapping does not pull the map away from
        // the extent.
        this.isAutoPanEnabled = false

        // The center is the plain average of the latitudes and of the longitudes, not a midpoint
        // in Mercator space.
        mapView.model.mapViewPosition.mapPosition = MapPosition(
            LatLong((extent.minLatitude + extent.maxLatitude) / 2, (extent.minLongitude + extent.maxLongitude) / 2),
            finalZoom
        )
    }

    data class Coordinate(
        val latitude: Double,
        val longitude: Double
    )

    /**
     * Returns a snapshot of the current center. It does not follow later map moves.
     */
    val center: Coordinate
        get() {
            val position = mapView.model.mapViewPosition.mapPosition.latLong

            return Coordinate(
                position.latitude,
                position.longitude
            )
        }

    /**
     * Enabling autopan first recenters the map on the last location, if one exists. The callback
     * fires on every assignment, even when the value does not change.
     */
    var isAutoPanEnabled: Boolean
        get() = _locationLayer.isSnapToLocationEnabled
        set(value) {
            if (value) {
                val position = _locationLayer.lastLocation

                if (position != null) {
                    mapView.model.mapViewPosition.center = LocationLayer.locationToLatLong(position)
                }

                _locationLayer.isSnapToLocationEnabled = true
            }

            _locationLayer.isSnapToLocationEnabled = value

            _autoPanChangedCallback?.invoke(value)
        }

    fun registerAutoPanChangedCallback(callback: (Boolean) -> Unit) {
        _autoPanChangedCallback = callback
    }

    fun unregisterAutoPanChangedCallback() {
        _autoPanChangedCallback = null
    }

    fun registerZoomLevelChangedCallback(callback: (Byte) -> Unit) {
        _zoomLevelChangedCallback = callback
    }

    fun unregisterZoomLevelChangedCallback() {
        _zoomLevelChangedCallback = null
    }

    /**
     * Any existing tracklog layer is removed and destroyed, and a new one is added to the capture
     * group without an immediate redraw.
     */
    fun useTracklog(color: Int) {
        if (_tracklogLayer != null) {
            removeLayerFromMap(_tracklogLayer!!)
        }

        _tracklogLayer = TracklogLayer(this, intColorToIntArray(color))
        mapView.layerManager.layers.add(_tracklogLayer, CAPTURE_GROUP_ID, false);
    }

    /**
     * The alert's zoom is treated as a map scale and converted to a zoom level by MvtDataSource. A
     * null alert or a null zoom leaves the map as it is.
     */
    private fun zoomOnAlertIfNeeded(alert: Alert?) {
        val zoom = alert?.zoom ?: return

        this.mapView.model.mapViewPosition.zoomLevel = MvtDataSource.getZoomLevelFromScale(context, zoom.toInt()).toByte()
    }

    /**
     * Tears down the previous basemap's highlight layer, label layer and source before building
     * new ones. Removed layers are destroyed, so new ones are created on every load.
     */
    fun loadBasemap(basemapPath: String?) {
        if (_alertHighlightLayer != null) {
            removeLayerFromMap(_alertHighlightLayer!!);
        }

        if (_mvtBasemapLabelLayer != null) {
            removeLayerFromMap(_mvtBasemapLabelLayer!!)
        }

        if (_mvtBasemapDataSource != null) {
            _mvtBasemapDataSource!!.decrementRefCount()
            _featureDataSources -= _mvtBasemapDataSource!!
        }

        // This is true for a null path and for an empty one. In either case the basemap slot,
        // label layer, highlight layer and source are cleared.
        if (basemapPath?.isEmpty() != false) {
            _mvtBasemapTileLayer.basemapMvtRenderer = null
            _mvtBasemapLabelLayer = null
            _alertHighlightLayer = null
            _mvtBasemapDataSource = null

            return
        }

        // The source obtained here is balanced by a decrementRefCount on the next load or in
        // destroy().
        val source = MvtDataSource.get(mapView.context, basemapPath)
        _featureDataSources += source

        _mvtBasemapTileLayer.basemapMvtRenderer = MvtRenderer(source)

        _mvtBasemapLabelLayer = MvtBasemapLabelLayer(this, source)
        mapView.layerManager.layers.add(_mvtBasemapLabelLayer, LABEL_GROUP_ID, false);

        if (_useAlerts) {
            _alertHighlightLayer = AlertHighlightLayer(this, source)
            mapView.layerManager.layers.add(_alertHighlightLayer, ALERT_HIGHLIGHT_GROUP_ID, false)
        }

        _mvtBasemapDataSource = source
    }

    /**
     * This mirrors loadBasemap for the overlay source. The alert highlight layer belongs to the
     * basemap and is left in place here.
     */
    fun loadOverlay(mvtPath: String?) {
        if (_mvtOverlayLabelLayer != null) {
            removeLayerFromMap(_mvtOverlayLabelLayer!!)
        }

        if (_mvtOverlayDataSource != null) {
            _mvtOverlayDataSource!!.decrementRefCount()
            _featureDataSources -= _mvtOverlayDataSource!!
        }

        // A null or empty path only clears the overlay renderer, the overlay label layer and the
        // overlay source.
        if (mvtPath?.isEmpty() != false) {
            _mvtBasemapTileLayer.overlayMvtRenderer = null
            _mvtOverlayLabelLayer = null
            _mvtOverlayDataSource = null

            return
        }

        val source = MvtDataSource.get(mapView.context, mvtPath)
        _featureDataSources += source

        _mvtBasemapTileLayer.overlayMvtRenderer = MvtRenderer(source)

        _mvtOverlayLabelLayer = MvtBasemapLabelLayer(this, source)
        mapView.layerManager.layers.add(_mvtOverlayLabelLayer, LABEL_GROUP_ID, false);

        _mvtOverlayDataSource = source
    }

    /**
     * Only fills the tile layer's tiles renderer slot. This source gets no label layer and is not
     * added to _featureDataSources.
     */
    fun loadTiles(tilesPath: String?) {
        if (_tilesBasemapDataSource != null) {
            _tilesBasemapDataSource!!.decrementRefCount()
        }

        if (tilesPath?.isEmpty() != false) {
            _mvtBasemapTileLayer.tilesMvtRenderer = null
            _tilesBasemapDataSource = null

            return
        }

        val source = MvtDataSource.get(mapView.context, tilesPath)

        _mvtBasemapTileLayer.tilesMvtRenderer = MvtRenderer(source)
        _tilesBasemapDataSource = source
    }

    /**
     * Works like loadTiles but uses the GeoPDF renderer slot.
     */
    fun loadGeoPDF(geoPDF: String?) {
        if (_geoPDFBasemapDataSource != null) {
            _geoPDFBasemapDataSource!!.decrementRefCount()
        }

        if (geoPDF?.isEmpty() != false) {
            _mvtBasemapTileLayer.geoPDFMvtRenderer = null
            _geoPDFBasemapDataSource = null

            return
        }

        val source = MvtDataSource.get(mapView.context, geoPDF)

        _mvtBasemapTileLayer.geoPDFMvtRenderer = MvtRenderer(source)
        _geoPDFBasemapDataSource = source
    }

    /**
     * The source is constructed directly with the current machine id rather than obtained through
     * MvtDataSource.get. It gets a renderer slot and a feature-source entry but no label layer.
     */
    fun loadMachinesBasemap(basemapPath: String?, currentMachineID: String) {
        if (_machinesBasemapDataSource != null) {
            _machinesBasemapDataSource!!.decrementRefCount()
            _featureDataSources -= _machinesBasemapDataSource!!
        }

        if (basemapPath?.isEmpty() != false) {
            _machinesBasemapDataSource = null
            _mvtBasemapTileLayer.machinesMvtRenderer = null
        } else {
            val source = MachinesMvtDataSource(mapView.context, basemapPath, currentMachineID)
            _featureDataSources += source

            _mvtBasemapTileLayer.machinesMvtRenderer = MvtRenderer(source)
            _machinesBasemapDataSource = source
        }

    }

    /**
     * The previous layer is always removed. A new layer is added only for a non-null, non-empty
     * path.
     */
    fun loadGsfLogDb(gsfLogDbPath: String?) {
        if (_gsflogDbLayer != null) {
            removeLayerFromMap(_gsflogDbLayer!!)
        }

        if (gsfLogDbPath?.isEmpty() == false) {
            _gsflogDbLayer = GsfLogDbLayer(context, gsfLogDbPath)

            mapView.layerManager.layers.add(_gsflogDbLayer, GEOGSF_GROUP_ID, false);
        }
    }

    /**
     * The layer is destroyed after removal, so it must not be added back to the map.
     */
    private fun removeLayerFromMap(layer: Layer) {
        mapView.layerManager.layers.remove(layer)
        layer.onDestroy()
    }

    /**
     * JvmOverloads supplies the (Context) and (Context, AttributeSet) constructors used from code
     * and XML. The constructor throws if GsfMap has not been initialized.
     */
    @JvmOverloads
    @Throws(Exception::class)
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        this.attrs = attrs

        // All val properties are assigned before the edit-mode return, because Kotlin requires
        // them to be set on every constructor path.
        _gestureDetector = MapGestureDetector(
            context,
            this,
            MapRotationListener(this),
            MapGestureListener(this)
        )

        _fixStatusChangedListener = FixStatusChangedListener(context, this)

        _inputListener = object : InputListener {
            override fun onMoveEvent() {
            }

            override fun onZoomEvent() {
                _zoomLevelChangedCallback?.invoke(zoomLevel)
            }
        }

        _alertDetectedListener = { alert -> zoomOnAlertIfNeeded(alert) }

        Log.i("GSFLOG_MEMORY", "init ${System.identityHashCode(this)}")

        // The mapsforge graphic factory has to exist before the scale bar and layers below create
        // graphics. It is skipped in the layout preview.
        if (!isInEditMode) {
            AndroidGraphicFactory.createInstance(context.applicationContext)
        }

        // The layout preview gets a placeholder layout, and every lateinit field stays unset.
        if (this.isInEditMode) {
            inflate(this.context, R.layout.layout_map_view_placeholder, this)
            return
        }

        inflate(this.context, R.layout.layout_map_view, this)

        if (!GsfMap.isInitialized()) {
            throw Exception("GsfMap is not initialized")
        }

        mapView = findViewById(R.id.map_view_inner)
        _gpsErrorView = findViewById(R.id.view_gps_error)
        _rotateView = findViewById(R.id.rotate_view)
        _compassNeedleView = findViewById(R.id.imageview_compass_needle)
        // A compass tap drops the manual rotation override and re-syncs the location layer. It
        // resets the heading to north only when the map is not rotating with the bearing.
        _compassNeedleView.setOnClickListener {
            this._mapRotationUserOverride = false

            this.refreshLocationLayerRotateMap()
            if (!this.rotateMapToBearing) {
                this.heading = 0f
                _rotateView.inputHeading = 0f
            }
        }

        _compassImageViews = arrayOf(
            _compassNeedleView,
            findViewById(R.id.imageview_compass_border),
            findViewById(R.id.imageview_compass_background),
        )

        val mapViewPosition = mapView.model.mapViewPosition
        val mapViewDimension = mapView.model.mapViewDimension

        // The scale bar receives _rotateView along with the map model.
        val scaleBar = MapScaleBar(mapViewPosition, mapViewDimension, AndroidGraphicFactory.INSTANCE, mapView.model.displayModel, _rotateView)
        scaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.SINGLE)

        mapView.setMapScaleBar(scaleBar)
        mapView.setBuiltInZoomControls(false)
        // zoomToExtent reads the maximum set here through mapZoomControls.zoomLevelMax.
        mapView.setZoomLevelMin(3.toByte())
        mapView.setZoomLevelMax(22.toByte())
        mapView.model.displayModel.setBackgroundColor(Theme.getColorFromAttr(context, R.attr.colorSurface))
        // zoomToExtent's pixel math uses this tile size through displayModel.tileSize.
        mapView.model.displayModel.setFixedTileSize(128)
        mapView.addInputListener(this._inputListener)

        this._mapViewProjection = MapViewProjection(mapView)

        mapView.mapScaleBar.marginHorizontal = 35
        mapView.mapScaleBar.marginVertical = 5

        // Every group must exist before a layer is added with its id. Ids 0 to 10 are created in
        // the same order as their values.
        mapView.layerManager.layers.addGroup(BASEMAP_GROUP_ID)
        mapView.layerManager.layers.addGroup(MACHINE_BASEMAP_GROUP_ID)
        mapView.layerManager.layers.addGroup(GEOPACKAGE_GROUP_ID)
        mapView.layerManager.layers.addGroup(GEOGSF_GROUP_ID)
        mapView.layerManager.layers.addGroup(CAPTURE_GROUP_ID)
        mapView.layerManager.layers.addGroup(ALERT_HIGHLIGHT_GROUP_ID)
        mapView.layerManager.layers.addGroup(ALERT_BUFFER_GROUP_ID)
        mapView.layerManager.layers.addGroup(GOTO_GROUP_ID)
        mapView.layerManager.layers.addGroup(LOCATION_GROUP_ID)
        mapView.layerManager.layers.addGroup(MAP_DRAW_GROUP_ID)
        mapView.layerManager.layers.addGroup(LABEL_GROUP_ID)

        _locationLayer = LocationLayer(context, this, mapView.model.mapViewPosition as MapViewPosition, _rotateView)
        mapView.layerManager.layers.add(_locationLayer, LOCATION_GROUP_ID);

        _locationLayer.enableMyLocation()

        // This single layer holds the renderer slots that loadBasemap, loadOverlay, loadTiles,
        // loadGeoPDF and loadMachinesBasemap fill.
        _mvtBasemapTileLayer = MvtBasemapTileLayer(this)
        mapView.layerManager.layers.add(_mvtBasemapTileLayer, BASEMAP_GROUP_ID);

        mapView.setGestureDetector(_gestureDetector)

        val captureLayer = CaptureLayer(context);
        mapView.layerManager.layers.add(captureLayer, CAPTURE_GROUP_ID);

        val gotoLayer = GotoLayer(context)
        mapView.layerManager.layers.add(gotoLayer, GOTO_GROUP_ID);

        /////// Map Draw Layers
        _measure = Measure(mapView)
        _featureDraw = FeatureDraw(mapView)

        // Measure and FeatureDraw share the MapDrawLayer class and differ only in the MapDraw they
        // pass and the boolean flag.
        val measureLayer = MapDrawLayer(context, _measure, true)
        mapView.layerManager.layers.add(measureLayer, MAP_DRAW_GROUP_ID);

        val featureDrawLayer = MapDrawLayer(context, _featureDraw, false)
        mapView.layerManager.layers.add(featureDrawLayer, MAP_DRAW_GROUP_ID)

        _appBarMeasure = findViewById(R.id.app_bar_measure)
        _appBarDraw = findViewById(R.id.app_bar_draw)

        _btnMeasureAddPoint = findViewById(R.id.btn_measure_add_point)
        _btnStopMeasure = findViewById(R.id.btn_stop_measure)
        _imageViewTarget = findViewById(R.id.imageview_target)
        _lblMeasureLength = findViewById(R.id.lbl_length)
        _lblMeasureArea = findViewById(R.id.lbl_area)

        // Both add-point buttons stay hidden until showBottomAppBar shows the button for the
        // active mode.
        _btnMeasureAddPoint.hide()
        _btnMeasureAddPoint.setOnClickListener {
            _measure.addPointUsingMapCenter()
        }

        _btnCancelDraw = findViewById(R.id.btn_cancel_draw)
        // Does nothing unless drawing has started. Otherwise it stops drawing without producing a
        // CaptureResult.
        _btnCancelDraw.setOnClickListener {
            if (!_featureDraw._isStarted) {
                return@setOnClickListener
            }

            _imageViewTarget.visibility = View.GONE
            hideDrawBar()
            _featureDraw.stop()
        }

        _btnFinishDraw = findViewById(R.id.btn_finish_draw)
        // The listener is cleared after one call, so a second tap does nothing until
        // startFeatureDraw sets a new listener.
        _btnFinishDraw.setOnClickListener {
            _onPendingFinishListener?.invoke()
            _onPendingFinishListener = null
        }

        _btnDrawAddPoint = findViewById(R.id.btn_draw_add_point)
        _btnDrawAddPoint.hide()
        // The draw layer is refreshed so the new point appears at once.
        _btnDrawAddPoint.setOnClickListener {
            _featureDraw.addPointUsingMapCenter()
            featureDrawLayer.refresh()
        }

        _lblDrawLength = findViewById(R.id.lbl_draw_length)

        // Both change listeners go through the Handler-posting refresh methods, so the labels are
        // only ever written on the main thread.
        _measure.measuredLengthChangeListener = {
            this.refreshMeasureLabels()
        }

        _featureDraw.measuredLengthChangeListener = {
            this.refreshFeatureDrawLabels()
        }

        // The labels are refreshed after stopping so they show the stopped measurement.
        _btnStopMeasure.setOnClickListener {
            if (!_measure._isStarted) {
                return@setOnClickListener
            }

            _imageViewTarget.visibility = View.GONE
            hideMeasureBar()

            _measure.stop()

            this.refreshMeasureLabels()
        }
        /////// End Map Draw Layers

        val geopackageFeatureTables = if (this.isInEditMode) listOf<GeopackageFeatureTable>()
        else listOf(
            GeopackageManager.waypointFeatureTable,
            GeopackageManager.otherWaypointFeatureTable,
            GeopackageManager.polylineFeatureTable,
            GeopackageManager.otherPolylineFeatureTable,
            GeopackageManager.polygonFeatureTable,
            GeopackageManager.otherPolygonFeatureTable,
        )

        // The same six tables feed the geopackage layer, its label layer and _featureDataSources.
        for (table in geopackageFeatureTables) {
            _featureDataSources += table
        }

        _geopackageLayer = GeopackageLayer(this, geopackageFeatureTables)
        _geopackageLabelLayer = GeopackageLabelLayer(this, geopackageFeatureTables)

        // The trackline table is only added as a feature source and is not drawn by the two
        // geopackage layers.
        _featureDataSources += GeopackageManager.otherTracklineFeatureTable

        // GEOPACKAGE_GROUP_ID should ONLY contain Geopackage layers, and GEOGSF_GROUP_ID should ONLY contain Geographics/GSFLOG
        mapView.layerManager.layers.add(_geopackageLayer, GEOPACKAGE_GROUP_ID, false)
        mapView.layerManager.layers.add(_geopackageLabelLayer, LABEL_GROUP_ID, false)

        // The initial visibility is set directly from the current fix status.
        LocationManager.registerFixStatusChangedListener(this._fixStatusChangedListener)
        _gpsErrorView.visibility = if (LocationManager.fixStatus == FixStatus.NoFix) View.VISIBLE else View.GONE

        _alertBufferLayer = AlertBufferLayer(this)
        mapView.layerManager.layers.add(_alertBufferLayer, ALERT_BUFFER_GROUP_ID, false);

        // With no known coordinate the map keeps its default center.
        val lastKnownCoordinate = LocationManager.lastKnownCoordinate

        if (lastKnownCoordinate != null) {
            mapView.model.mapViewPosition.center = LatLong(lastKnownCoordinate.latitude, lastKnownCoordinate.longitude)
        }

        refreshCompassVisibility()
    }

    /**
     * Carries a dock corner for each child. In XML the dock attribute is an index into
     * Dock.entries, so the order of the enum entries must match the attribute's integer values.
     */
    class LayoutParams : FrameLayout.LayoutParams {
        enum class Dock {
            TopLeft,
            TopRight,
            BottomRight,
            BottomLeft,
            BottomRightHorizontal;
        }

        public var dock = Dock.TopLeft

        constructor(width: Int, height: Int) : super(width, height)
        constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {
            val typedArray = c.obtainStyledAttributes(attrs, R.styleable.GsfMapView_Layout);

            // A missing attribute reads as 0, which is TopLeft. An index outside the entries would
            // throw.
            this.dock = Dock.entries[typedArray.getInt(R.styleable.GsfMapView_Layout_dock, 0)]

            val dockType = typedArray.getType(R.styleable.GsfMapView_Layout_dock)

            typedArray.recycle()
        }

        constructor(source: ViewGroup.LayoutParams) : super(source)
    }

    /**
     * These overrides make every child that comes through XML or code end up with this
     * LayoutParams type, which carries the dock.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    /**
     * The inflated root with the main_layout id is added normally. Every other child is moved into
     * the container for its dock. A null child throws.
     */
    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        if (child!!.id == R.id.main_layout) {
            super.addView(child, params)

            return
        }

        val layoutParams = (params as? LayoutParams)

        val dock = layoutParams?.dock ?: LayoutParams.Dock.TopLeft

        // If the container has no GPS error view, indexOfChild returns -1 and the child is
        // appended.
        val view: LinearLayout = when (dock) {
            LayoutParams.Dock.TopLeft -> findViewById(R.id.container_top_left)
            LayoutParams.Dock.TopRight -> findViewById(R.id.container_top_right)
            LayoutParams.Dock.BottomRight -> findViewById(R.id.container_bottom_right_vertical)
            LayoutParams.Dock.BottomRightHorizontal -> findViewById(R.id.container_bottom_right_horizontal)
            LayoutParams.Dock.BottomLeft -> findViewById(R.id.container_bottom_left)
        }

        // TopLeft children are inserted before the GPS error view, other docks append at the end
        view.addView(
            child,
            if (dock == LayoutParams.Dock.TopLeft) view.indexOfChild(view.findViewById(R.id.view_gps_error)) else -1,
            params
        )
    }

    /**
     * Unregisters from the global LocationManager and AlertManager, which would otherwise keep
     * references to this view, and releases the data sources taken in the load* methods.
     */
    fun destroy() {
        Log.i("GSFLOG_MEMORY", "destroy ${System.identityHashCode(this)}")
        mapView.destroyAll()

        _measure.destroy()

        mapView.setGestureDetector(null)

        LocationManager.unregisterFixStatusChangedListener(_fixStatusChangedListener)
        AlertManager.unregisterAlertDetectedListener(_alertDetectedListener)
        this._autoPanChangedCallback = null
        this._zoomLevelChangedCallback = null
        mapAction?.destroy()
        this.mapAction = null

        _mvtBasemapDataSource?.decrementRefCount()
        _mvtOverlayDataSource?.decrementRefCount()
        _geoPDFBasemapDataSource?.decrementRefCount()
        _tilesBasemapDataSource?.decrementRefCount()
        _machinesBasemapDataSource?.decrementRefCount()
    }

    /**
     * Adding 0.5 rounds to the nearest pixel. Example: 53 dp at density 2.75 gives 145.75 + 0.5,
     * which truncates to 146.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        val metrics = context.resources.displayMetrics
        return (dp * metrics.density + 0.5f).toInt()
    }

    /**
     * A second call while measuring is already running does nothing, which keeps the bar and its
     * margin shifts from being applied twice.
     */
    fun startMeasure() {
        if (_measure._isStarted) {
            return;
        }

        _imageViewTarget.visibility = View.VISIBLE

        showMeasureBar()

        _measure.start()
        refreshMeasureLabels()
    }

    /**
     * If drawing is already running, the new finish listener is ignored and the old one stays.
     */
    fun startFeatureDraw(onPendingFinishListener: () -> Unit) {
        if (_featureDraw._isStarted) {
            return;
        }

        _imageViewTarget.visibility = View.VISIBLE

        _onPendingFinishListener = onPendingFinishListener
        _featureDraw.start()

        showFeatureDrawBar()
    }

    /**
     * The result is taken before stop() clears the drawing. The UI is hidden even when the result
     * is null.
     */
    fun finishFeatureDraw(captureType: Capture.CaptureType): CaptureResult? {
        val result = _featureDraw.finish(captureType)

        _imageViewTarget.visibility = View.GONE
        hideDrawBar()
        _featureDraw.stop()

        return result
    }

    /**
     * The three corner button containers are hidden while a bottom bar is open and shown again
     * when it closes.
     */
    private fun setBottomButtonsVisibility(visibility: Int) {
        findViewById<View>(R.id.container_bottom_left).visibility = visibility
        findViewById<View>(R.id.container_bottom_right_horizontal).visibility = visibility
        findViewById<View>(R.id.container_bottom_right_vertical).visibility = visibility
    }

    /**
     * Shows the total length and the current segment joined by " + ".
     */
    private fun refreshMeasureLabelsMainThread() {
        _lblMeasureLength.text = "${getLengthLabel(_measure)} + ${getSegmentLabel(_measure)}"
        _lblMeasureArea.text = getAreaLabel(_measure)
    }

    private fun refreshFeatureDrawLabelsMainThread() {
        _lblDrawLength.text = "${getLengthLabel(_featureDraw)} + ${getSegmentLabel(_featureDraw)}"
    }

    /**
     * For Metric, values over 1000 m switch to the km resource with two decimals. Example: 1234.5
     * m gives "1.23", and 850 m gives "850". String.format uses the default locale, so the decimal
     * separator follows it.
     */
    private fun getLengthLabel(mapDraw: MapDraw): String {
        var value = mapDraw.measuredLengthInMeters.toDouble();
        var decimalPlaces: Byte = 0;
        var label = "";

        when (displayUnit) {
            DisplayUnit.Metric -> {
                label = context.getString(if (value > 1000) R.string.km2 else R.string.m2);
                decimalPlaces = if (value > 1000) 2 else 0;
                value /= if (value > 1000) 1000 else 1;
            }
            // For Imperial, meters become feet first, and values over 5280 ft switch to miles.
            // Example: 500 m is 1640.42 ft and shows "1640". 2000 m is 6561.68 ft and shows
            // "1.24".
            DisplayUnit.Imperial -> {
                value *= 3.28084;
                label = context.getString(if (value > 5280) R.string.mi2 else R.string.ft2);
                decimalPlaces = if (value > 5280) 2 else 0;
                value /= if (value > 5280) 5280 else 1;
            }
        }

        val formatString = "%.${decimalPlaces}f";

        return "${String.format(formatString, value)} $label";
    }

    /**
     * Uses the same unit thresholds as getLengthLabel, applied to the current segment instead of
     * the total.
     */
    private fun getSegmentLabel(mapDraw: MapDraw): String {
        var value = mapDraw.currentSegmentInMeters.toDouble();
        var decimalPlaces: Byte = 0;
        var label = "";

        when (displayUnit) {
            DisplayUnit.Metric -> {
                label = context.getString(if (value > 1000) R.string.km2 else R.string.m2);
                decimalPlaces = if (value > 1000) 2 else 0;
                value /= if (value > 1000) 1000 else 1;
            }
            DisplayUnit.Imperial -> {
                value *= 3.28084;
                label = context.getString(if (value > 5280) R.string.mi2 else R.string.ft2);
                decimalPlaces = if (value > 5280) 2 else 0;
                value /= if (value > 5280) 5280 else 1;
            }
        }

        val formatString = "%.${decimalPlaces}f";

        return "${String.format(formatString, value)} $label";
    }

    /**
     * The area is stored in hectares. Imperial multiplies by 2.47105 for acres, so 3 ha shows
     * "7.41".
     */
    private fun getAreaLabel(mapDraw: MapDraw): String {
        var value = mapDraw.measuredPolygonInHectares;
        val label: String;

        when (displayUnit) {
            DisplayUnit.Metric -> {
                label = context.getString(R.string.ha);
            }
            DisplayUnit.Imperial -> {
                value *= 2.47105;
                label = context.getString(R.string.ac);
            }
        }

        // All area should be in hundredths
        val formatString = "%.2f";

        return "${String.format(formatString, value)} $label";
    }

    /**
     * Posting to the main looper lets listeners on any thread trigger the update. The TextViews
     * change on the next main-thread message.
     */
    private fun refreshMeasureLabels() {
        Handler(Looper.getMainLooper()).postDelayed({
            refreshMeasureLabelsMainThread();
        }, 0);
    }

    private fun refreshFeatureDrawLabels() {
        Handler(Looper.getMainLooper()).postDelayed({
            refreshFeatureDrawLabelsMainThread();
        }, 0);
    }

    private fun showMeasureBar() {
        _btnStopMeasure.visibility = View.VISIBLE

        showBottomAppBar(_appBarMeasure, _btnMeasureAddPoint);
    }

    private fun hideMeasureBar() {
        _btnStopMeasure.visibility = View.GONE;

        hideBottomAppBar(_appBarMeasure, _btnMeasureAddPoint);
    }

    private fun showFeatureDrawBar() {
        _btnFinishDraw.visibility = View.VISIBLE
        _btnCancelDraw.visibility = View.VISIBLE

        showBottomAppBar(_appBarDraw, _btnDrawAddPoint);
    }

    private fun hideDrawBar() {
        _btnFinishDraw.visibility = View.GONE
        _btnCancelDraw.visibility = View.GONE

        hideBottomAppBar(_appBarDraw, _btnDrawAddPoint);
    }

    /**
     * Raises the compass and scale bar by 53 dp and publishes that height as bottomInset. The
     * margins change relative to their current values, so show and hide calls must alternate.
     */
    private fun showBottomAppBar(bottomAppBar: BottomAppBar, floatingActionButton: FloatingActionButton) {
        bottomAppBar.visibility = View.VISIBLE
        bottomAppBar.performShow()

        floatingActionButton.show();

        setBottomButtonsVisibility(View.GONE)

        val heightDp = 53
        val heightPx = dpToPx(mapView.context, heightDp.toFloat())

        for (v in _compassImageViews) {
            // The cast requires the compass images to sit in a CoordinatorLayout. Any other parent
            // throws here.
            val params = v.layoutParams
            (params as CoordinatorLayout.LayoutParams).bottomMargin += heightPx
        }
        this.mapView.mapScaleBar.marginVertical += heightPx
        this.mapView.mapScaleBar.redrawScaleBar()

        this.bottomInset = heightPx
    }

    /**
     * Undoes showBottomAppBar by moving the compass and scale bar down by the same 53 dp and
     * setting bottomInset back to 0.
     */
    private fun hideBottomAppBar(bottomAppBar: BottomAppBar, floatingActionButton: FloatingActionButton) {
        bottomAppBar.visibility = View.GONE
        bottomAppBar.performShow()

        floatingActionButton.hide();

        setBottomButtonsVisibility(View.VISIBLE)

        val heightDp = 53
        val heightPx = dpToPx(mapView.context, heightDp.toFloat())

        for (v in _compassImageViews) {
            val params = v.layoutParams
            (params as CoordinatorLayout.LayoutParams).bottomMargin -= heightPx
        }
        this.mapView.mapScaleBar.marginVertical -= heightPx
        this.mapView.mapScaleBar.redrawScaleBar()

        this.bottomInset = 0
    }

    /**
     * Performs no cleanup of its own. Listeners and sources are released only by destroy().
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Redraws every layer in every group.
     */
    fun refresh() {
        this.mapView.layerManager.redrawLayers()
    }

    /**
     * Gives the scale bar feet and miles distances, using the localized format strings passed in.
     */
    private class LocalizedImperialUnitAdapter(val feetLabel: String, val milesLabel: String) : DistanceUnitAdapter {
        val METER_FOOT_RATIO = 0.3048

        val ONE_MILE = 5280

        /**
         * Candidate lengths in feet, listed in descending order. The largest, 5280 × 5000 =
         * 26,400,000, fits in an Int.
         */
        val SCALE_BAR_VALUES = intArrayOf(
            ONE_MILE * 5000,
            ONE_MILE * 2000,
            ONE_MILE * 1000,
            ONE_MILE * 500,
            ONE_MILE * 200,
            ONE_MILE * 100,
            ONE_MILE * 50,
            ONE_MILE * 20,
            ONE_MILE * 10,
            ONE_MILE * 5,
            ONE_MILE * 2,
            ONE_MILE,
            2000,
            1000,
            500,
            200,
            100,
            50,
            20,
            10,
            5,
            2,
            1
        )

        override fun getMeterRatio(): Double {
            return this.METER_FOOT_RATIO
        }

        override fun getScaleBarValues(): IntArray {
            return this.SCALE_BAR_VALUES
        }

        /**
         * Values under 5280 are formatted as feet with an Int argument. Larger values become whole
         * miles passed as a String. Example: 10560 gives "2", so the miles string must accept a
         * string argument.
         */
        override fun getScaleText(mapScaleValue: Int): String {
            return if (mapScaleValue < this.ONE_MILE) {
                String.format(feetLabel, mapScaleValue)
            } else {
                val miles = (mapScaleValue / this.ONE_MILE).toString()
                String.format(milesLabel, miles)
            }
        }
    }

    /**
     * Layer group ids, created in the constructor in this numeric order.
     */
    companion object {
        private const val BASEMAP_GROUP_ID = 0
        private const val MACHINE_BASEMAP_GROUP_ID = 1
        private const val GEOPACKAGE_GROUP_ID = 2
        private const val GEOGSF_GROUP_ID = 3
        private const val CAPTURE_GROUP_ID = 4
        private const val ALERT_HIGHLIGHT_GROUP_ID = 5
        private const val ALERT_BUFFER_GROUP_ID = 6
        private const val GOTO_GROUP_ID = 7
        private const val LOCATION_GROUP_ID = 8
        private const val MAP_DRAW_GROUP_ID = 9
        private const val LABEL_GROUP_ID = 10;
    }

}
