/*
 * Checks WifiConfigManager.importWifiConfig on files holding a WIFI: string with S, T and P
 * fields. It reads back what Robolectric's WifiManager was given: the SSID, the key, the key
 * management and the enabled state. A WEP file missing its password must add no network.
 */
package ca.norvatro.gsflog.Wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiConfigManagerTest {
    @get:Rule
    val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Writes the text to a new temporary file on each call and imports that file.
     */
    private fun import(text: String) =
        WifiConfigManager.importWifiConfig(context, temp.newFile().apply { writeText(text) })

    @Test
    fun wifiFileAddsItsWpaNetworkAndEnablesIt() {
        import("WIFI:S:Chantier Nord;T:WPA;P:secret1234")

        // single() fails if the import added no network or more than one.
        val network = wifiManager.configuredNetworks.single()
        assertEquals("\"Chantier Nord\"", network.SSID)
        assertEquals("\"secret1234\"", network.preSharedKey)
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(network.networkId))
    }

    @Test
    fun wepKeyGoesInSlotZeroAndAFileMissingItsPasswordAddsNothing() {
        import("WIFI:S:Garage;T:WEP")
        // Without a P field nothing is added, not even an open network.
        assertTrue(wifiManager.configuredNetworks.isEmpty())

        import("WIFI:S:Garage;T:WEP;P:abcde")
        val network = wifiManager.configuredNetworks.single()
        assertEquals("\"abcde\"", network.wepKeys[0])
        // Slot 0 is also the transmit key index.
        assertEquals(0, network.wepTxKeyIndex)
        // WEP networks use key management NONE, not WPA_PSK.
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
    }
}
