/*
 * Counts down one second, and ReceiveListener restarts it on each parsed point. When it finishes,
 * it copies and clears the service's buffered gsfnav points under the map's lock, then imports
 * them machine by machine on the service's coroutine scope.
 */
package ca.norvatro.gsflog.FM

import android.os.CountDownTimer
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import kotlinx.coroutines.launch

class PointReceivedTimer(private val service: FMService) : CountDownTimer(1000, 1000) {
    override fun onTick(millisUntilFinished: Long) {}
    override fun onFinish() {
        service._coroutineScope.launch {
            val pointsByMachine = synchronized(service._gsfnavPoints) {
                val pointsByMachine = service._gsfnavPoints.toMap()
                service._gsfnavPoints.clear()
                pointsByMachine
            }
            for (sourceAndPoints in pointsByMachine) {
                OtherMachinesTracklogManager.importGsfNavPoints(sourceAndPoints.value)
            }
        }
    }
}
