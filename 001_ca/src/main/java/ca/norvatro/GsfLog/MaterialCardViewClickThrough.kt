/*
 * A MaterialCardView where the clickThrough flag decides whether touch events are taken from its
 * child views.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.android.material.card.MaterialCardView

class MaterialCardViewClickThrough @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialCardView(context, attrs, defStyleAttr) {
    var clickThrough = false

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // True takes every gesture away from the children, so the card gets it. False, the
        // default, lets the children handle touches as usual.
        return clickThrough
    }
}
