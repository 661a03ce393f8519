/*
 * Runs a foreground service that keeps looking for a GPS receiver, first over classic Bluetooth
 * and then over BLE. It reads the receiver's output line by line and passes each line to a shared
 * NmeaParser on the main thread. A GsfGpsLocationProvider held in the companion is the entry
 * point: registering listeners stores them and starts the service, and unregistering clears them
 * and stops it. The service and parser reach those listeners through the provider's internal
 * fields, so they report to whichever set is registered at the time. One supervisor job scopes all
 * the work, and cancelling it in onDestroy ends the retry loops and closes an open classic socket.
 */
package ca.norvatro.gsfmap.location.gsfgps

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.location.LocationListener
import android.os.Build
import android.util.Log
import ca.norvatro.gsflog.Services.ForegroundService
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.location.ILocationProvider
import ca.norvatro.gsfmap.location.Satellite
import java.io.InterruptedIOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class GsfGpsService : ForegroundService(
    notificationChannelId = GsfGpsService::class.qualifiedName!!,
    notificationChannelName = "GsfGps",
    notificationIcon = R.drawable.baseline_location_on_24,
) {
    companion object {
        @SuppressLint("MissingPermission")
        fun start() {
            // On API 31 and above, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are checked along with
            // BLUETOOTH_ADMIN; below that, only BLUETOOTH_ADMIN is checked. If any of them is
            // missing, start returns without starting the service and without reporting why.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                listOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            } else {
                listOf()
            }.plus(Manifest.permission.BLUETOOTH_ADMIN)
                .any { p ->
                    GsfMap.applicationContext.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
                }
                .also { b -> if (b) return }

            ForegroundService.startService(GsfMap.applicationContext, GsfGpsService::class.java)
        }

        @SuppressLint("MissingPermission")
        fun stop() {
            ForegroundService.stopService(GsfMap.applicationContext, GsfGpsService::class.java)
        }

        /**
         * Only one set of listeners is held at a time, so registering again replaces the previous
         * set.
         */
        class GsfGpsLocationProvider : ILocationProvider {
            internal var _locationListener: LocationListener? = null
            internal var _satellitesListener: ((List<Satellite>) -> Unit)? = null
            internal var _pdopListener: ((Double) -> Unit)? = null
            internal var _eheListener: ((Double) -> Unit)? = null
            internal var _nameListener: ((String?) -> Unit)? = null
            internal var _resetDataListener: (() -> Unit)? = null

            override fun registerListeners(
                locationListener: LocationListener,
                satellitesListener: (List<Satellite>) -> Unit,
                pdopListener: (Double) -> Unit,
                eheListener: (Double) -> Unit,
                nameListener: (String?) -> Unit,
                resetDataListener: () -> Unit
            ) {
                _locationListener = locationListener
                _satellitesListener = satellitesListener
                _pdopListener = pdopListener
                _eheListener = eheListener
                _nameListener = nameListener
                _resetDataListener = resetDataListener
                start()
            }

            override fun unregisterListeners(
                locationListener: LocationListener,
                satellitesListener: (List<Satellite>) -> Unit,
                pdopListener: (Double) -> Unit,
                eheListener: (Double) -> Unit,
                nameListener: (String?) -> Unit,
                resetDataListener: () -> Unit
            ) {
                // The arguments are ignored: whatever is registered is cleared and the service is
                // stopped, even if these are not the listeners that were registered.
                _locationListener = null
                _satellitesListener = null
                _pdopListener = null
                _eheListener = null
                _nameListener = null
                _resetDataListener = null
                stop()
            }
        }

        private const val GSFGPS_DEVICE_NAME_PREFIX = "GSFGPS"

        /**
         * Without a Bluetooth adapter no receiver can be reached, so the service stops.
         */
        private fun handleNoBluetoothAdapter(service: GsfGpsService) {
            Log.e("GSFMAP", "No Bluetooth adapter")
            service.stopSelf()
        }

        /**
         * The provider and parser live in the companion so they outlive any one service instance;
         * callers register their listeners with locationProvider.
         */
        val locationProvider = GsfGpsLocationProvider()
        private val _nmeaParser = NmeaParser(locationProvider)
    }

    /**
     * Every coroutine the service launches is a child of this job. SupervisorJob keeps one failing
     * child from cancelling the others, and the connect loops poll isCancelled to know when to
     * quit.
     */
    private val _supervisorJob = SupervisorJob()
    private val _coroutineScope = CoroutineScope(Dispatchers.IO + _supervisorJob)

    override fun onStart() {
        _coroutineScope.launch {
            onStartASync()
        }
    }

    private suspend fun onStartASync() {
        withContext(Dispatchers.IO) {
            // Both the system service lookup and the adapter can be null; in either case the
            // service stops itself on the main thread and nothing is retried.
            val bluetoothAdapter = getSystemService(BluetoothManager::class.java)?.adapter
            if (bluetoothAdapter == null) {
                withContext(Dispatchers.Main) {
                    handleNoBluetoothAdapter(this@GsfGpsService)
                }
                return@withContext
            }

            while (!_supervisorJob.isCancelled) {
                tryConnections(bluetoothAdapter)
                Thread.sleep(1000)
            }
        }
    }

    private suspend fun tryConnections(bluetoothAdapter: BluetoothAdapter) {
        // Alternates classic and BLE attempts with a 1 s pause between rounds until the job is
        // cancelled; a failed attempt of either kind just falls through to the next.
        while (!_supervisorJob.isCancelled) {
            tryConnection("Bluetooth") {
                tryConnectBluetooth(bluetoothAdapter)
            }
            tryConnection("BLE") {
                tryConnectBle(bluetoothAdapter)
            }
            delay(1000)
        }
    }

    private suspend fun tryConnection(name: String, block: suspend () -> Unit) {
        // Before each attempt, listeners are told to clear their data and that no device name is
        // known, so a stale receiver is not shown.
        locationProvider._resetDataListener?.invoke()
        locationProvider._nameListener?.invoke(null)
        // Timeouts and interrupted reads are the normal ways an attempt ends, so they pass
        // silently; other exceptions are logged and the loop carries on.
        try {
            block()
        } catch (e: TimeoutCancellationException) {
            // do nothing
        } catch (e: InterruptedIOException) {
            // do nothing
        } catch (e: Exception) {
            Log.e("GSFMAP", "$name: ${e.message}", e)
        }
    }

    internal suspend fun tryConnectBle(bluetoothAdapter: BluetoothAdapter) {
        // A null from connectWithTimeout ends this attempt quietly.
        val connectionResult = BleSerialSocket(this, bluetoothAdapter)
            .apply { Log.v("GSFMAP", "connecting to ble") }
            .connectWithTimeout()
            ?: run {
                Log.v("GSFMAP", "ble connection timeout")
                return
            }

        locationProvider._nameListener?.invoke(connectionResult.deviceName)

        connectionResult.inputStream.bufferedReader().use { reader ->
            try {
                while (true) {
                    // Each line must arrive within 3000 ms, and runInterruptible lets the timeout
                    // interrupt the blocking readLine. For example, if the receiver is silent for
                    // 3 s, the stream is closed and the exception is rethrown. tryConnection then
                    // swallows it, and after a 1 s delay the classic search starts again.
                    val s = withTimeout(3000) {
                        runInterruptible(Dispatchers.IO) {
                            reader.readLine()
                        }
                    }
                    Log.v("GSFMAP", s)
                    // Parsing runs on the main thread, so any listeners the parser invokes are
                    // called there.
                    withContext(Dispatchers.Main) {
                        _nmeaParser.parseLine(s)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Log.v("GSFMAP", "BLE read timeout")
                connectionResult.inputStream.close()
                throw e
            }
        }
    }

    internal suspend fun tryConnectBluetooth(bluetoothAdapter: BluetoothAdapter): BluetoothSocket? {
        // Only bonded devices are considered, and the first whose name starts with GSFGPS is used.
        // With none, the attempt returns null, which the caller ignores.
        val device = bluetoothAdapter.bondedDevices.firstOrNull {
            it.name.startsWith(GSFGPS_DEVICE_NAME_PREFIX)
        } ?: return null

        // A discovery in progress slows down a connect, so it is cancelled first.
        bluetoothAdapter.cancelDiscovery()

        device.createInsecureRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        ).use {
            Log.v("GSFMAP", "socket.connect()")
            // connect blocks until the link is up or throws; use closes the socket either way.
            it.connect()

            locationProvider._nameListener?.invoke(device.name)

            val inputStream = it.inputStream
            inputStream.bufferedReader().use { reader ->
                // Closing the socket when the service scope is cancelled ends the blocking read.
                val closer = _coroutineScope.launch {
                    try { awaitCancellation() } finally { it.close() }
                }
                try {
                    while (true) {
                        // This read has no timeout. It ends only when the socket closes or errors,
                        // for example when the closer coroutine closes it on service shutdown.
                        val s = reader.readLine()
                        Log.v("GSFMAP", s)
                        withContext(Dispatchers.Main) {
                            _nmeaParser.parseLine(s)
                        }
                    }
                } finally {
                    // Cancelling the closer also runs its finally block, so the socket is closed
                    // whenever reading ends, for any reason.
                    closer.cancel()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job ends the connect loops and wakes the closer coroutine, so a blocked
        // classic read is released.
        _supervisorJob.cancel()
    }
}
