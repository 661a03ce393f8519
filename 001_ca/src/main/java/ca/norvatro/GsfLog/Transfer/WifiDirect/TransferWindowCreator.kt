/*
 * Creates a transfer window bound to the service, shows it, and returns that shown window.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.Transfer.TransferWindow

internal class TransferWindowCreator(private val service: WifiDirectService) {
    suspend operator fun invoke(): TransferWindow {
        val window = TransferWindow(service)
        window.show()
        return window
    }
}
