package ca.norvatro.gsfmap.symbology

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.modules.SerializersModule
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackageException
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.Geometry
import mil.nga.sf.GeometryCollection
import mil.nga.sf.GeometryType
import mil.nga.sf.LineString
import mil.nga.sf.MultiLineString
import mil.nga.sf.MultiPoint
import mil.nga.sf.MultiPolygon
import mil.nga.sf.Point
import mil.nga.sf.Polygon
import mil.nga.sf.proj.GeometryTransform
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

@Serializable
sealed class Renderer {
    companion object {
        private val _symbolSerializer =
            object : JsonContentPolymorphicSerializer<Symbol>(Symbol::class) {
                override fun selectDeserializer(element: JsonElement) = Symbol.serializer()
            }

        val module: SerializersModule = SerializersModule {
            // Used when a Symbol's type discriminator is missing or not registered, so such
            // symbols are read instead of failing.
            polymorphicDefaultDeserializer(Symbol::class) {defaultSymbolDeserializer(it)}
        }

        private val _jsonParser = Json { jsonParserConfig(this) }

        /**
         * An empty string means no renderer and gives null. Anything else, including whitespace
         * only, goes to the parser, and bad JSON throws.
         */
        @Throws(SerializationException::class)
        fun fromJson(rendererJson: String): Renderer? {
            if (rendererJson.isEmpty())
                return null

            return _jsonParser.decodeFromString(serializer(), rendererJson)
        }
    }

    /**
     * One path is shared by every line and polygon this renderer draws. Each prepare step clears
     * it before filling it, so drawShape calls on one instance must not overlap, or one shape's
     * points would end up in another's path.
     */
    private val _path = AndroidGraphicFactory.INSTANCE.createPath()
    /**
     * When null, every label method below does nothing.
     */
    var labeling: Labeling? = null

