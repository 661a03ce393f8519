/*
 * Draws a map scale bar that turns with the map's heading, reusing the Mapsforge default bar's
 * drawing and setting only its placement and stroke colours. The constructor gets the stroke
 * paints by name through reflection and colours them from the theme of the rotating view. On each
 * draw the bar bitmap is redrawn only when flagged. It is then placed from the map dimension and
 * the rotating view's measured size, and drawn through one matrix that rotates it about the map
 * centre.
 */
package ca.norvatro.gsfmap

import ca.norvatro.gsflog.Theme
import org.mapsforge.core.graphics.GraphicContext
import org.mapsforge.core.graphics.GraphicFactory
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.model.IMapViewPosition
import org.mapsforge.map.model.MapViewDimension
import org.mapsforge.map.scalebar.DefaultMapScaleBar
import org.mapsforge.map.scalebar.MapScaleBar.ScaleBarPosition

/**
 * The display model's own scale factor is passed as the scale factor of the bar.
 */
class MapScaleBar(mapViewPosition: IMapViewPosition, mapViewDimension: MapViewDimension, graphicFactory: GraphicFactory, displayModel: DisplayModel, rotateView: CustomRotateView) :
    DefaultMapScaleBar(
        mapViewPosition,
        mapViewDimension,
        graphicFactory,
        displayModel,
        displayModel.scaleFactor
    )
{
    val mapViewDimension: MapViewDimension = mapViewDimension
    val rotateView: CustomRotateView = rotateView

    init
    {
        // DefaultMapScaleBar keeps its stroke paints private and offers no setter for them.
        strokePaint("paintScaleBarStroke").color = Theme.getColorFromAttr(rotateView.context, R.attr.colorOnPrimary)
        strokePaint("paintScaleTextStroke").color = Theme.getColorFromAttr(rotateView.context, R.attr.colorOnPrimary)
    }

    /**
     * Reflection on DefaultMapScaleBar itself, not this subclass, finds the private field, and
     * setting isAccessible lets it be read. A name the superclass does not declare throws
     * NoSuchFieldException.
     */
    private fun strokePaint(name: String) = DefaultMapScaleBar::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(this) as org.mapsforge.core.graphics.Paint

    override fun draw(graphicContext: GraphicContext?)
    {
        // Each check before the redraw skips the frame: when hidden, when the view has no
        // dimension yet, or when the bitmap has been destroyed.
        if (!this.isVisible)
        {
            return
        }
        if (this.mapViewDimension.dimension == null)
        {
            return
        }
        if ((mapScaleBitmap as AndroidBitmap).isDestroyed)
        {
            return
        }
        // Clearing the flag after redrawing lets later frames reuse the cached bitmap until the
        // base class flags a change again.
        if (this.isRedrawNecessary)
        {
            this.redraw(this.mapScaleCanvas)
            this.redrawNeeded = false
        }

        // Example: map width 1200, rotating view 1000, bitmap 200, centre position: (1200 - 200) /
        // 2 = 500, plus (1200 - 1000) / 2 = 100, gives 600.
        val left: Int = this.calculatePositionLeft(
            0,
            this.mapViewDimension.dimension.width,
            (this.mapScaleBitmap as AndroidBitmap).width
        ) + (this.mapViewDimension.dimension.width - this.rotateView.measuredWidth) / 2

        // Example: map height 1200, bitmap 40, vertical margin 5, bottom position: 1200 - 40 - 5 =
        // 1155, minus (1200 - 1000) / 2 = 100, gives 1055.
        val top: Int = this.calculatePositionTop(
            0,
            this.mapViewDimension.dimension.height,
            (this.mapScaleBitmap as AndroidBitmap).height
        ) - (this.mapViewDimension.dimension.height - this.rotateView.measuredHeight) / 2

        // Rotate around the center of the map view to follow the heading
        val matrix = AndroidGraphicFactory.INSTANCE.createMatrix()
        val degrees = this.rotateView.heading.toDouble()
        // Translating to the centre, rotating, then translating back turns the bitmap about the
        // map centre rather than its corner. A heading of 90 gives 90 × π / 180 ≈ 1.5708 radians.
        matrix.translate(this.mapViewDimension.dimension.width/2.0f, this.mapViewDimension.dimension.height/2.0f)
        matrix.rotate((degrees * Math.PI / 180).toFloat())
        matrix.translate(-this.mapViewDimension.dimension.width/2.0f, -this.mapViewDimension.dimension.height/2.0f)

        // The placement offset goes onto the same matrix, so a single drawBitmap call both places
        // and rotates the bar.
        matrix.translate(left.toFloat(), top.toFloat())

        // A null graphic context throws here.
        graphicContext!!.drawBitmap(mapScaleBitmap, matrix)
    }

    /**
     * Example for a right position: right 1200, left 0, width 200, margin 5 gives 995. Any
     * position outside the six listed throws.
     */
    private fun calculatePositionLeft(left: Int, right: Int, width: Int): Int
    {
        return when (this.scaleBarPosition)
        {
            ScaleBarPosition.BOTTOM_LEFT, ScaleBarPosition.TOP_LEFT -> return this.marginHorizontal
            ScaleBarPosition.BOTTOM_CENTER, ScaleBarPosition.TOP_CENTER -> (right - left - width) / 2
            ScaleBarPosition.BOTTOM_RIGHT, ScaleBarPosition.TOP_RIGHT -> right - left - width - this.marginHorizontal
            else -> throw UnsupportedOperationException()
        }
    }

    /**
     * Bottom positions measure up from the bottom edge by bitmap height plus margin, and top
     * positions use the margin alone.
     */
    private fun calculatePositionTop(top: Int, bottom: Int, height: Int): Int
    {
        return when (this.scaleBarPosition)
        {
            ScaleBarPosition.BOTTOM_LEFT, ScaleBarPosition.BOTTOM_CENTER, ScaleBarPosition.BOTTOM_RIGHT -> bottom - top - height - this.marginVertical
            ScaleBarPosition.TOP_LEFT, ScaleBarPosition.TOP_CENTER, ScaleBarPosition.TOP_RIGHT -> return this.marginVertical
            else -> throw UnsupportedOperationException()
        }
    }
}
