package ca.norvatro.gsfdebug

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.util.AttributeSet
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Determine whether the device name, as seen on WiFi Direct, is a valid name.
 *
 * @constructor
 * Create a new validation preference instance for the WiFi Direct device name.
 */
abstract class WifiDirectDeviceNameValidationPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ValidationPreference(
    context,
    context.getString(R.string.wifi_direct_device_name),
    attrs
) {

    /**
     * Fetch the WiFi Direct device name over the API, or null if no device name is available or
     * something goes wrong.
     *
     * @return The possibly-null device name
     */
    private suspend fun wifiDirectDeviceName(): String? {
        // Any exception thrown while fetching, including the timeout below or a missing service,
        // is caught here and becomes null, which validate() reports as an undeterminable name.
        return runCatching {
            // 5000 ms bounds the wait in case the device info callback never fires; on expiry the
            // suspended call is cancelled.
            withTimeout(5000) {
                suspendCancellableCoroutine { continuation ->
                    context.getSystemService(Context.WIFI_P2P_SERVICE).let {
                        (it as WifiP2pManager)
                    }.let { manager ->
                        val channel = manager.initialize(context, context.mainLooper, null)
                        continuation.invokeOnCancellation { runCatching { channel.close() } }
                        manager.requestDeviceInfo(channel) { deviceInfo ->
                            channel.close()
                            continuation.resume(deviceInfo?.deviceName)
                        }
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * Validate whether the WiFi Direct device name is a valid name.
     *
     * @param deviceName A non-null device name
     * @return A validation result detailing whether this device name is valid
     */
    abstract fun validateDeviceName(deviceName: String): ValidationResult

    /**
     * A null name never reaches validateDeviceName and becomes a failing result instead, so
     * subclasses only ever see non-null names.
     */
    override suspend fun validate(): ValidationResult = wifiDirectDeviceName()?.let {
        validateDeviceName(it)
    } ?: ValidationResult(
        success = false,
        message = context.getString(R.string.unable_determine_device_name)
    )
}
