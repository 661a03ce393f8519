/*
 * Passes only when no secure lock is set.
 */
package ca.norvatro.gsfdebug

import android.app.KeyguardManager
import android.content.Context
import android.util.AttributeSet

class LockScreenValidationPreference(context: Context, attrs: AttributeSet? = null) : ValidationPreference(context, context.getString(R.string.lockscreen), attrs) {

    private fun isLockScreenEnabled(): Boolean {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // isKeyguardSecure is true for a PIN, pattern or password, and validate treats that as a
        // failure, so the result is inverted.
        return keyguardManager.isKeyguardSecure
    }

    override suspend fun validate(): ValidationResult {
        return if (isLockScreenEnabled()) {
            ValidationResult(false, context.getString(R.string.lockscreen_is_enabled))
        } else {
            ValidationResult(true, context.getString(R.string.lockscreen_is_disabled))
        }
    }
}
