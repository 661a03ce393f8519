package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.graphics.Color
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.Geometry
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.FontFamily
import org.mapsforge.core.graphics.FontStyle
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Drawing does nothing until initialize sets the field and paints, and never for symbols that are
 * not TextSymbol.
 */
@Serializable
class Labeling(
    val labelExpression: String,
    val maxScale: Double? = null,
    val minScale: Double? = null,
    val symbol: Symbol
) {
    /** The attribute the label shows: "[NAME]" reads column "NAME". */
    @Transient
    var field: String? = null
        private set

    @Transient
    var labelBackgroundFill: Paint? = null
        private set
    @Transient
    var labelFont: Paint? = null
        private set
    @Transient
    var labelFill: Paint? = null
        private set

    fun initialize(context: Context) {

        // Strips any leading and trailing brackets, so "[NAME]" reads column "NAME".
        this.field = labelExpression.trim('[', ']')

        if (symbol is TextSymbol) {
            // A font size of 10 gives a 22-pixel text size.
            val textSize = symbol.font.size.toFloat() + 12f

            // Map the font weight and style onto a font style
            val style = if (symbol.font.weight == "bold" && symbol.font.style == "italic")
                FontStyle.BOLD_ITALIC
            else if (symbol.font.weight == "bold")
                FontStyle.BOLD
            else if (symbol.font.style == "italic")
                FontStyle.ITALIC
            else
                FontStyle.NORMAL

            fun paint(color: IntArray, paintStyle: Style) = AndroidGraphicFactory.INSTANCE.createPaint().apply {
                setTextSize(textSize)
                setTypeface(FontFamily.DEFAULT, style)
                setStyle(paintStyle)
                // Components are 0–255 with alpha at index 3; fewer than four entries throws.
                setColor(Color.argb(color[3], color[0], color[1], color[2]))
            }

            labelFill = paint(symbol.color, Style.FILL)
            labelFont = symbol.haloColor?.let { halo ->
                paint(halo, Style.STROKE).apply { setStrokeWidth(((symbol.haloSize ?: 0.0) * 2).toFloat()) }
            }
            labelBackgroundFill = symbol.backgroundColor?.let { paint(it, Style.FILL) }
        }
    }

    fun getLabelString(attributes: Map<String, Any?>?): String = attributes?.get(field ?: "")?.toString() ?: ""

    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, geometry: Geometry, rotation: Double, transform: GeometryTransform, boundingBox: BoundingBox, tileWidth: Int, tileHeight: Int) {
        // The label is placed at the geometry's centroid.
        drawLabelIfNeeded(canvas, featureRow, geometry.centroid, rotation, transform, boundingBox, tileWidth, tileHeight)
    }

    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, point: Point, rotation: Double, transform: GeometryTransform, boundingBox: BoundingBox, tileWidth: Int, tileHeight: Int) {
        var centroidPoint = point
        // The point must be in the bounding box's projection before pixel conversion.
        if (!transform.isSameProjection) {
            centroidPoint = transform.transform(centroidPoint)
        }
        val x: Float = TileBoundingBoxUtils.getXPixel(tileWidth.toLong(), boundingBox, centroidPoint.x)
        val y: Float = TileBoundingBoxUtils.getYPixel(tileHeight.toLong(), boundingBox, centroidPoint.y)
        drawLabelIfNeeded(canvas, featureRow, x.roundToInt(), y.roundToInt(), rotation)
    }

    /**
     * x and y are already pixels, so no projection or scaling applies.
     */
    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, x: Int, y: Int, rotation: Double) {
        val field = field ?: return
        // Null values draw nothing; y is the text baseline.
        val value = featureRow.getValue(field) ?: return
        drawLabel(canvas, "$value", x, y, rotation)
    }

    /**
     * The text turns with the map rotation (degrees) around its start, so it stays upright on the
     * rotated map.
     */
    fun drawLabel(canvas: Canvas, label: String, x: Int, y: Int, rotation: Double) {
        if (label.isEmpty()) return
        if (rotation == 0.0) {
            canvas.drawText(label, x.toDouble(), y.toDouble(), labelBackgroundFill, labelFont, labelFill)
        } else {
            val radians = Math.toRadians(rotation)
            val x2 = x + (1000 * cos(radians)).roundToInt()
            val y2 = y + (1000 * sin(radians)).roundToInt()
            labelFont?.let { canvas.drawTextRotated(label, x, y, x2, y2, it) }
            labelFill?.let { canvas.drawTextRotated(label, x, y, x2, y2, it) }
        }
    }
}

/**
 * Draws text at (x, y) (y is the baseline) over an optional background box, with an optional
 * outline (halo) paint under the fill paint.
 */
fun Canvas.drawText(text: String, x: Double, y: Double, backgroundFill: Paint?, font: Paint?, fill: Paint?) {
    val xi = x.roundToInt()
    val yi = y.roundToInt()
    val measure = fill ?: font
    if (backgroundFill != null && measure != null) {
        val path = AndroidGraphicFactory.INSTANCE.createPath()
        val w = measure.getTextWidth(text).toFloat()
        val h = measure.getTextHeight(text).toFloat()
        path.moveTo(xi - 2f, yi - h - 2f)
        path.lineTo(xi + w + 2f, yi - h - 2f)
        path.lineTo(xi + w + 2f, yi + 4f)
        path.lineTo(xi - 2f, yi + 4f)
        path.close()
        drawPath(path, backgroundFill)
    }
    font?.let { drawText(text, xi, yi, it) }
    fill?.let { drawText(text, xi, yi, it) }
}

/**
 * Whether the pixel lies outside the canvas.
 */
fun Canvas.xyOutsideClip(x: Double, y: Double): Boolean = x < 0 || y < 0 || x >= width || y >= height
