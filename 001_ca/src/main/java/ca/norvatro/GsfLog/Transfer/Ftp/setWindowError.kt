/*
 * Shows the error state on the referenced window, and does nothing when the ref holds null.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import kotlin.jvm.internal.Ref

private suspend fun setWindowError(transferWindow: Ref.ObjectRef<AutoTransferWindow?>) {
	transferWindow.element?.setError()
}
