/*
 * Suspending entry point that starts the service's Wi-Fi Direct host.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

internal class HostStarter(private val service: WifiDirectService) {
    suspend operator fun invoke() {
        service._wifiDirectHost.start()
    }
}
