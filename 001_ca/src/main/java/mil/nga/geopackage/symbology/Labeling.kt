package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.Geometry
import mil.nga.sf.Point
import mil.nga.sf.proj.GeometryTransform

/**
 * Drawing does nothing until initialize sets the field and paint, and never for symbols that are
 * not TextSymbol.
 */
@Serializable
class Labeling(
    val labelExpression: String,
    val symbol: Symbol
) {

    @Contextual
    private var _paint: Paint? = null
    private var _field: String? = null

    fun initialize(context: Context) {

        // Strips any leading and trailing brackets, so "[NAME]" reads column "NAME".
        this._field = labelExpression.trim('[', ']')

        if (symbol is TextSymbol) {

            _paint = Paint().apply {
                isAntiAlias = true

                // A font size of 10 gives a 22-pixel text size.
                textSize = symbol.font.size.toFloat() + 12f

                // Map the font weight and style onto a Typeface style
                val style = if (symbol.font.weight == "bold" && symbol.font.style == "italic")
                    Typeface.BOLD_ITALIC
                else if (symbol.font.weight == "bold")
                    Typeface.BOLD
                else if (symbol.font.style == "italic")
                    Typeface.ITALIC
                else
                    Typeface.NORMAL

                typeface = Typeface.create(symbol.font.family, style)

                // Components are 0–255 with alpha at index 3; 255 becomes 1.0, and fewer than four
                // entries throws.
                color = Color.valueOf(
                    symbol.color[0].div(255f),
                    symbol.color[1].div(255f),
                    symbol.color[2].div(255f),
                    symbol.color[3].div(255f)
                ).toArgb()
            }
        }
    }

    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, geometry: Geometry, transform: GeometryTransform, boundingBox: BoundingBox, tileWidth: Int, tileHeight: Int) {

        val paint = _paint
        val field = _field

        if (field == null || paint == null) {
            return
        }

        // The label is placed at the geometry's centroid.
        val centroid = geometry.centroid
        drawLabelIfNeeded(canvas, featureRow, centroid, transform, boundingBox, tileWidth, tileHeight)
    }

    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, point: Point, transform: GeometryTransform, boundingBox: BoundingBox, tileWidth: Int, tileHeight: Int) {

        val paint = _paint
        val field = _field

        if (field == null || paint == null) {
            return
        }

        var centroidPoint = point
        // The point must be in the bounding box's projection before pixel conversion.
        if (!transform.isSameProjection) {
            centroidPoint = transform.transform(centroidPoint)
        }
        val x: Float = TileBoundingBoxUtils.getXPixel(tileWidth.toLong(), boundingBox, centroidPoint.x)
        val y: Float = TileBoundingBoxUtils.getYPixel(tileHeight.toLong(), boundingBox, centroidPoint.y)
        drawLabelIfNeeded(canvas, featureRow, x, y, field, paint)
    }

    /**
     * x and y are already tile pixels, so no projection or scaling applies.
     */
    fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, x: Float, y: Float) {
        val paint = _paint
        val field = _field

        if (field != null && paint != null) {
            drawLabelIfNeeded(canvas, featureRow, x, y, field, paint)
        }
    }

    private fun drawLabelIfNeeded(canvas: Canvas, featureRow: FeatureRow, x: Float, y: Float, field: String, paint: Paint){
        // Null values draw nothing; with default alignment, y is the text baseline.
        val value = featureRow.getValue(field) ?: return
        canvas.drawText("$value", x, y, paint)
    }
}
