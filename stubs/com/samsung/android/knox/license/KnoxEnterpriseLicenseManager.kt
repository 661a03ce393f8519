// Stand-in for Samsung Knox's licence manager (a vendor SDK that no registry serves). It stands for a licence
// server that always refuses: activation answers with the LICENSE_STATUS broadcast and ERROR_INVALID_LICENSE,
// and there is never any activation info.
package com.samsung.android.knox.license

import android.content.Context
import android.content.Intent

class KnoxEnterpriseLicenseManager private constructor(private val context: Context) {
    val licenseActivationInfo: Any? get() = null

    fun activateLicense(licenseKey: String) {
        context.sendBroadcast(Intent(ACTION_LICENSE_STATUS).setPackage(context.packageName)
            .putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE)
            .putExtra(EXTRA_LICENSE_STATUS, "fail"))
    }

    companion object {
        const val ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS"
        const val EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE"
        const val EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS"
        const val ERROR_INVALID_LICENSE = 201

        fun getInstance(context: Context) = KnoxEnterpriseLicenseManager(context.applicationContext)
    }
}
