/*
 * Builds an AutoTransferWindow for the service and shows it, then registers a
 * SuccessRetryCancelAction built from the shared delay-job and retrying refs as its retry
 * listener.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

private suspend fun createSuccessTransferWindow(
	service: AutoTransferService,
	delayJob: Ref.ObjectRef<Job?>,
	retrying: Ref.BooleanRef,
) = AutoTransferWindow(service).apply {
	show()
	registerRetryListener(SuccessRetryCancelAction(delayJob, retrying))
}
