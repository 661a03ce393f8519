/*
 * Passes each call straight to the wrapped dismiss function and adds nothing.
 */
package ca.norvatro.gsflog

class PauseFragmentCallback(private val dismissCallback: () -> Unit) : () -> Unit {
    override fun invoke() {
        dismissCallback()
    }
}
