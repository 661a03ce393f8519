package ca.norvatro.gsfmap.location.gsfgps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

class BleSerialSocket(val context: Context, val bluetoothAdapter: BluetoothAdapter) : BluetoothGattCallback() {
    private var gatt: BluetoothGatt? = null

    lateinit var writeCharacteristic: BluetoothGattCharacteristic
    lateinit var readCharacteristic: BluetoothGattCharacteristic

    val BLUETOOTH_LE_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    val BLUETOOTH_LE_CC254X_SERVICE = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701")
    val BLUETOOTH_LE_CC254X_CHAR_RW = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703")
    val MAX_MTU = 512
    val DEFAULT_MTU = 23
    /**
     * An ATT packet has a 3-byte header, so the usable payload is MTU minus 3, which is 20 bytes
     * at the default MTU of 23.
     */
    private var payloadSize = DEFAULT_MTU - 3

    private val _outputStream = PipedOutputStream()

    // This data class is used to hold the device name and the input stream
    data class BleConnectionResult(
        val deviceName: String,
        val inputStream: InputStream
    )

    @Throws(IOException::class)
    fun connect(): InputStream {
        // Scans without blocking; the first device whose name starts with "GSF" gets connected,
        // and its notifications are fed into the returned stream.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        bluetoothAdapter.bluetoothLeScanner.startScan(null, scanSettings, object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                // The name match ignores case.
                if (result?.device?.name?.startsWith("GSF", true) == true) {
                    bluetoothAdapter.bluetoothLeScanner.stopScan(this)
                    gatt = result.device.connectGatt(context, false, this@BleSerialSocket, BluetoothDevice.TRANSPORT_LE)
                }
            }
        })
        // A PipedOutputStream can be connected to only one PipedInputStream, so a second call on
        // the same instance throws IOException.
        return PipedInputStream(_outputStream)
    }

    suspend fun connectWithTimeout(): BleConnectionResult? {
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        var scanResult = CompletableDeferred<BleConnectionResult?>()
        var scanner: BluetoothLeScanner? = null

        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                if (result?.device?.name?.startsWith("GSF", true) == true) {
                    // Stopping on the first match keeps later scan results from opening another
                    // connection.
                    scanner?.stopScan(this)
                    try {
                        gatt = result.device.connectGatt(context, false, this@BleSerialSocket, BluetoothDevice.TRANSPORT_LE)
                        scanResult.complete(BleConnectionResult(result.device.name, PipedInputStream(_outputStream)))
                    } catch (e: Exception) {
                        scanResult.complete(null)
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                scanner?.stopScan(this)
                scanResult.complete(null)
            }
        }

        try {
            scanner = bluetoothAdapter.bluetoothLeScanner
            scanner!!.startScan(null, scanSettings, scanCallback)
            // A timeout throws, and the catch below stops the scan and closes any GATT connection.
            val result = withTimeout(10000L) { scanResult.await() } ?: return null
            // Wait for the first byte to confirm the device is actually sending data
            withTimeout(10000L) { runInterruptible (Dispatchers.IO) { result.inputStream.read() } }
            return result
        } catch (e: Exception) {
            scanner?.stopScan(scanCallback)
            gatt?.disconnect()
            gatt?.close()
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
        }
        return null
    }

    // Gatt overrided methods
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Only a successful connect leads to service discovery; other state changes are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val service = gatt.getService(BLUETOOTH_LE_CC254X_SERVICE) ?: return
        // One characteristic carries both directions.
        readCharacteristic = service.getCharacteristic(BLUETOOTH_LE_CC254X_CHAR_RW)
        writeCharacteristic = service.getCharacteristic(BLUETOOTH_LE_CC254X_CHAR_RW)

        gatt.requestMtu(MAX_MTU)

        connectCharacteristics(gatt)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // For example, a granted MTU of 512 gives a 509-byte payload; on failure the previous
            // size stays.
            payloadSize = mtu - 3
        }

        // Characteristic setup runs here again whether or not the MTU request succeeded.
        connectCharacteristics(gatt)
    }

    private fun connectCharacteristics(gatt: BluetoothGatt) {
        val writeProperties = writeCharacteristic.getProperties()
        // The two write flags are distinct bits, so adding them equals OR-ing them; setup stops
        // unless at least one is supported.
        if (writeProperties and (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) return
        if (!gatt.setCharacteristicNotification(readCharacteristic, true)) return

        // Writing the standard CCCD makes the peripheral start sending updates;
        // setCharacteristicNotification only enables delivery on this side.
        val readDescriptor: BluetoothGattDescriptor = readCharacteristic.getDescriptor(BLUETOOTH_LE_CCCD)
        val readProperties = readCharacteristic.getProperties()

        // Indication is chosen over notification when both are supported; with neither, the
        // descriptor is never written.
        val readAttribute: ByteArray = if (readProperties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else if (readProperties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else return
        readDescriptor.setValue(readAttribute)
        gatt.writeDescriptor(readDescriptor)
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if(characteristic == readCharacteristic) {
            readCharacteristic.value!!.let {
                Log.i("GSFLOG_TEST", String(it).contains("\n").toString())
                _outputStream.write(it)
            }
        }
    }
}
