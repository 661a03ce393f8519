/*
 * Closes the window held in the shared ref, and does nothing when the ref holds null.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import kotlin.jvm.internal.Ref

private suspend fun closeTransferWindow(transferWindow: Ref.ObjectRef<AutoTransferWindow?>) =
	transferWindow.element?.closeWindow()
