/*
 * Reports a failed transfer by showing the exception's message in a message box titled with the
 * transfer error string.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.R

/**
 * An exception without a message is shown with empty text.
 */
internal suspend fun WifiDirectService.showTransferError(ex: Exception) = showMessageBox(this, ex.message ?: "", getString(R.string.transfer_error))
