/*
 * Reads a Wi-Fi network description from a text file and asks the system to add and join that
 * network. importWifiConfig splits the text on semicolons and takes the first three tokens as
 * name, security type and password, each with its leading marker removed. It passes them to
 * createWifiConfig, which builds the WifiConfiguration that WifiManager then adds and enables. Any
 * failure, such as an unreadable file or fewer than three tokens, is logged through
 * ExceptionManager and no network is added.
 */
package ca.norvatro.gsflog.Wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

import ca.norvatro.gsflibrary.Exception.ExceptionManager

import java.io.File
import java.util.StringTokenizer

class WifiConfigManager {

    companion object {

        fun importWifiConfig(context: Context, wifiFile: File) {
            try {

                // Read the config file
                val wifiInfo = wifiFile.readText()
                // The values are separated by semicolons so use a string tokenizer
                val st = StringTokenizer(wifiInfo, ";")

                // Only the first occurrence of each marker is removed, so
                // "WIFI:S:Office;T:WPA;P:abc123" yields Office, WPA and abc123; any tokens after
                // the third are ignored.
                val ssid = st.nextToken().replaceFirst("WIFI:S:", "")
                val securityMode = st.nextToken().replaceFirst("T:", "")
                val networkPassword = st.nextToken().replaceFirst("P:", "")

                val wifiConfig = createWifiConfig(ssid, networkPassword, securityMode)
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

                // addNetwork returns the id of the new entry, and passing true to enableNetwork
                // asks the system to connect to it now.
                val netId = wifiManager.addNetwork(wifiConfig)
                wifiManager.enableNetwork(netId, true)
            } catch (e: Exception) {
                ExceptionManager.logException(e)
            }
        }

        /**
         * Takes the network name, password and security mode (WEP or WPA). Creates
         * a WifiConfiguration object that can be passed to the WifiManager to add
         * a network.
         */
        private fun createWifiConfig(ssid: String, password: String, securityMode: String): WifiConfiguration {
            // All five allowed-option sets are cleared first so only the bits set below apply; a
            // security type other than WEP or WPA leaves them empty and fills in only the SSID.
            val config = WifiConfiguration()
            config.allowedAuthAlgorithms.clear()
            config.allowedGroupCiphers.clear()
            config.allowedKeyManagement.clear()
            config.allowedPairwiseCiphers.clear()
            config.allowedProtocols.clear()
            // The platform expects the SSID and text keys inside double quotes, so Office is
            // stored as "Office".
            config.SSID = "\"" + ssid + "\""

            if (securityMode == "WEP") {
                config.hiddenSSID = true
                config.wepKeys[0] = "\"" + password + "\""
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                // Key slot 0 holds the password, so it is also the key used for sending.
                config.wepTxKeyIndex = 0
            } else if (securityMode == "WPA") {
                config.preSharedKey = "\"" + password + "\""
                config.hiddenSSID = true
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                config.status = WifiConfiguration.Status.ENABLED
            }

            return config
        }

    }

}
