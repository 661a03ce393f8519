/*
 * Retry callback that cancels the delay job held in the shared ref, if one is set, then sets the
 * shared retrying flag to true.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class RetryCancelAction(
	private val delayJob: Ref.ObjectRef<Job?>,
	private val retrying: Ref.BooleanRef,
) : () -> Unit {
	override fun invoke() {
		delayJob.element?.cancel()
		retrying.element = true
	}
}
