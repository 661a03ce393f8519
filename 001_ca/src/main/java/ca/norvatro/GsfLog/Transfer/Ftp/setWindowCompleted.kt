/*
 * Moves the window in the shared ref to its completed state, and skips this when the ref is null.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import kotlin.jvm.internal.Ref

private suspend fun setWindowCompleted(transferWindow: Ref.ObjectRef<AutoTransferWindow?>)
{
	transferWindow.element?.setCompleted()
}
