/*
 * Draws the device position on a mapsforge map as an icon marker plus a circle, fed by a listener
 * registered with LocationManager. Each location update runs under the layer's lock. It moves the
 * marker and circle, switches between the dot, rotated arrow and no-fix icons, may recenter or
 * rotate the map, and then requests a redraw. onDraw paints only while isMyLocationEnabled is set;
 * enableMyLocation sets it and disableMyLocation clears it. The three icon bitmaps hold an extra
 * reference count from construction until onDestroy.
 */
package ca.norvatro.gsfmap.location

import android.content.Context
import android.graphics.Color
import android.location.Location
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import ca.norvatro.gsfmap.CustomRotateView
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.R
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.model.MapViewPosition

class LocationLayer(
        context: Context,
        private val gsfMapView: GsfMapView,
        private val mapViewPosition: MapViewPosition,
        private val rotateView: CustomRotateView) : ExceptionHandlingLayer() {
    companion object {
        /**
         * Speeds below this, in km/h, keep the plain dot icon: 2 km/h shows the dot, while 3 km/h
         * shows the arrow.
         */
        private const val MINIMUM_SPEED_IN_KPH_FOR_ARROW_ICON = 3

        fun locationToLatLong(location: Location): LatLong {
            return LatLong(location.latitude, location.longitude)
        }
    }

    /**
     * Written only by the location listener; stays null until the first non-null fix, and a null
     * update leaves it unchanged.
     */
    @get:Synchronized
    var lastLocation: Location? = null
        private set

    @get:Synchronized
    var isMyLocationEnabled = false
        private set

    @get:Synchronized
    @set:Synchronized
    var isSnapToLocationEnabled = false

    /**
     * Pauses both recentering and bearing rotation without clearing isSnapToLocationEnabled.
     */
    @get:Synchronized @set:Synchronized
    var suspendSnapToLocation = false

    /**
     * Has effect only while snapping is on and not suspended, and only when the arrow icon is
     * chosen.
     */
    var rotateMapToBearing = false

    private val _displayDensity = context.resources.displayMetrics.density
    /**
     * Sizes are dp scaled by density: at density 2.0 the dot is 80 by 80 pixels and the 50 dp
     * arrow is 100 by 100.
     */
    private val _bitmapLocation: AndroidBitmap by lazy {
        val drawable = AppCompatResources.getDrawable(context, R.drawable.sdk_gps_location)
        val bitmap = drawable!!.toBitmap((40f * _displayDensity).toInt(), (40f * _displayDensity).toInt())
        AndroidBitmap(bitmap)
    }

    private val _bitmapLocationArrow: AndroidBitmap by lazy {
        val drawable = AppCompatResources.getDrawable(context, R.drawable.sdk_gps_navigation_redarrow)
        val bitmap = drawable!!.toBitmap((50f * _displayDensity).toInt(), (50f * _displayDensity).toInt())
        AndroidBitmap(bitmap)
    }

    private val _bitmapLocationNoFix: AndroidBitmap by lazy {
        val drawable = AppCompatResources.getDrawable(context, R.drawable.sdk_gps_locationred)
        val bitmap = drawable!!.toBitmap((40f * _displayDensity).toInt(), (40f * _displayDensity).toInt())
        AndroidBitmap(bitmap)
    }

    /**
     * The marker and circle start with no position, so nothing is placed until the listener
     * delivers a fix.
     */
    private val _marker: LocationMarker = LocationMarker(null, _bitmapLocation, 0, 0)
    /**
     * The fill is nearly transparent (alpha 0.05) and the 5-pixel outline is opaque in the same
     * blue.
     */
    private val _circle: Circle = Circle(null, LocationManager.bufferSize,
            AndroidGraphicFactory.INSTANCE.createPaint().apply {
                color = Color.argb(0.05f, 0.2f, 0.6f, 0.92f)
                setStyle(Style.FILL)
            },
            AndroidGraphicFactory.INSTANCE.createPaint().apply {
                color = Color.argb(1.0f, 0.2f, 0.6f, 0.92f)
                setStyle(Style.STROKE)
                strokeWidth = 5f
            }
    )

    /**
     * Holding the layer's monitor keeps the synchronized onDraw from seeing a half-updated marker
     * and circle. A null location means no fix: the red icon is shown and the circle is hidden,
     * but the marker keeps its last position.
     */
    private val _locationChangedListener = { location: Location? ->
        synchronized(this@LocationLayer) {
            if (location == null) {
                _marker.setBitmap(_bitmapLocationNoFix)
                _circle.setLatLong(null)
            } else {
                lastLocation = location
                val latLong = locationToLatLong(location)
                if (LocationManager.useBuffer) {
                    _circle.setLatLong(latLong)
                } else {
                    _circle.setLatLong(null)
                }

                _marker.latLong = latLong

                //Center the map onto the new location
                if (isSnapToLocationEnabled && !suspendSnapToLocation) {
                    mapViewPosition.center = latLong
                }

                //if moving fast enough, switch to the arrow icon
                val bearing = LocationManager.currentBearing
                val speed = LocationManager.currentSpeedInKMh
                // The arrow needs both a bearing and a speed; if either is missing, the dot is
                // used.
                if (bearing == null || speed == null || speed < MINIMUM_SPEED_IN_KPH_FOR_ARROW_ICON) {
                    _marker.setBitmap(_bitmapLocation)
                } else {
                    _marker.setBitmap(_bitmapLocationArrow)
                    _marker.rotation = bearing.toFloat()

                    if (isSnapToLocationEnabled && rotateMapToBearing && !suspendSnapToLocation) {
                        gsfMapView.heading = bearing.toFloat()
                        rotateView.inputHeading = bearing.toFloat()
                    }
                }
            }
            // The radius is refreshed on every event, including no-fix ones, so a changed
            // bufferSize shows on the next update.
            _circle.radius = LocationManager.bufferSize
            requestRedraw()  /* trigger redrawing */
        }
    }

    init {
        // The listener is registered here regardless, but onDraw draws nothing until
        // enableMyLocation sets the flag.
        LocationManager.registerLocationChangedListener(_locationChangedListener)

        //Up ref counts on the bitmaps; released in onDestroy.
        _bitmapLocation.incrementRefCount()
        _bitmapLocationArrow.incrementRefCount()
        _bitmapLocationNoFix.incrementRefCount()
    }

    fun disableMyLocation() {
        // The flag is read and cleared in one locked step, so only a caller that saw it enabled
        // unregisters.
        val wasEnabled = synchronized(this) {
            val enabled = isMyLocationEnabled
            isMyLocationEnabled = false
            enabled
        }
        // Unregistered outside the layer lock, since the listener takes that lock during delivery.
        if (wasEnabled) {
            LocationManager.unregisterLocationChangedListener(_locationChangedListener)
        }
    }

    @Synchronized
    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {
        if (!isMyLocationEnabled) return
        _circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint)
        _marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint)
    }

    fun enableMyLocation(): Boolean {
        // enableBestAvailableProvider returns true in every path, so this always returns true
        // after giving both drawables the layer's display model.
        if (!enableBestAvailableProvider()) return false
        synchronized(this) {
            _circle.displayModel = displayModel
            _marker.displayModel = displayModel
        }
        return true
    }

    /**
     * Releases the bitmap references taken in init. The listener is unregistered even if
     * my-location was never enabled, because init registered it anyway.
     */
    override fun onDestroy() {
        _circle.onDestroy()
        _marker.onDestroy()
        _bitmapLocation.decrementRefCount()
        _bitmapLocationArrow.decrementRefCount()
        _bitmapLocationNoFix.decrementRefCount()
        disableMyLocation()
        LocationManager.unregisterLocationChangedListener(_locationChangedListener)
    }

    /**
     * Removes any existing registration before adding the listener again, and only then marks the
     * layer enabled.
     */
    private fun enableBestAvailableProvider(): Boolean {
        disableMyLocation()
        LocationManager.unregisterLocationChangedListener(_locationChangedListener)
        LocationManager.registerLocationChangedListener(_locationChangedListener)
        synchronized(this) {
            isMyLocationEnabled = true
        }
        return true
    }
}
