/*
 * Shows the service error text and the exception message in a message box; a null message prints
 * as "null".
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import ca.norvatro.gsflog.R

fun showServiceError(service: WifiDirectService, ex: Throwable) {
    service.showMessageBox(
        service,
        service.getString(R.string.error_wifi_service) + "\n" + ex.message,
        "WifiDirectService"
    )
}
