// Stand-in for usb-serial-for-android's UsbSerialProber (not served by any registry). The FM radio module is a device
// and is not rebuilt: every attached USB device is taken as a serial adapter, one driver per device, kept so that the
// same port is found again for the same attached device (by FMService, and by a run or a test that feeds it bytes).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber {
    private val drivers = mutableListOf<UsbSerialDriver>()

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> = synchronized(drivers) {
        usbManager.deviceList.values.map { device ->
            drivers.firstOrNull { it.device === device } ?: UsbSerialDriver(device).also { drivers += it }
        }
    }

    companion object {
        private val defaultProber = UsbSerialProber()

        fun getDefaultProber() = defaultProber
    }
}
