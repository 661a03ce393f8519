/*
 * Reports whether the app's DeviceAdminReceiver is an active device administrator, and a click
 * opens the system prompt to enable it. While the preference is attached, it listens for receiver
 * broadcasts and revalidates on each one, so the summary follows changes made in the system
 * screen.
 */
package ca.norvatro.gsflog.Settings.Validation

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflog.DeviceAdminReceiver
import ca.norvatro.gsflog.R

class DeviceAdminValidationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ValidationPreference(context, context.getString(R.string.administrateur_de_l_appareil), attrs) {
    /**
     * Kept in one field so that the same lambda instance is both registered and unregistered.
     */
    private val _deviceAdminListener: (Context, Intent) -> Unit = { _, _ -> refreshValidation() }

    override fun onAttached() {
        super.onAttached()
        DeviceAdminReceiver.registerListener(_deviceAdminListener)
    }

    override fun onDetached() {
        super.onDetached()
        DeviceAdminReceiver.unregisterListener(_deviceAdminListener)
    }

    override suspend fun validate(): ValidationResult {
        val mDPM = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return if (mDPM.isAdminActive(ComponentName(context, DeviceAdminReceiver::class.java)))
            ValidationResult(true, context.getString(R.string.active))
        else
            ValidationResult(false, context.getString(R.string.desactive))
    }

    /**
     * Lets other code force a recheck, for example after returning from the admin prompt.
     */
    fun refresh() {
        refreshValidation()
    }

    override fun onClick() {
        // The extra names this app's receiver component, so the system prompt asks to activate
        // that specific admin.
        val i = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        i.putExtra(
            DevicePolicyManager.EXTRA_DEVICE_ADMIN,
            ComponentName(context, DeviceAdminReceiver::class.java)
        )
        i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "")
        context.startActivity(i)
    }
}
