package ca.norvatro.gsfmap

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * A ViewGroup that allows for rotation of its dispatchDraw and dispatchTouchEvent
 *
 */
@Suppress("unused")
class CustomRotateView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null ) : ViewGroup(context,attributeSet)
{
    /*
     * Measured in degrees and defaulted to 0
     */
    var heading = 0.0f

    /*
     * Measured in degrees and defaulted to 0
     */
    var inputHeading = 0.0f

    /*
     * Helper to create rotations.
     */
    private val matrix = Matrix()

    /*
     * Helper point buffer
     */
    private val points = FloatArray(2)

    /********************************************************************************/
    /**  Properties                                                                **/
    /********************************************************************************/

    /*
     * Saved number of items stored within the canvas
     */
    private var saveCount = -1

    /********************************************************************************/
    /**  Init                                                                      **/
    /********************************************************************************/

    init
    {
        //  Render using a software layer
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /********************************************************************************/
    /**  Events                                                                    **/
    /********************************************************************************/

    /*
     * Renders the children by first rotating the canvas provided
     */
    override fun dispatchDraw(canvas: Canvas)
    {
        // With no heading the canvas is drawn as is, skipping the save and restore pair.
        if(heading == 0.0f)
        {
            super.dispatchDraw(canvas)
            return
        }

        saveCount = canvas.save()

        // The canvas turns by -heading about the view centre, so content turns opposite to the
        // heading.
        canvas.rotate(-heading, width * 0.5f, height * 0.5f)

        super.dispatchDraw(canvas)

        // The -1 value marks that no save is pending, so a restore is never made without a
        // matching save.
        if(saveCount != -1)
        {
            canvas.restoreToCount(saveCount)
            saveCount = -1
        }
    }

    /*
     * Forwards input events into a child
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean
    {
        Log.i( "GSFLOG_TEST","inputHeading=$inputHeading heading=$heading" );
        if (inputHeading == 0.0f)
        {
            return super.dispatchTouchEvent(event)
        }

        // Touch points turn by +inputHeading about the same centre, the opposite sense of the
        // drawing rotation, so equal headings map a screen touch back into unrotated child
        // coordinates.
        val rotatedEvent = rotateEvent(event, inputHeading, width * 0.5f, height * 0.5f)
        try
        {
            return super.dispatchTouchEvent(rotatedEvent);
        }
        finally
        {

            // Recycle the event if it was rotated
            if (rotatedEvent !== event) {
                // Only the copy made by rotateEvent is recycled; the caller's event still belongs
                // to the caller.
                rotatedEvent.recycle()
            }
        }
    }

    /*
     * Convenience function to center view
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int)
    {
        val parentWidth = width;
        val parentHeight = height;

        val count = childCount;
        for (i in 0 until count) {
            val child = getChildAt(i);

            val childWidth = child.measuredWidth;
            val childHeight = child.measuredHeight;

            // Children are measured to the diagonal, so they are larger than this view and the
            // offsets go negative. For example, a 300x400 view with 500x500 children gives
            // childLeft -100 and childTop -50.
            val childLeft = (parentWidth - childWidth) / 2;
            val childTop = (parentHeight - childHeight) / 2;

            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    /*
     * Helper method to measure all children with a specific diagonal size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        /*
         * Compute the diagonal using the "suggested" width and height, truncated to whole pixels.
         *
         * This computation is not factoring in padding.
         */
        val width = ViewGroup.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = ViewGroup.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        // A 300x400 view gives hypot 500, so a child rotated to any angle still covers the view.
        val diagonal = Math.hypot(width.toDouble(), height.toDouble()).toInt();

        /*
         * We forcefully set all measure specifications to the diagonal size so that all children
         * are given space to be drawn at rotated boundaries.
         */
        val diagonalMeasureSpec = View.MeasureSpec.makeMeasureSpec(diagonal, View.MeasureSpec.EXACTLY)

        /*
         * Measure all children with the diagonal measure spec.
         */
        val count = childCount;
        for (i in 0 until count) {
            val child = getChildAt(i);
            child.measure(diagonalMeasureSpec, diagonalMeasureSpec);
        }

        /*
         * Still call supers onMeasure method with the initial widthMeasureSpec and heightMeasureSpec.
         */
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /********************************************************************************/
    /**  Events                                                                    **/
    /********************************************************************************/

    /**
     * Helper to rotate a MotionEvent based on a rotation at a specific pivot point
     *
     * @param event the provided event to rotate
     * @param degrees the degrees by which to rotate the event
     * @param px the rotational pivot X point
     * @param py the rotational pivot Y point
     * @return the rotated event if needed, otherwise, the provided event is returned
     */
    fun rotateEvent(event: MotionEvent, degrees: Float, px: Float, py: Float): MotionEvent
    {
        if(degrees == 0.0f)
        {
            return event;
        }

        matrix.setRotate(degrees, px, py)

        // The copy leaves the caller's event unchanged, and the caller must recycle it whenever it
        // differs from the input.
        val rotatedEvent = MotionEvent.obtain(event);
        rotatedEvent.transform(matrix);
        return rotatedEvent;
    }
}
