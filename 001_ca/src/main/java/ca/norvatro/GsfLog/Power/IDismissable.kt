/*
 * Shared contract for both shutdown overlays, so either can be closed through dismiss.
 */
package ca.norvatro.gsflog.Power

interface IDismissable {
    fun dismiss()
}
