// Stand-in for Samsung Knox's custom device manager (a vendor SDK that no registry serves). Without an active
// Knox licence the device refuses its system calls, so powerOff throws SecurityException as Knox does then.
package com.samsung.android.knox.custom

class CustomDeviceManager private constructor() {
    fun getSystemManager() = SystemManager()

    class SystemManager {
        fun powerOff(): Int = throw SecurityException("Knox licence not active: powerOff refused")
    }

    companion object {
        fun getInstance() = CustomDeviceManager()
    }
}
