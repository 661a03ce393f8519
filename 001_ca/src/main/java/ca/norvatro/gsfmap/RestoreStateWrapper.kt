package ca.norvatro.gsfmap

import android.os.Parcelable
import android.view.View

/**
 * Wraps a state so View's own onRestoreInstanceState, which accepts only AbsSavedState, takes it.
 */
class RestoreStateWrapper(superState: Parcelable) : View.BaseSavedState(superState)
