package ca.norvatro.gsfdebug

import android.content.Context
import android.net.wifi.WifiManager
import android.util.AttributeSet

/**
 * Validate whether WiFi is enabled. This has no bearing on whether the device is connected to WiFi,
 * simply whether the WiFi radio is turned on.
 *
 * @constructor
 * Create a new validation preference instance for whether WiFi is enabled.
 */
class WifiEnabledValidationPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ValidationPreference(
    context,
    context.getString(R.string.wifi),
    attrs
) {
    /**
     * The radio state is read fresh on every call and nothing is cached, so the result reflects
     * the moment of validation.
     */
    override suspend fun validate(): ValidationResult = (context.getSystemService(
        Context.WIFI_SERVICE
    ) as WifiManager).let {
        // Passing depends only on the radio being on, not on any network connection.
        if (it.isWifiEnabled) {
            ValidationResult(
                success = true,
                message = context.getString(R.string.active)
            )
        } else {
            ValidationResult(
                success = false,
                message = context.getString(R.string.desactive)
            )
        }
    }
}
