package ca.norvatro.gsflog.Accelerometer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Listens to the accelerometer from construction on and reports each reading's change from the
 * previous one: the deltas per axis (m/s²) and the magnitude of the change vector. A reading with a
 * value that is not a finite number is reported as an error.
 */
open class ShakeSensor(context: Context) {
    private var _lastValues: FloatArray? = null

    private val _listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val values = event.values
            if (values.size < 3 || !(values[0].isFinite() && values[1].isFinite() && values[2].isFinite())) {
                onShakeError()
                return
            }
            val last = _lastValues
            _lastValues = floatArrayOf(values[0], values[1], values[2])
            // The first reading only sets the reference.
            if (last == null) return
            val deltaX = values[0] - last[0]
            val deltaY = values[1] - last[1]
            val deltaZ = values[2] - last[2]
            onShake(deltaX, deltaY, deltaZ, sqrt((deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ).toDouble()))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    init {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(
            _listener,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_GAME
        )
    }

    open fun onShake(deltaX: Float, deltaY: Float, deltaZ: Float, magnitude: Double) {}

    open fun onShakeError() {}
}
