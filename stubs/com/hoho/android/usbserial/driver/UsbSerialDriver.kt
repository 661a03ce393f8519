// Stand-in for usb-serial-for-android's UsbSerialDriver (not served by any registry): an attached device with its one
// serial port.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class UsbSerialDriver(val device: UsbDevice) {
    val ports: List<UsbSerialPort> = listOf(UsbSerialPort(device))
}
