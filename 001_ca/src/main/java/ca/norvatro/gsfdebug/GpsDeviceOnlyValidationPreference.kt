package ca.norvatro.gsfdebug

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.AttributeSet

class GpsDeviceOnlyValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ValidationPreference(
        context,
        context.getString(R.string.gps_precision),
        attrs
) {
    override suspend fun validate(): ValidationResult {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Fails when the GPS provider is disabled. Otherwise, when the network provider is
        // enabled the mode counts as high accuracy and fails.
        return if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            ValidationResult(false, context.getString(R.string.desactivee))
        else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            ValidationResult(false, context.getString(R.string.high_accuracy))
        else
            ValidationResult(true, context.getString(R.string.device_only))
    }

    override fun onClick() {
        // Opens the system location settings so the user can change the mode.
        context.startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
    }
}
