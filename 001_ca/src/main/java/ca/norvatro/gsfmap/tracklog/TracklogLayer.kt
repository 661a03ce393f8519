/*
 * Draws a map layer of machine tracklogs: the local machine's recorded track, stored tracks of
 * other machines, and icons with name labels at other machines' last known positions. On each draw
 * it turns the visible WGS84 area into a Web Mercator box and reads only features inside it that
 * started after a cutoff of "now minus N days". The on/off switches, day counts, hide list,
 * display mode and current points come from shared state in TracklogManager,
 * OtherMachinesTracklogManager, OtherMachinesLocationManager and LocationManager. Renderers and
 * icon symbols are initialized when the layer is built and released in onDestroy. setColor swaps
 * the two track renderers.
 */
package ca.norvatro.gsfmap.tracklog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.symbology.Font
import ca.norvatro.gsfmap.symbology.Labeling
import ca.norvatro.gsfmap.symbology.PictureMarkerSymbol
import ca.norvatro.gsfmap.symbology.SimpleRenderer
import ca.norvatro.gsfmap.symbology.TextSymbol
import ca.norvatro.gsfmap.symbology.TracklogSymbol
import mil.nga.geopackage.db.DateConverter
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.LineString
import org.mapsforge.core.model.LatLong
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * A layer that paints tracklogs and machine markers onto the map canvas; colorRGBA sets the colour
 * of the local machine's track.
 */
