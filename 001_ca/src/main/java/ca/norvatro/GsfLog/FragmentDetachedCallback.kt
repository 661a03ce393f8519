/*
 * After a fragment detaches, shows the activity's pause fragment and passes it the given dismiss
 * callback.
 */
package ca.norvatro.gsflog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragmentDetachedCallback(
    private val activity: MainActivity,
    private val dismissCallback: () -> Unit
) : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        // Removing itself makes this fire once only. It does not check f, so any detached fragment
        // triggers it.
        activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(this)
        activity.showPauseFragment(dismissCallback)
    }
}
