/*
 * Moves the referenced window to the log-upload state; a null ref throws NullPointerException.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import kotlin.jvm.internal.Ref

private suspend fun setWindowUploadingLogs(transferWindow: Ref.ObjectRef<AutoTransferWindow?>) {
	transferWindow.element!!.setUploadingLogs()
}
