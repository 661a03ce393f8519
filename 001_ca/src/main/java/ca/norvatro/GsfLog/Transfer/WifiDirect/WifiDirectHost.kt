/*
 * Runs the host side of a Wi-Fi Direct link: it names the device and advertises a DNS-SD service
 * built from the machine setting, keeps peer discovery going on a repeating timer, and calls
 * clientConnectedListener once a connection forms a group. Construction binds a P2P channel,
 * registers the broadcast receiver and settings listener, and publishes the service. Then start
 * clears any old group and begins discovery, stop halts discovery and removes the group, and
 * destroy undoes the registrations. A companion flag shared by all instances lets other code pause
 * discovery for every host at once.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.util.Log

import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.Timer

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class WifiDirectHost(val context: Context) : BroadcastReceiver() {
    private val _wifiManager: WifiManager
    private val _wifiP2pManager: WifiP2pManager
    private val _channel: WifiP2pManager.Channel
    /**
     * Only a change to the "Machine" key matters, because the device name and the advertised
     * service name are both built from AppSettings.instance.machine; other keys are ignored.
     */
    private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> when (key) {
        "Machine" -> refreshWifiDirectDeviceName()
    }}
    /**
     * Registered with the companion so that a global suspension stops this instance's discovery
     * right away, not just at its next timer tick; errors from the call are dropped.
     */
    private val _suspendPeerDiscoveryListener = {
        try {
            _wifiP2pManager.stopPeerDiscovery(_channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() { }
                override fun onFailure(reason: Int) { }
            })
        } catch (_: Exception) { }
    }

    /**
     * Invoked from onReceive when a connection reports a formed group; its return value is
     * ignored.
     */
    var clientConnectedListener: (() -> Any)? = null

    private var _isStarted = false
    private var _peerDiscoveryTimer: Timer? = null

    companion object {
        /**
         * Companion state is shared by every WifiDirectHost, so a suspension reaches all live
         * instances through their registered listeners.
         */
        private val _suspendPeerDiscoveryListeners = mutableListOf<() -> Unit>()

        private var _suspendPeerDiscovery = false
        private var _suspendPeerDiscoveryGeneration = 0
        fun suspendPeerDiscovery() {
            Log.i("WifiDirectHost", "suspendPeerDiscovery")
            for(listener in _suspendPeerDiscoveryListeners) {
                listener()
            }
            _suspendPeerDiscovery = true
            // The counter lets a stale timeout be recognised: suspending at minute 0 (generation
            // 1) and again at minute 3 (generation 2) means the minute-5 callback sees 1 != 2 and
            // leaves the flag set, and only the minute-8 callback clears it.
            val generation = ++_suspendPeerDiscoveryGeneration
            // The flag clears itself five minutes after the latest suspension unless
            // resumePeerDiscovery clears it first. Ticks in between return early, so discovery
            // restarts on the first tick after that.
            Timer().delay(5, TimeUnit.MINUTES) {
                if(generation == _suspendPeerDiscoveryGeneration) {
                    _suspendPeerDiscovery = false
                }
            }
        }
        fun resumePeerDiscovery() {
            Log.i("WifiDirectHost", "resumePeerDiscovery")
            // Clears the flag without bumping the generation, so a pending five-minute callback
            // later just writes false again.
            _suspendPeerDiscovery = false
        }

        private fun registerSuspendPeerDiscoveryListener(listener: () -> Unit) {
            _suspendPeerDiscoveryListeners.add(listener)
        }
        private fun unregisterSuspendPeerDiscoveryListener(listener: () -> Unit) {
            // Lambdas compare by identity, so only the exact instance field added in init is found
            // and removed.
            if(_suspendPeerDiscoveryListeners.contains(listener)) {
                _suspendPeerDiscoveryListeners.remove(listener)
            }
        }
    }

    init {
        _wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        _wifiP2pManager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // The channel must exist before refreshWifiDirectDeviceName runs below, since both the
        // rename and the service publication use it.
        _channel = _wifiP2pManager.initialize(context, context.mainLooper, null)

        AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)
        // This also publishes the local service, so the host is advertised from construction,
        // before start is called.
        refreshWifiDirectDeviceName()

        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        context.registerReceiver(this, intentFilter)

        registerSuspendPeerDiscoveryListener(_suspendPeerDiscoveryListener)
    }

    // setDeviceName is not part of the public API, so it is called through reflection
    @SuppressLint("BlockedPrivateApi")
    private fun refreshWifiDirectDeviceName() {
        try {
            val setNameOfDeviceMethod = _wifiP2pManager.javaClass.getMethod(
                "setDeviceName",
                _channel.javaClass,
                String::class.java,
                WifiP2pManager.ActionListener::class.java
            )
            setNameOfDeviceMethod.isAccessible = true
            setNameOfDeviceMethod.invoke(_wifiP2pManager, _channel,
                "GSFLOG-${AppSettings.instance.machine}",
                object : WifiP2pManager.ActionListener {
                    override fun onSuccess() { }
                    override fun onFailure(reason: Int) { }
                })
        }
        catch(_: Exception) { }
        // Republishing keeps the advertised service name in step with the new machine name, and it
        // runs even when the rename throws.
        startWifiDirectService()
    }

    fun destroy() {
        context.unregisterReceiver(this)
        AppSettings.instance.unregisterSettingsChangedListener(_settingsChangedListener)
        unregisterSuspendPeerDiscoveryListener(_suspendPeerDiscoveryListener)
    }

    suspend fun start() {
        // Any existing group is removed before discovery starts, so a leftover connection is not
        // carried into the new session.
        _isStarted = true

        removeCurrentGroupIfNeeded()
        startWifiDirectService()
        startPeerDiscovery()
    }

    private fun startWifiDirectService() {
        val record = mutableMapOf<String, String?>()
        record["listenport"] = "12345"
        record["buddyname"] = "GSFLOG-${AppSettings.instance.machine}"
        record["available"] = "visible"

        val serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("GSFLOG-${AppSettings.instance.machine}", "_gsflog._tcp", record)
        // Clearing first leaves at most this one service registered; the add happens only in the
        // success callback, so a failed clear leaves nothing new advertised.
        _wifiP2pManager.clearLocalServices(_channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.i("GSFLOG_TEST", "_wifiP2pManager.clearLocalServices onSuccess")
                _wifiP2pManager.addLocalService(_channel, serviceInfo, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Log.i("GSFLOG_TEST", "_wifiP2pManager.addLocalService onSuccess")
                    }
                    override fun onFailure(reason: Int) {
                        Log.i("GSFLOG_TEST", "_wifiP2pManager.addLocalService onFailure")
                    }
                })
            }
            override fun onFailure(reason: Int) {
                Log.i("GSFLOG_TEST", "_wifiP2pManager.clearLocalServices onFailure")
            }
        })
    }

    suspend fun stop() {
        _isStarted = false

        // Retries every 500 ms for up to 10 s, about 20 attempts. If it times out, the group is
        // still removed below.
        withTimeoutOrNull(10_000) {
            while(!stopPeerDiscovery()) {
                delay(500)
            }
        }

        removeCurrentGroupIfNeeded()
    }

    private fun startPeerDiscovery() {
        // Each start creates a new timer and replaces the reference, so stop only cancels the most
        // recent one.
        _peerDiscoveryTimer = Timer().also {
            it.repeat(0, 10, TimeUnit.SECONDS) {
                try {
                    if(_suspendPeerDiscovery) {
                        return@repeat
                    }

                    // Any exception from enabling Wi-Fi or from discoverPeers is caught, so one
                    // failing tick does not end the repeating timer's work.
                    _wifiManager.isWifiEnabled = true
                    Log.v("WifiDirectHost", "discoverPeers")
                    _wifiP2pManager.discoverPeers(_channel, object : WifiP2pManager.ActionListener {
                        override fun onSuccess() { }
                        override fun onFailure(reasonCode: Int) { }
                    })
                }
                catch(_: Exception) { }
            }
        }
    }

    private suspend fun stopPeerDiscovery() : Boolean = suspendCancellableCoroutine { continuation ->
        _peerDiscoveryTimer?.cancel()
        _wifiP2pManager.stopPeerDiscovery(_channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                continuation.resume(true)
            }
            override fun onFailure(reason: Int) {
                continuation.resume(false)
            }
        })
    }

    private suspend fun removeCurrentGroupIfNeeded() {
        // Success and failure both resume, because failure includes the case where no group
        // exists, and start and stop must continue either way.
        suspendCoroutine<Unit> { continuation ->
            _wifiP2pManager.removeGroup(_channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }
                override fun onFailure(reason: Int) {
                    continuation.resume(Unit)
                }
            })
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent yields a null action, which matches no branch, so nothing happens.
        val action = intent?.action

        if(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION == action) {
            val state = intent?.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) ?: -1
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Log.v("GSFLOG.WifiDirectHost", "WiFi P2P is active")
            }
            else {
                Log.v("GSFLOG.WifiDirectHost", "WiFi P2P isn't active")
            }
        }
        else if(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION == action) {
            _wifiP2pManager.requestPeers(_channel) { peers ->
                if(peers.deviceList.isNotEmpty()) {
                    for (device in peers.deviceList) {

                    }
                }
            }
        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION == action) {
            Log.v("GSFLOG.WifiDirectHost", "WIFI_P2P_CONNECTION_CHANGED_ACTION")

            val networkInfo: NetworkInfo? = intent?.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)
            // Connectivity alone is not enough; the listener fires only after
            // requestConnectionInfo confirms a group has formed.
            if (networkInfo?.isConnected == true) {
                Log.v("GSFLOG.WifiDirectHost", "New device is connected")

                _wifiP2pManager.requestConnectionInfo(_channel) { info ->
                    if (info.groupFormed) {
                        Log.v("GSFLOG.WifiDirectHost", "groupFormed")
                        clientConnectedListener?.invoke()
                    }
                }
            }
            else {
                Log.v("GSFLOG.WifiDirectHost", "The server device has been disconnected")
            }
        }
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION == action) {
            // This only logs the local device's name and address, which lets the reflection-set
            // name be checked.
            val device: WifiP2pDevice? = intent?.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
            Log.v("GSFLOG.WifiDirectHost", "This device name: ${device?.deviceName}")
            Log.v("GSFLOG.WifiDirectHost", "This device address: ${device?.deviceAddress}")
        }
    }
}
