package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path

import kotlinx.serialization.Serializable

import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.sf.Geometry
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform

/**
 * Subclasses such as PictureMarkerSymbol are picked during deserialization by their SerialName
 * type value, e.g. "esriPMS".
 */
@Serializable
sealed class Renderer {

    /**
     * When null, every drawLabelIfNeeded overload does nothing, so features draw without labels.
     */
    var labeling: Labeling? = null

    /**
     * The maximum amount the drawing can extend the geometries bounds when
     * drawn
     */
    abstract val maxDrawOverlay: Float

    /**
     * Needs a Context for display density. In PictureMarkerSymbol, maxDrawOverlay is only set
     * here, so callers should initialize before they read it to pad geometry bounds.
     */
    abstract fun initialize(context: Context)

    /**
     * Draw the point on the canvas
     *
     * @param x     x coordinate on canvas
     * @param y     y coordinate on canvas
     * @param tileWidth canvas pixel width
     * @param tileHeight canvas pixel height
     * @param canvas canvas
     * @param featureRow feature row
     * @return true if drawn on the canvas
     */
    abstract fun drawPoint(
        x: Float,
        y: Float,
        tileWidth: Int,
        tileHeight: Int,
        canvas: Canvas?,
        featureRow: FeatureRow
    ): Boolean

    /**
     * Draw the polyline on the canvas
     *
     * @param path  polyline path
     * @param canvas canvas
     * @param featureRow feature row
     * @return true if drawn on the canvas
     */
    abstract fun drawPolyline(
        path: Path,
        canvas: Canvas?,
        featureRow: FeatureRow
    ): Boolean

    /**
     * Draw the polygon on the canvas
     *
     * @param path  polygon path
     * @param canvas canvas
     * @param featureRow feature row
     * @return true if drawn on the canvas
     */
    abstract fun drawPolygon(
        path: Path,
        canvas: Canvas?,
        featureRow: FeatureRow?
    ): Boolean

    /**
     * Draw the label for the feature geometry on the canvas
     *
     * @param canvas          tile canvas
     * @param featureRow      feature row
     * @param geometry        geometry
     * @param transform       projection transform
     * @param boundingBox     bounding box
     * @param tileWidth       tile canvas width
     * @param tileHeight      tile canvas height
     */
    fun drawLabelIfNeeded(
        canvas: Canvas,
        featureRow: FeatureRow,
        geometry: Geometry,
        transform: GeometryTransform,
        boundingBox: BoundingBox,
        tileWidth: Int,
        tileHeight: Int
    ) {
        // This overload passes the whole geometry with its projection transform and tile bounds,
        // leaving label placement to the labeling.
        labeling?.drawLabelIfNeeded(
            canvas,
            featureRow,
            geometry,
            transform,
            boundingBox,
            tileWidth,
            tileHeight
        )
    }

    /**
     * Draw the label for the feature projected point on the canvas
     *
     * @param canvas          tile canvas
     * @param featureRow      feature row
     * @param point           point
     * @param transform       projection transform
     * @param boundingBox     bounding box
     * @param tileWidth       tile canvas width
     * @param tileHeight      tile canvas height
     */
    fun drawLabelIfNeeded(
        canvas: Canvas, featureRow: FeatureRow, point: Point,
        transform: GeometryTransform, boundingBox: BoundingBox, tileWidth: Int,
        tileHeight: Int
    ) {
        // Same as the geometry overload, but for a single projected point.
        labeling?.drawLabelIfNeeded(
            canvas,
            featureRow,
            point,
            transform,
            boundingBox,
            tileWidth,
            tileHeight
        )
    }

    /**
     * Draw the label for the feature projected point on the canvas
     *
     * @param canvas tile canvas
     * @param featureRow feature row
     * @param x       x offset
     * @param y       y offset
     */
    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, x: Float, y: Float) {
        // Takes x and y directly, so no transform or bounding box is needed.
        labeling?.drawLabelIfNeeded(canvas, featureRow, x, y)
    }
}
