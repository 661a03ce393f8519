/*
 * Validation settings item that checks the device clock against GPS time, using the location that
 * LocationManager currently holds, and opens the time-error screen when tapped. validate builds
 * the result, and refresh re-runs it through the base class.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Time
import ca.norvatro.gsflog.TimeErrorActivity
import ca.norvatro.gsfmap.location.LocationManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Shows the device time validation preference and allows user to correct
 * the settings.
 */
internal class DeviceTimeValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ValidationPreference(context, context.getString(R.string.date_et_heure_de_l_appareil), attrs) {

    override suspend fun validate(): ValidationResult {
        val currentLocation = LocationManager.currentLocation
        // Without a location there is no GPS time to compare against, so the result has a null
        // state and empty text.
        return if (currentLocation != null) {
            val isValid = Time.validateDeviceTimeWithGpsTime(currentLocation)
            when {
                // When the clock is invalid, the text adds the device's current local time in
                // year-month-day hour:minute form, so the user can see the wrong clock value.
                isValid -> ValidationResult(
                    true, context.getString(R.string.valide2)
                )

                else -> ValidationResult(
                    false, context.getString(R.string.invalide2)
                            + " - " + LocalDateTime
                        .now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                )
            }
        } else
            ValidationResult(null, "")
    }

    fun refresh() =
        refreshValidation()

    override fun onClick() {
        context.startActivity(Intent(context, TimeErrorActivity::class.java))
    }

}
