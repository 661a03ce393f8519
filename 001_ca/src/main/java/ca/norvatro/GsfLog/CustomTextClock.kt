package ca.norvatro.GsfLog

import android.content.Context
import android.util.AttributeSet
import android.widget.TextClock

/**
 * The clock in MainActivity's header (activity_main's lbl_hour). The code gives it no behaviour
 * of its own beyond TextClock's; the package is spelt as the layout and its binding name it.
 */
class CustomTextClock @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextClock(context, attrs)
