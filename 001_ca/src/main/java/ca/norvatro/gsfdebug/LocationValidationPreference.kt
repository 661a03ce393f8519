/*
 * Reports whether device location is turned on, passing with the enabled string or failing with
 * the disabled string.
 */
package ca.norvatro.gsfdebug

import android.content.Context
import android.location.LocationManager
import android.util.AttributeSet

class LocationValidationPreference(context: Context, attrs: AttributeSet? = null) : ValidationPreference(context, context.getString(R.string.location), attrs) {

    private fun isLocationEnabled(): Boolean {
        return try {
            // A failed lookup or cast lands in the catch and counts as location off.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isLocationEnabled
        } catch (e: Exception) {
            false
        }
    }

    override suspend fun validate(): ValidationResult {
        return if (isLocationEnabled()) {
            ValidationResult(true, context.getString(R.string.activee))
        } else {
            ValidationResult(false, context.getString(R.string.desactivee))
        }
    }
}
