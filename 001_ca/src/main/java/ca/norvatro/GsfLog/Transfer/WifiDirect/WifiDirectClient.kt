/*
 * Finds a nearby Wi-Fi Direct peer whose name starts with "GSFLOG", joins its group and returns
 * the group owner's IP address, or closes the current group later. A single public call registers
 * one receiver for the whole attempt, runs discovery and then connection in sequence, and
 * unregisters the receiver afterwards. Each suspend step waits on a WifiP2pManager callback, and
 * the nested receiver passes peer or connection broadcasts to whichever step is currently waiting.
 * The Wi-Fi Direct channel is shared by every call on this instance.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import ca.norvatro.gsflibrary.LogManager
import java.util.logging.Level
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class WifiDirectClient(private val _context: ContextWrapper) {
    private val _wifiP2pManager = _context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    /**
     * Passing the main looper makes the manager callbacks run on the main thread, the same thread
     * that delivers the receiver's broadcasts.
     */
    private val _channel = _wifiP2pManager.initialize(_context, _context.mainLooper, null)

    /***
     * Attempts to connect to an available GSF Log WiFi Direct server asynchronously.  Does not guarantee that connection can be established, but does ensure that discovery and group connection have been successfully accomplished.
     *
     * @return Null if a new group connection was not established, IP address of the host otherwise.
     */
    suspend fun connectToAvailableDeviceAsync() : String? =
        withTimeoutOrNull(DEVICE_DISCOVERY_TIMEOUT) {
            // One receiver instance serves both steps, so discovery and connection share its
            // listener slots.
            val broadcastReceiver = BroadcastReceiver()

            try {
                val intentFilter = IntentFilter()
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)

                // Registration comes before discovery starts, so peer-change broadcasts sent after
                // discovery begins are not lost.
                _context.registerReceiver(broadcastReceiver, intentFilter)

                // When discovery yields null, connection is skipped and the block returns null.
                // Both steps share one 10-second timeout, so if discovery takes 8 s, connecting
                // gets only 2 s.
                getAvailableDeviceAsync(broadcastReceiver)?.let { connectToDeviceAsync(broadcastReceiver, it) }
            } finally {
                try {
                    // This runs on success, timeout, cancellation or failure, so the receiver is
                    // removed however the attempt ends.
                    _context.unregisterReceiver(broadcastReceiver)
                } catch (e: Exception) {
                    //Intentionally empty to catch if receiver is already unregistered
                }
            }
        }

    /***
     * Discovers GSF Log WiFi Direct servers nearby.  Asynchronous via coroutines.
     *
     * @return The WiFi Direct device found
     */
    private suspend fun getAvailableDeviceAsync(broadcastReceiver: BroadcastReceiver) : WifiP2pDevice? = suspendCancellableCoroutine { continuation ->
        val findDevice = {
            _wifiP2pManager.requestPeers(_channel) { peers ->
                val device = peers.deviceList.find { it.deviceName.startsWith("GSFLOG", ignoreCase = true) }

                if (device != null) {
                    // The listener is cleared so that later peer broadcasts stop issuing more peer
                    // requests.
                    broadcastReceiver.clearOnPeersChangedListener()

                    // Both the immediate check and broadcast callbacks can find a device, and the
                    // isActive check keeps a second match from resuming twice.
                    if (continuation.isActive)
                        continuation.resume(device)
                }
            }
        }

        //Will automatically look for our devices by name when peers change
        broadcastReceiver.registerOnPeersChangedListener { findDevice() }

        _wifiP2pManager.discoverPeers(_channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                //Discovery initiated successfully
            }

            override fun onFailure(reason: Int) {
                // The numeric failure reason becomes the exception message, which ends the attempt
                // early.
                continuation.cancel(Exception(reason.toString()))
            }
        })

        //Check now to see if any devices are available since a peers changed listener may never be called
        findDevice()
    }

    /***
     * Establishes a connection to a specific GSF Log WiFi Direct Server.  Asynchronous via coroutines.
     *
     * @return IP address of the server
     */
    private suspend fun connectToDeviceAsync(broadcastReceiver: BroadcastReceiver, device: WifiP2pDevice) : String? = suspendCancellableCoroutine { continuation ->
        LogManager.logMessage("Connecting to device ${device.deviceName}...", Level.INFO)

        // The listener is set before connect is called, so the connection-change broadcast cannot
        // arrive first and be missed.
        broadcastReceiver.registerOnConnectionChangedListener {
            _wifiP2pManager.requestConnectionInfo(_channel) {
                // A connection broadcast can arrive before group info exists, so the code waits
                // until an owner address is present.
                if (it.groupOwnerAddress != null) {
                    LogManager.logMessage("Group owner address:${it.groupOwnerAddress.hostAddress}...", Level.INFO)

                    broadcastReceiver.clearOnConnectionChangedListener()
                    if (continuation.isActive)
                        continuation.resume(it.groupOwnerAddress.hostAddress)
                }
            }
        }

        val config = WifiP2pConfig()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // An intent of 0, the lowest value in the 0–15 range, asks the platform to let the
            // peer become group owner.
            config.groupOwnerIntent = 0
        }
        config.deviceAddress = device.deviceAddress
        _wifiP2pManager.connect(_channel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                LogManager.logMessage("Connected to device ${device.deviceName}", Level.INFO)
            }

            override fun onFailure(reason: Int) {
                continuation.cancel(Exception(reason.toString()))
            }
        })
    }

    suspend fun closeCurrentConnectionAsync() {
        removeGroupAsync()
    }

    /**
     * This coroutine is not cancellable. It resumes in every case: when there is no group, and
     * when removal succeeds or fails. Callers therefore cannot tell from the result whether a
     * group was actually removed.
     */
    private suspend fun removeGroupAsync() : Unit = suspendCoroutine { continuation ->
        _wifiP2pManager.requestGroupInfo(_channel, object : WifiP2pManager.GroupInfoListener {
            override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
                if (group != null) {
                    _wifiP2pManager.removeGroup(_channel, object : WifiP2pManager.ActionListener {
                        override fun onSuccess() {
                            continuation.resume(Unit)
                        }

                        override fun onFailure(reason: Int) {
                            continuation.resume(Unit)
                        }

                    })
                } else
                    continuation.resume(Unit)
            }
        })
    }

    /**
     * Each listener slot holds one lambda, so registering again replaces the previous one.
     * State-changed and this-device-changed broadcasts pass the filter but are ignored here.
     */
    internal class BroadcastReceiver : android.content.BroadcastReceiver() {
        private var _onConnectionChangedListener: (()->Any?)? = null
        private var _onPeersChangedListener: (()->Any?)? = null

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION ->
                    _onPeersChangedListener?.invoke()

                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                    _onConnectionChangedListener?.invoke()
            }
        }

        fun registerOnPeersChangedListener(listener: ()->Any?) {
            _onPeersChangedListener = listener
        }

        fun clearOnPeersChangedListener() {
            _onPeersChangedListener = null
        }

        fun registerOnConnectionChangedListener(listener: ()->Any?) {
            _onConnectionChangedListener = listener
        }

        fun clearOnConnectionChangedListener() {
            _onConnectionChangedListener = null
        }
    }

    companion object {
        /**
         * This limit is in milliseconds, so 10 000 equals 10 seconds, covering discovery and
         * connection together.
         */
        private const val DEVICE_DISCOVERY_TIMEOUT = 10000L
    }
}