class TracklogLayer(
    val gsfMapView: GsfMapView,
    colorRGBA: IntArray
) :
    ExceptionHandlingLayer()
{
    companion object {
        /**
         * Used for both size arguments of every machine PictureMarkerSymbol.
         */
        private const val MACHINE_ICON_SIZE = 40.0
    }
    /**
     * Two renderers share one colour; the flag passed to TracklogSymbol is true for the one drawn
     * over tracks that belong to the current driver. Both are var because setColor replaces them.
     */
    private var _tracklogRenderer = SimpleRenderer(TracklogSymbol(colorRGBA, false))
    private var _tracklogRendererHighlight = SimpleRenderer(TracklogSymbol(colorRGBA, true))
    /**
     * Fallback icon when a machine type has no entry in _machineIconSymbols. The empty type string
     * falls to the else branch of getIconFromMachineType.
     */
    private val _defaultMachineIconSymbol: PictureMarkerSymbol = getPictureMarkerSymbol(gsfMapView.context, "").also { it.initialize(gsfMapView.context) }
    private val _machineIconSymbols =  mutableMapOf<String, PictureMarkerSymbol>()
    /**
     * Light grey text with a black background and halo, in 35-point Arial, used for other
     * machines' names.
     */
    private val _labelSymbol = TextSymbol(angle = null, backgroundColor = intArrayOf(0, 0, 0, 255), borderLineColor = null, borderLineSize = null, color = intArrayOf(200, 200, 200, 255), font = Font("", "Arial", 35.0, "", ""), haloColor = intArrayOf(0, 0, 0, 255), haloSize = 2.0, horizontalAlignment = null, kerning = null, verticalAlignment = null, xoffset = null, yoffset = null, rightToLeft = null)
    private val _labeling = Labeling("", 0.0, 0.0, _labelSymbol)

    init {
        _tracklogRenderer.initialize(gsfMapView.context)
        _tracklogRendererHighlight.initialize(gsfMapView.context)
        // Builds one symbol per listed type ahead of time, so drawing only needs a map lookup.
        // Keys are stored exactly as written here, and the lookup in drawOtherMachinesLocation
        // does not lowercase, so a type written "Skidder" would get the default icon.
        for (machineType in listOf("camion", "sand_truck", "usine", "wood_loader", "niveleuse",
            "pelle", "pickup", "scarificateur", "chargeuse", "loader", "track_loader", "abatteuse", "slasher",
            "delimber", "piling", "bulldozer", "feller_buncher", "flat_bed", "flat_truck", "tank_truck",
            "truck_trailer", "wood_truck", "skidder", "transporteur", "tractor", "6x6")) {
            _machineIconSymbols[machineType] = getPictureMarkerSymbol(gsfMapView.context, machineType).also { it.initialize(gsfMapView.context) }
        }
        _labeling.initialize(gsfMapView.context)
    }

    /**
     * Declared after the init block, and Kotlin runs initializers in declaration order, so init
     * must not use this converter.
     */
    private val _dateConverter: DateConverter = DateConverter.converter(GeoPackageDataType.DATETIME)


    /**
     * Each symbol carries its image as base64 PNG text. Callers must call initialize before
     * drawing with it, which both call sites do through also.
     */
    private fun getPictureMarkerSymbol(context: Context, machineType: String): PictureMarkerSymbol{
        return PictureMarkerSymbol(0.0,
            "",
            MACHINE_ICON_SIZE,
            drawableToBase64(context, getIconFromMachineType(machineType)),
            MACHINE_ICON_SIZE,
            0.0,
            0.0)
    }

    /**
     * inScaled = false decodes the resource at its stored pixel size rather than scaling it to
     * screen density. The PNG quality value has no effect because PNG is lossless.
     */
    private fun drawableToBase64(context: Context, id: Int): String{
        val options = BitmapFactory.Options();
        options.inScaled = false;
        val bitmap = BitmapFactory.decodeResource(context.resources, id, options)
        val byteArrayOutputStream = ByteArrayOutputStream()

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream .toByteArray()

        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    private fun getIconFromMachineType(machineType: String): Int{
        // Locale.ROOT keeps lowercasing the same on every device locale. Several types share one
        // drawable, and any unknown type, including "", maps to harvester_large.
        return when (machineType.lowercase(Locale.ROOT)) {
            "transporteur" -> R.drawable.forwarder_large
            "usine" -> R.drawable.loader_large
            "wood_loader" -> R.drawable.loader_large
            "wood_truck" -> R.drawable.transport_large
            "tank_truck" -> R.drawable.tank_truck_large
            "truck_trailer" -> R.drawable.truck_with_trailer_large
            "tractor" -> R.drawable.tractor_large
            "flat_truck" -> R.drawable.tank_truck_large
            "flat_bed" -> R.drawable.flat_bed_truck_large
            "sand_truck" -> R.drawable.heavy_hauler_large
            "loader" -> R.drawable.wheel_loader_large
            "track_loader" -> R.drawable.wheel_loader_large
            "feller_buncher" -> R.drawable.feller_buncher_large
            "skidder" -> R.drawable.skidder_large
            "bulldozer" -> R.drawable.bulldozer_large
            "camion" -> R.drawable.heavy_hauler_large
            "pelle" -> R.drawable.excavator_large
            "niveleuse" -> R.drawable.grader_large
            "6x6" -> R.drawable.tractor_large
            "pickup" -> R.drawable.farm_truck_large
            "scarificateur" -> R.drawable.cultivator_large
            "chargeuse" -> R.drawable.wheel_loader_large
            "delimber" -> R.drawable.harvester_large
            "piling" -> R.drawable.harvester_large
            "abatteuse" -> R.drawable.harvester_large
            "slasher" -> R.drawable.harvester_large
            else -> R.drawable.harvester_large
        }
    }

    /**
     * Each old renderer is destroyed before it is replaced, so its resources are released. The new
     * renderers are initialized with the application context instead of the view's context.
     */
    fun setColor(context: Context, colorRGBA: IntArray){
        _tracklogRenderer.destroy()
        _tracklogRendererHighlight.destroy()
        _tracklogRenderer = SimpleRenderer(TracklogSymbol(colorRGBA, false)).apply { initialize(context.applicationContext) }
        _tracklogRendererHighlight = SimpleRenderer(TracklogSymbol(colorRGBA, true)).apply { initialize(context.applicationContext) }
    }

    override fun onDraw(
        boundingBox: org.mapsforge.core.model.BoundingBox,
        zoomLevel: Byte,
        canvas: org.mapsforge.core.graphics.Canvas,
        topLeftPoint: org.mapsforge.core.model.Point
    ) {

        // Feature tables are queried in Web Mercator, so the WGS84 view bounds are projected
        // first.
        val boundingBoxWebMercator = Geometry.wgs84ToWebMercator(mil.nga.geopackage.BoundingBox(
            boundingBox.minLongitude,
            boundingBox.minLatitude,
            boundingBox.maxLongitude,
            boundingBox.maxLatitude
        ))

        // Cutoff is local time now minus daysToDisplay days. For example, with 3 days at noon,
        // only features whose START_TIMESTAMP is later than noon three days earlier pass the
        // query.
        val tracklogCutoffDate = Date.from(
            LocalDateTime.now().minus(TracklogManager.daysToDisplay.toLong(), ChronoUnit.DAYS)
                .atZone(ZoneId.systemDefault()).toInstant()
        )
        // The query compares the column against a string, so the date is formatted the way
        // GeoPackage stores DATETIME values.
        val tracklogCutoffDateString = _dateConverter.stringValue(tracklogCutoffDate)
        val otherTracklogCutoffDate = Date.from(
            LocalDateTime.now().minus(OtherMachinesTracklogManager.daysToDisplay.toLong(), ChronoUnit.DAYS)
                .atZone(ZoneId.systemDefault()).toInstant()
        )
        val otherTracklogCutoffDateString = _dateConverter.stringValue(otherTracklogCutoffDate)

        // The draw order sets the layering: other machines' tracks first, then this machine's
        // track on top, then other machines' icons and labels over both.
        if(OtherMachinesTracklogManager.showOtherMachinesTracklog)
            drawOtherMachinesTracklog(boundingBoxWebMercator, otherTracklogCutoffDateString, topLeftPoint, canvas)

        if(TracklogManager.showTracklog)
            drawTracklog(boundingBoxWebMercator, tracklogCutoffDateString, topLeftPoint, canvas)

        if(OtherMachinesTracklogManager.showOtherMachinesTracklog)
            drawOtherMachinesLocation(boundingBoxWebMercator, topLeftPoint, canvas)

    }

    private fun drawOtherMachinesTracklog(webMercatorBoundingBox: mil.nga.geopackage.BoundingBox, thresholdDateString: String?, topLeftPoint: org.mapsforge.core.model.Point, canvas: org.mapsforge.core.graphics.Canvas){
        // Only the GEOM, MACHINE and COLOR columns are read, and the spatial index limits rows to
        // the visible box. use closes the result set even if drawing throws.
        GeopackageManager.otherTracklineFeatureTable.featureTableIndex.queryFeatures(
            arrayOf("GEOM", "MACHINE", "COLOR"),
            webMercatorBoundingBox,
            "START_TIMESTAMP > ?",
            arrayOf(thresholdDateString)
        ).use { results ->
            val features = results.filter { f -> f.isValid && f.geometry != null && f.geometry.geometry != null }
            for (f in features) {
                val machineName = f.getValue("MACHINE").toString()
                val machineColor = f.getValue("COLOR").toString()
                // The ID joins name and colour, so two machines with the same name and different
                // colours can be told apart.
                val uniqueID = "$machineName#$machineColor"

                if(OtherMachinesTracklogManager.machineUniqueIDsToHide.contains(OtherMachinesTracklogManager.Companion.MachineEntry.getUniqueID(machineName, uniqueID))){
                    continue
                }
                else if(TracklogManager.machineName == machineName){ //skip tracklines of current machine
                    continue
                }

                val geom = f.geometry.geometry as mil.nga.sf.LineString
                // Styling comes from that table's own layer style, not from this layer's
                // renderers; with no renderer the row is silently skipped.
                GeopackageManager.otherTracklineFeatureTable.layerStyle.renderer?.drawShape(0.0, webMercatorBoundingBox, topLeftPoint, canvas, f, geom, 0.0)

            }
        }
    }

    private fun drawOtherMachinesLocation(webMercatorBoundingBox: mil.nga.geopackage.BoundingBox, topLeftPoint: org.mapsforge.core.model.Point, canvas: org.mapsforge.core.graphics.Canvas){
        for(otherMachineLocation in OtherMachinesLocationManager.otherMachinesLocation){
            // Skips a machine when any hidden ID begins with the built prefix.
            if(OtherMachinesTracklogManager.machineUniqueIDsToHide.any{ mid -> mid.startsWith(otherMachineLocation.machine + otherMachineLocation.machine + '#')}){
                continue
            }
            val symbol = _machineIconSymbols[otherMachineLocation.type] ?: _defaultMachineIconSymbol
            val geom = Geometry.wgs84ToWebMercator(mil.nga.sf.Point(otherMachineLocation.longitude, otherMachineLocation.latitude))
            // The Web Mercator coordinate is scaled linearly across the canvas size to get a pixel
            // position within the visible box.
            val pixelX = TileBoundingBoxUtils.getXPixel(canvas.width.toLong(), webMercatorBoundingBox, geom.x).toInt()
            val pixelY = TileBoundingBoxUtils.getYPixel(canvas.height.toLong(), webMercatorBoundingBox, geom.y).toInt()
            symbol.drawPoint(pixelX, pixelY, gsfMapView.heading.toDouble(), canvas)
            val heading = gsfMapView.heading
            // The label is offset around the icon by the map heading in degrees, turned into
            // radians and negated. With heading 0 the label lands 50 px right of the icon; with
            // heading 90 the angle is -π/2, so labelX is 0 and labelY is -60, and the label is
            // drawn 60 px below the icon.
            val angle: Double = -Math.PI * heading / 180
            val labelX = (50 * cos(angle)).toInt()
            val labelY = (60 * sin(angle)).toInt()
            _labeling.drawLabel(canvas, otherMachineLocation.machine, pixelX + labelX, pixelY - labelY, heading.toDouble())
      }
    }

    private fun drawTracklog(webMercatorBoundingBox: mil.nga.geopackage.BoundingBox, thresholdDateString: String?, topLeftPoint: org.mapsforge.core.model.Point, canvas: org.mapsforge.core.graphics.Canvas){

        // Copied so that adding the live position does not change TracklogManager.currentPoints.
        // The stored points are Web Mercator, so the last one is converted back to WGS84 below for
        // the distance check.
        val points = TracklogManager.currentPoints.toMutableList()

        //append the current position when it lies within 100 m of the last recorded point
        val currentLocation = LocationManager.currentLocation

        if(currentLocation != null) {
            val currentPoint = mil.nga.sf.Point(currentLocation.longitude, currentLocation.latitude)
            val currentPointWebMercator = Geometry.wgs84ToWebMercator(currentPoint)
            if(points.any()) {
                val lastDatabasePoint =  Geometry.webMercatorToWgs84(points.last())

                val a = LatLong(lastDatabasePoint.y, lastDatabasePoint.x)
                val b = LatLong(currentPoint.y, currentPoint.x)
                // Vincenty distance on the ellipsoid, in metres. A fix 40 m from the last point is
                // joined to the track; a fix 150 m away is left off, so no long segment is drawn
                // to it.
                val distanceMeters = a.vincentyDistance(b)

                if (distanceMeters < 100) {
                    points.add(currentPointWebMercator)
                }
            }
            else{
                // With no recorded points, the current position alone starts the track.
                points.add(currentPointWebMercator)
            }
        }

        GeopackageManager.tracklogFeatureTable.featureTableIndex.queryFeatures(
            arrayOf("GEOM", "OPERATOR"),
            webMercatorBoundingBox,
            "START_TIMESTAMP > ?",
            arrayOf(thresholdDateString)
        ).use { results ->
            val features = results.filter { f -> f.isValid && f.geometry != null && f.geometry.geometry != null }

            // Stored segments are drawn first, so the live points drawn after them end up on top.
            // Any display type other than Point or Line draws nothing.
            when(TracklogManager.displayType) {
                DisplayType.Point -> {
                   drawAsPoint(features, webMercatorBoundingBox, topLeftPoint, canvas)
                }
                DisplayType.Line -> {
                   drawAsLine(features, webMercatorBoundingBox, topLeftPoint, canvas)
                }
                else -> {}
            }
        }

        when(TracklogManager.displayType) {
            DisplayType.Point -> {
                for (pt in points) {
                    // In point mode every live point is highlighted, because the live track always
                    // belongs to the current session. Here the highlight is drawn beneath the
                    // normal symbol, while in line mode it is drawn above.
                    _tracklogRendererHighlight.drawShape(0.0, webMercatorBoundingBox, topLeftPoint, canvas, mapOf(), pt, 0.0)
                    _tracklogRenderer.drawShape(0.0, webMercatorBoundingBox, topLeftPoint, canvas, mapOf(), pt, 0.0)
                }
            }
            DisplayType.Line -> {
                // A new LineString is built for each renderer call from the same list, which can
                // hold zero or one point when there is no history.
                _tracklogRenderer.drawShape(0.0, webMercatorBoundingBox, topLeftPoint, canvas, mapOf(), LineString(points), 0.0)
                _tracklogRendererHighlight.drawShape(0.0, webMercatorBoundingBox, topLeftPoint, canvas, mapOf(), LineString(points), 0.0)
            }
            else -> {}
        }
    }

    /**
     * Splits each stored segment into its vertices and draws each one. The highlight goes
     * underneath only for rows whose OPERATOR equals the current driver name.
     */
    private fun drawAsPoint(features: List<FeatureRow>, webMercatorBoundingBox: mil.nga.geopackage.BoundingBox, origin: org.mapsforge.core.model.Point, canvas: org.mapsforge.core.graphics.Canvas) {
        for (f in features) {
            val geom = f.geometry.geometry as mil.nga.sf.LineString
            for (pt in geom.points) {
                if (f.getValue("OPERATOR") == TracklogManager.driverName) { //highlight points for current driver
                    _tracklogRendererHighlight.drawShape(0.0, webMercatorBoundingBox, origin, canvas, f, pt, 0.0)
                }

                _tracklogRenderer.drawShape(0.0, webMercatorBoundingBox, origin, canvas, f, pt, 0.0)
            }
        }
    }

    /**
     * Draws each stored segment whole, adding the highlight over it when the row's OPERATOR
     * matches the current driver name.
     */
    private fun drawAsLine(features: List<FeatureRow>, webMercatorBoundingBox: mil.nga.geopackage.BoundingBox, origin: org.mapsforge.core.model.Point, canvas: org.mapsforge.core.graphics.Canvas){
        for (f in features) {
            val geom = f.geometry.geometry as mil.nga.sf.LineString
            _tracklogRenderer.drawShape(0.0, webMercatorBoundingBox, origin, canvas, f, geom, 0.0)
            if(f.getValue("OPERATOR") == TracklogManager.driverName){ //highlight lines for current driver
                _tracklogRendererHighlight.drawShape(0.0, webMercatorBoundingBox, origin, canvas, f, geom, 0.0)
            }
        }
    }

    /**
     * Releases both track renderers and every icon symbol created in init, including the default
     * one, which is kept outside the map.
     */
    override fun onDestroy() {
        super.onDestroy()
        _tracklogRenderer.destroy()
        _tracklogRendererHighlight.destroy()
        _defaultMachineIconSymbol.destroy()
        for(iconSymbol in _machineIconSymbols.values){
            iconSymbol.destroy()
        }
    }


}
