/*
 * Logs the outcome of license activation broadcasts. onReceive checks the intent and its action,
 * reads the error code extra for one of two status actions, and logs either a success line or a
 * name from one of two code-to-name lookups. Each lookup falls back to the raw code plus that
 * action's status string extra. Nothing is kept between broadcasts.
 */
package ca.norvatro.gsflog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class KnoxLicenseReceiver : BroadcastReceiver() {
    private fun debugMessage(context: Context, msg: String) {
        Log.i("GSFLOG_KNOX", msg)
    }

    /**
     * Branches run in order, so a null intent or action is logged and stops there; any other
     * action passes every branch and logs nothing.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) debugMessage(context, "no intent")
        else if (intent.action == null) debugMessage(context, "no intent action")
        else if (intent.action == "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS") {
            // A missing extra yields DEFAULT_ERROR_CODE, -1, which is neither 0 nor listed, so it
            // logs as "unknown -1" followed by the status string extra.
            val errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE)
            if (errorCode == 0) debugMessage(context, "ELM activated successfully")
            else debugMessage(context, getKPEErrorMessage(context, intent, errorCode))
        }
        else if (intent.action == "com.samsung.android.knox.intent.action.LICENSE_STATUS") {
            val errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE)
            if (errorCode == 0) debugMessage(context, "Backwards-compatible key activated successfully")
            else debugMessage(context, getELMErrorMessage(context, intent, errorCode))
        }
    }

    /**
     * Handles LICENSE_STATUS codes: it shares most codes with getKPEErrorMessage, adds 206 and
     * 207, and lacks the 700 range.
     */
    private fun getELMErrorMessage(context: Context, intent: Intent, errorCode: Int): String {
        return when (errorCode) {
            101 -> "ERROR_NULL_PARAMS"
            102 -> "ERROR_UNKNOWN"
            201 -> "ERROR_INVALID_LICENSE"
            301 -> "ERROR_INTERNAL"
            401 -> "ERROR_INTERNAL_SERVER"
            601 -> "ERROR_USER_DISAGREES_LICENSE_AGREEMENT"
            501 -> "ERROR_NETWORK_DISCONNECTED"
            502 -> "ERROR_NETWORK_GENERAL"
            203 -> "ERROR_LICENSE_TERMINATED"
            204 -> "ERROR_INVALID_PACKAGE_NAME"
            205 -> "ERROR_NOT_CURRENT_DATE"
            206 -> "ERROR_SIGNATURE_MISMATCH"
            207 -> "ERROR_VERSION_CODE_MISMATCH"
            else -> "unknown $errorCode ${intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS")}"
        }
    }

    /**
     * Handles KNOX_LICENSE_STATUS codes: for example, 701 gives ERROR_LICENSE_EXPIRED, while 206
     * is not listed here and reaches the unknown branch.
     */
    private fun getKPEErrorMessage(context: Context, intent: Intent, errorCode: Int): String {
        return when (errorCode) {
            101 -> "ERROR_NULL_PARAMS"
            102 -> "ERROR_UNKNOWN"
            201 -> "ERROR_INVALID_LICENSE"
            301 -> "ERROR_INTERNAL"
            401 -> "ERROR_INTERNAL_SERVER"
            601 -> "ERROR_USER_DISAGREES_LICENSE_AGREEMENT"
            501 -> "ERROR_NETWORK_DISCONNECTED"
            502 -> "ERROR_NETWORK_GENERAL"
            203 -> "ERROR_LICENSE_TERMINATED"
            204 -> "ERROR_INVALID_PACKAGE_NAME"
            205 -> "ERROR_NOT_CURRENT_DATE"
            700 -> "ERROR_LICENSE_DEACTIVATED"
            701 -> "ERROR_LICENSE_EXPIRED"
            702 -> "ERROR_LICENSE_QUANTITY_EXHAUSTED"
            703 -> "ERROR_LICENSE_ACTIVATION_NOT_FOUND"
            704 -> "ERROR_LICENSE_QUANTITY_EXHAUSTED_ON_AUTO_RELEASE"
            else -> "unknown $errorCode ${intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS")}"
        }
    }

    companion object {
        /**
         * Kept non-zero so that an absent extra is never read as success.
         */
        private const val DEFAULT_ERROR_CODE = -1
    }
}
