/*
 * Activates an enterprise license and powers the device off on request. isActive is process-wide
 * state: initialize returns early once it is true, and sets it only when activation info is
 * available right after the activation request.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.util.Log
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import com.samsung.android.knox.custom.CustomDeviceManager
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager

class KnoxManager {
    companion object {
        var isActive = false
            private set

        fun initialize(context: Context) {
            try {
                if (isActive) return

                val elm = KnoxEnterpriseLicenseManager.getInstance(context)
                elm.activateLicense("YOUR_KNOX_LICENSE_KEY")

                val licenseInfo = elm.licenseActivationInfo
                // A null result leaves isActive false, so the next initialize call requests
                // activation again.
                if (licenseInfo != null) {
                    isActive = true
                }
            } catch (e: Exception) {
                Log.e("GSFLOG_TEST", e.message, e)
            }
        }

        fun shutdownDevice() {
            try {
                CustomDeviceManager.getInstance().getSystemManager().powerOff()
            } catch (securityException: SecurityException) {
                ExceptionManager.logException(securityException)
            }
        }
    }
}
