/*
 * Suspending wrapper that awaits the given service's autoTransferAsync call.
 */
package ca.norvatro.gsflog.Transfer.Ftp

internal suspend fun autoTransferAsyncCall(service: AutoTransferService) {
	service.autoTransferAsync()
}
