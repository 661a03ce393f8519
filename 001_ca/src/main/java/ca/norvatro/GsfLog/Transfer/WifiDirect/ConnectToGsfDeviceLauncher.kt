package ca.norvatro.gsflog.Transfer.WifiDirect

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches the connection to the GSF device in the service's coroutine scope. */
internal class ConnectToGsfDeviceLauncher(private val service: WifiDirectService) :
    () -> Job {
    /**
     * Returns the Job so the caller can cancel or wait on the connection attempt.
     */
    override fun invoke(): Job {
        return service._coroutineScope.launch {
            service.connectToGSFDevice()
        }
    }
}