    abstract fun initialize(context: Context)
    abstract fun destroy()
    abstract fun getMaxDrawOverlay(): Float
    abstract fun getPointLabelOffset(attributes: Map<String, Any?>): Int
    abstract fun getPointLabelOffset(featureRow: FeatureRow): Int
    abstract fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas,
        attributes: Map<String, Any?>?,
    ): Boolean
    abstract fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas,
        featureRow: FeatureRow,
    ): Boolean
    abstract fun getInvertedRenderer(): Renderer

    abstract fun attributeNeeded(): String?
    abstract fun drawPolyline(path: Path, canvas: Canvas, attributes: Map<String, Any?>?): Boolean
    abstract fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean
    abstract fun drawPolygon(
        path: Path,
        canvas: Canvas,
        attributes: Map<String, Any?>?,
        origin: org.mapsforge.core.model.Point,
    ): Boolean
    abstract fun drawPolygon(
        path: Path,
        canvas: Canvas,
        featureRow: FeatureRow,
        origin: org.mapsforge.core.model.Point,
    ): Boolean

    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        point: Point,
        rotation: Double,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int,
    ) {
        labeling?.drawLabelIfNeeded(
            canvas, featureRow, point, rotation, transform, boundingBox, tileWidth, tileHeight
        )
    }

    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        geometry: Geometry,
        rotation: Double,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int,
    ) {
        labeling?.drawLabelIfNeeded(
            canvas, featureRow, geometry, rotation, transform, boundingBox, tileWidth, tileHeight
        )
    }

    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        x: Int,
        y: Int,
        rotation: Double,
    ) {
        labeling?.drawLabelIfNeeded(
            canvas, featureRow, x, y, rotation
        )
    }

    fun drawLabel(
        canvas: Canvas,
        label: String,
        x: Int,
        y: Int,
        mapRotation: Double,
    ) {
        labeling?.drawLabel(
            canvas, label, x, y, mapRotation
        )
    }

    /**
     * @param simplifyTolerance
     *            simplify tolerance in decimal degrees
     * @param boundingBox
     *            tile box
     * @param origin
     *            origin passed on to polygon drawing
     * @param canvas
     *            target canvas
     * @param featureRow
     *            feature row containing the geometry and feature attributes
     * @param geometry
     *            Simple Features Geometry
     */
    fun drawShape(
        simplifyTolerance: Double,
        boundingBox: BoundingBox,
        origin: org.mapsforge.core.model.Point,
        canvas: Canvas,
        featureRow: FeatureRow,
        geometry: Geometry,
        mapRotation: Double,
    ) {
        // Dispatch goes by the reported geometry type, not the Kotlin class, so each cast below
        // depends on the two agreeing. Rotation is used only by points; origin is used only by
        // polygons.
        when (geometry.geometryType) {
            GeometryType.POINT -> drawPoint(
                boundingBox,
                canvas,
                geometry as Point,
                mapRotation,
                featureRow,
            )

            GeometryType.MULTIPOINT -> {
                val multiPoint = geometry as MultiPoint
                // Every point in a multipoint is drawn on its own, with the same attributes and
                // rotation.
                for (point in multiPoint.points) {
                    drawPoint(boundingBox, canvas, point, mapRotation, featureRow)
                }
            }

            // A circular string is a LineString subtype here, so it is drawn as straight segments
            // between its stored points.
            GeometryType.LINESTRING, GeometryType.CIRCULARSTRING -> {
                prepareLinePath(
                    geometry,
                    simplifyTolerance,
                    boundingBox,
                    canvas,
                )
                drawPolyline(canvas, _path, featureRow)
            }

            // All member lines go into one path and are styled by a single drawPolyline call. Each
            // member starts its own subpath, so members are never joined to each other.
            GeometryType.MULTILINESTRING -> {
                prepareMultiLinePath(
                    geometry,
                    simplifyTolerance,
                    boundingBox,
                    canvas,
                )
                drawPolyline(canvas, _path, featureRow)
            }

            GeometryType.POLYGON, GeometryType.TRIANGLE -> {
                preparePolygonPath(
                    geometry,
                    simplifyTolerance,
                    boundingBox,
                    canvas,
                )
                drawPolygon(canvas, _path, featureRow, origin)
            }

            // All member polygons share one path and one drawPolygon call.
            GeometryType.MULTIPOLYGON -> {
                prepareMultiPolygonPath(
                    geometry,
                    simplifyTolerance,
                    boundingBox,
                    canvas,
                )
                drawPolygon(canvas, _path, featureRow, origin)
            }

            // Each member is dispatched again. Every line or polygon member clears the shared
            // path, so members are drawn one after another, never merged. Nested collections
            // recurse.
            GeometryType.GEOMETRYCOLLECTION -> {
                val collection = geometry as GeometryCollection<*>
                for (sfGeometry in collection.geometries) {
                    drawShape(
                        simplifyTolerance,
                        boundingBox,
                        origin,
                        canvas,
                        featureRow,
                        sfGeometry,
                        mapRotation,
                    )
                }
            }

            // Compound curves are skipped without drawing. Any type not listed above throws
            // instead.
            GeometryType.COMPOUNDCURVE -> {}
            else -> throw GeoPackageException(
                "Unsupported Geometry Type: " + geometry.geometryType.getName(),
            )
        }
    }


    /**
     * @param simplifyTolerance
     *            simplify tolerance in decimal degrees
     * @param boundingBox
     *            tile box
     * @param origin
     *            origin passed on to polygon drawing
     * @param canvas
     *            target canvas
     * @param attributes
     *            feature attributes
     * @param geometry
     *            Simple Features Geometry
     */
    fun drawShape(
        simplifyTolerance: Double,
        boundingBox: BoundingBox,
        origin: org.mapsforge.core.model.Point,
        canvas: Canvas,
        attributes: Map<String, Any?>,
        geometry: Geometry,
        mapRotation: Double,
    ) {
        // Same dispatch as the FeatureRow overload, but styling reads from a plain attribute map.
        when (geometry.geometryType) {
            GeometryType.POINT -> drawPoint(
                boundingBox,
                canvas,
                geometry as Point,
                mapRotation,
                attributes,
            )

            GeometryType.MULTIPOINT -> {
                val multiPoint = geometry as MultiPoint
                for (point in multiPoint.points) {
                    drawPoint(
                        boundingBox,
                        canvas,
                        point,
                        mapRotation,
                        attributes,
                    )
                }
            }

            GeometryType.LINESTRING, GeometryType.CIRCULARSTRING -> {
                prepareLinePath(
                    geometry,
                    simplifyTolerance,
                    boundingBox,
                    canvas,
                )
                drawPolyline(
                    canvas, _path,
                    attributes,
                )
            }

            GeometryType.MULTILINESTRING -> {
                prepareMultiLinePath(
                    geometry,
                    simplifyTolerance,
                    boundingBox,
                    canvas,
                )
                drawPolyline(
                    canvas, _path,
                    attributes,
                )
            }

            GeometryType.POLYGON, GeometryType.TRIANGLE -> {
                preparePolygonPath(
                    geometry,
                    simplifyTolerance,
                    boundingBox,
                    canvas,
                )
                drawPolygon(
                    canvas, _path,
                    attributes,
                    origin,
                )
            }

            GeometryType.MULTIPOLYGON -> {
                prepareMultiPolygonPath(
                    geometry,
                    simplifyTolerance,
                    boundingBox,
                    canvas,
                )
                drawPolygon(
                    canvas, _path,
                    attributes,
                    origin,
                )
            }

            GeometryType.GEOMETRYCOLLECTION -> {
                val collection = geometry as GeometryCollection<*>
                for (sfGeometry in collection.geometries) {
                    drawShape(
                        simplifyTolerance,
                        boundingBox,
                        origin,
                        canvas,
                        attributes,
                        sfGeometry,
                        mapRotation,
                    )
                }
            }

            // Compound curves are skipped. Unlisted types throw.
            GeometryType.COMPOUNDCURVE -> {}
            else -> throw GeoPackageException(
                "Unsupported Geometry Type: " + geometry.geometryType.getName(),
            )
        }
    }


    /**
     * Prepare the multipolygon path
     *
     * @param geometry
     * Simple Features Geometry
     * @param simplifyTolerance
     * tolerance in decimal degrees
     * @param tileBoundingBox
     * tile box
     * @param canvas
     * target canvas
     */
    private fun prepareMultiPolygonPath(
        geometry: Geometry,
        simplifyTolerance: Double,
        tileBoundingBox: BoundingBox,
        canvas: Canvas,
    ) {
        _path.clear()
        val multiPolygon = geometry as MultiPolygon
        for (polygon in multiPolygon.polygons) {
            addPolygon(
                simplifyTolerance,
                tileBoundingBox,
                _path,
                polygon,
                canvas,
            )
        }
    }

    /**
     * Prepare the linestring path
     *
     * @param geometry
     * Simple Features Geometry
     * @param simplifyTolerance
     * tolerance in decimal degrees
     * @param tileBoundingBox
     * tile box
     * @param canvas
     * target canvas
     */
    private fun prepareLinePath(
        geometry: Geometry,
        simplifyTolerance: Double,
        tileBoundingBox: BoundingBox,
        canvas: Canvas,
    ) {
        _path.clear()
        addLineString(
            simplifyTolerance,
            tileBoundingBox,
            _path,
            geometry as LineString,
            canvas,
        )
    }

    /**
     * Prepare the polygon path
     *
     * @param geometry
     * Simple Features Geometry
     * @param simplifyTolerance
     * tolerance in decimal degrees
     * @param tileBoundingBox
     * tile box
     * @param canvas
     * target canvas
     */
    private fun preparePolygonPath(
        geometry: Geometry,
        simplifyTolerance: Double,
        tileBoundingBox: BoundingBox,
        canvas: Canvas,
    ) {
        _path.clear()
        addPolygon(
            simplifyTolerance,
            tileBoundingBox,
            _path,
            geometry as Polygon,
            canvas,
        )
    }

    /**
     * Prepare the multi line path
     *
     * @param geometry
     * Simple Features Geometry
     * @param simplifyTolerance
     * tolerance in decimal degrees
     * @param tileBoundingBox
     * tile box
     * @param canvas
     * target canvas
     */
    private fun prepareMultiLinePath(
        geometry: Geometry,
        simplifyTolerance: Double,
        tileBoundingBox: BoundingBox,
        canvas: Canvas,
    ) {
        _path.clear()
        val multiLineString = geometry as MultiLineString
        for (lineString in multiLineString.lineStrings) {
            addLineString(
                simplifyTolerance,
                tileBoundingBox,
                _path,
                lineString,
                canvas,
            )
        }
    }

    /**
     * Draw the point geometry
     *
     * @param tileBoundingBox
     * tile box
     * @param canvas
     * target canvas
     * @param point
     * Simple Features point
     * @param featureRow
     * feature row
     */
    private fun drawPoint(
        tileBoundingBox: BoundingBox,
        canvas: Canvas,
        point: Point,
        mapRotation: Double,
        featureRow: FeatureRow,
    ) {
        // Pixel coordinates are cut to Int by truncation toward zero. For example, 127.9 becomes
        // 127 and -0.5 becomes 0.
        val coordinates = getXYPixels(canvas, tileBoundingBox, point)
        drawPoint(
            coordinates.first.toInt(),
            coordinates.second.toInt(),
            mapRotation,
            canvas, featureRow,
        )
    }

    /**
     * Draw the point geometry
     *
     * @param tileBoundingBox
     * tile box
     * @param canvas
     * target canvas
     * @param point
     * Simple Features point
     * @param attributes
     * feature attributes
     */
    private fun drawPoint(
        tileBoundingBox: BoundingBox,
        canvas: Canvas,
        point: Point,
        mapRotation: Double,
        attributes: Map<String, Any?>,
    ) {
        val coordinates = getXYPixels(canvas, tileBoundingBox, point)
        drawPoint(
            coordinates.first.toInt(),
            coordinates.second.toInt(),
            mapRotation,
            canvas, attributes,
        )
    }

    /**
     * Get the middle point from the line string
     *
     * @param lineString
     * Simple Features line string
     * @return point
     */
    private fun getMiddlePoint(lineString: LineString): Point? {
        var point: Point? = null

        val numPoints = lineString.numPoints()
        if (numPoints >= 2) {
            val index = numPoints / 2
            val firstPoint = lineString.getPoint(index)
            val secondPoint = lineString.getPoint(index - 1)
            val longitude = (firstPoint.x + secondPoint.x) / 2f
            val latitude = (firstPoint.y + secondPoint.y) / 2f
            point = Point(longitude.toDouble(), latitude.toDouble())
        }

        return point
    }

    /**
     * Draw the polyline
     *
     * @param canvas
     * target canvas
     * @param path
     * path
     * @param featureRow
     * feature row
     */
    private fun drawPolyline(
        canvas: Canvas,
        path: Path,
        featureRow: FeatureRow,
    ) { drawPolyline(path, canvas, featureRow) }

    /**
     * Draw the polyline
     *
     * @param canvas
     * target canvas
     * @param path
     * path
     * @param attributes
     * feature attributes
     */
    private fun drawPolyline(
        canvas: Canvas,
        path: Path,
        attributes: Map<String, Any?>,
    ) { drawPolyline(path, canvas, attributes) }

    /**
     * Draw the polygon
     *
     * @param canvas
     * target canvas
     * @param origin
     * origin passed on to polygon drawing
     * @param path
     * path
     * @param featureRow
     * feature row
     */
    private fun drawPolygon(
        canvas: Canvas,
        path: Path,
        featureRow: FeatureRow,
        origin: org.mapsforge.core.model.Point,
    ) { drawPolygon(path, canvas, featureRow, origin) }

    /**
     * Draw the polygon
     *
     * @param canvas
     * target canvas
     * @param origin
     * origin passed on to polygon drawing
     * @param path
     * path
     * @param attributes
     * feature attributes
     */
    private fun drawPolygon(
        canvas: Canvas,
        path: Path,
        attributes: Map<String, Any?>,
        origin: org.mapsforge.core.model.Point,
    ) { drawPolygon(path, canvas, attributes, origin) }

    /**
     * Add a line string to the path
     *
     * @param simplifyTolerance
     * simplify tolerance in decimal degrees
     * @param tileBoundingBox
     * tile bounding box
     * @param path
     * path
     * @param lineString
     * Simple Features line string
     * @param canvas
     * target canvas
     */
    private fun addLineString(
        simplifyTolerance: Double,
        tileBoundingBox: BoundingBox,
        path: Path,
        lineString: LineString,
        canvas: Canvas,
    ) {
        val points = lineString.points
        // A line with fewer than two points adds nothing to the path, because it has no segment to
        // draw.
        if (points.size >= 2) {
            for (i in points.indices) {
                val point = points[i]
                val coordinates = getXYPixels(canvas, tileBoundingBox, point)
                val x = coordinates.first
                val y = coordinates.second
                // moveTo starts a new subpath. Without it, a second line would be joined to the
                // end of the previous one.
                if (i == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
            }
        }
    }

    /**
     * Add a polygon to the path
     *
     * @param simplifyTolerance
     * simplify tolerance in decimal degrees
     * @param tileBoundingBox
     * tile bounding box
     * @param polygon
     * Simple Features polygon
     * @param canvas
     * target canvas
     */
    private fun addPolygon(
        simplifyTolerance: Double,
        tileBoundingBox: BoundingBox,
        path: Path,
        polygon: Polygon,
        canvas: Canvas,
    ) {
        val rings = polygon.rings
        // A polygon with no rings, or whose outer ring has fewer than two points, adds nothing.
        // Its holes are then skipped too, even if they are valid.
        if (rings.isNotEmpty()) {
            val ring = rings[0]
            val points = ring.points
            if (points.size >= 2) {
                addRing(
                    simplifyTolerance,
                    tileBoundingBox,
                    path,
                    points,
                    canvas,
                )
                // Holes are added as separate closed subpaths after the outer ring. Any hole with
                // fewer than two points is skipped.
                for (i in 1 until rings.size) {
                    val hole = rings[i]
                    val holePoints = hole.points
                    if (holePoints.size >= 2) {
                        addRing(
                            simplifyTolerance,
                            tileBoundingBox,
                            path,
                            holePoints,
                            canvas,
                        )
                    }
                }
            }
        }
    }

    /**
     * Add a ring to the path
     *
     * @param simplifyTolerance
     * simplify tolerance in decimal degrees
     * @param tileBoundingBox
     * tile bounding box
     * @param path
     * path
     * @param points
     * polygon ring points
     * @param canvas
     * target canvas
     */
    private fun addRing(
        simplifyTolerance: Double,
        tileBoundingBox: BoundingBox,
        path: Path,
        points: List<Point>,
        canvas: Canvas,
    ) {
        for (i in points.indices) {
            val point = points[i]
            val coordinates = getXYPixels(canvas, tileBoundingBox, point)
            val x = coordinates.first
            val y = coordinates.second
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        // Closing joins the last point back to the first, so a ring that already repeats its first
        // point just gets a zero-length closing segment.
        path.close()
    }

    /**
     * Get the canvas x and y coordinates from the lat lon coordinates
     *
     * @param canvas
     * target canvas
     * @param tileBoundingBox
     * tile bounding box
     * @param geoPackageGeometry
     * Simple Features point
     * @return x and y
     */
    private fun getXYPixels(
        canvas: Canvas,
        tileBoundingBox: BoundingBox,
        geoPackageGeometry: Point,
    ): Pair<Float, Float> {
        // The canvas size is taken as the tile size, so the bounding box is stretched over the
        // whole canvas.
        val tileWidth = canvas.width
        val tileHeight = canvas.height
        // x grows left to right across the box. With a box from 0 to 10, a width of 256 and x = 5,
        // the pixel is 128.
        val x = TileBoundingBoxUtils.getXPixel(
            tileWidth.toLong(),
            tileBoundingBox,
            geoPackageGeometry.x,
        )
        // y grows downward from the box's top edge. With a box from 0 to 10, a height of 256 and y
        // = 7.5, the pixel is 64. Points outside the box give pixels outside the canvas and are
        // not clipped here.
        val y = TileBoundingBoxUtils.getYPixel(
            tileHeight.toLong(),
            tileBoundingBox,
            geoPackageGeometry.y,
        )
        return Pair(x, y)
    }
}
