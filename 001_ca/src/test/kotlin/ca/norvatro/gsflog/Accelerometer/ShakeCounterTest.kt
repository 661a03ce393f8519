package ca.norvatro.gsflog.Accelerometer

import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShakeCounterTest {
    @Test
    fun averagesTheMagnitudesOfItsWindowAndCountsEachInItsHighestBucket() {
        val app = RuntimeEnvironment.getApplication()
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        val counter = ShakeCounter(app)
        val send = { x: Float, y: Float, z: Float -> shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, z)).build()) }

        send(0f, 0f, 9.8f)      // reference reading
        send(0.45f, 0f, 9.8f)   // change 0.45 -> bucket 0.4
        send(0.45f, 0f, 9.8f)   // no change -> bucket -1.0
        send(0.45f, 0f, 11.8f)  // change 2.0 -> bucket 1.0, counted uncapped in the average
        send(Float.NaN, 0f, 0f) // an error, not a shake

        val shakes = counter.getShakesAndReset()
        assertEquals((0.45 + 0.0 + 2.0) / 3, shakes.shakeAverage, 1e-5)
        assertEquals(mapOf(-1.0 to 1, 0.4 to 1, 1.0 to 1), shakes.accumulatedShakesByThreshold.filterValues { it > 0 })
        assertEquals(1, shakes.errors)
        assertEquals(0.45, shakes.shakeX, 1e-5)

        // the window starts again empty
        assertEquals(0.0, counter.getShakesAndReset().shakeAverage, 0.0)
    }
}
