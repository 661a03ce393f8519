/*
 * Gathers shake samples from ShakeSensor and hands them out as one Shake summary per read. Each
 * onShake adds the absolute axis deltas to running totals, passes the magnitude capped at 1.0 to
 * the callbacks, stores the raw magnitude and counts it under the highest threshold it exceeds.
 * getShakesAndReset takes a snapshot of these totals and then clears them, and every method locks
 * the instance so no sample lands between the snapshot and the reset.
 */
package ca.norvatro.gsflog.Accelerometer

import android.content.Context
import kotlin.math.abs

class ShakeCounter(context: Context): ShakeSensor(context) {
    companion object {
        // shake magnitude buckets used to count shakes
        val SHAKE_THRESHOLDS = arrayOf(-1.0, 0.0, 0.05,0.1,0.15,0.2,0.3,0.4,0.5,0.75,1.0)
    }

    /**
     * Keyed by each SHAKE_THRESHOLDS value in ascending order; resetValues fills every key, so the
     * !! lookup in onShake cannot miss.
     */
    private var _accumulatedShakesByThreshold = linkedMapOf<Double, Int>()
    private var _accumulatedShakeX = 0.0
    private var _accumulatedShakeY = 0.0
    private var _accumulatedShakeZ = 0.0
    // magnitudes since the last reset; once full, the last slot keeps being overwritten
    private var _shakeMagnitudes = DoubleArray(10000)
    private var _currentIndex = 0
    private val _shakeValueChangedCallbacks = mutableListOf<(shakeValue: Double) -> Unit>()
    private var _accumulatedErrors = 0

    init {
        resetValues()
    }

    private fun resetValues() {
        SHAKE_THRESHOLDS.forEach { threshold: Double ->
            _accumulatedShakesByThreshold[threshold] = 0
        }
        _accumulatedShakeX = 0.0
        _accumulatedShakeY = 0.0
        _accumulatedShakeZ = 0.0
        _currentIndex = 0
        _accumulatedErrors = 0
    }

    override fun onShakeError() {
        synchronized(this) {
            _accumulatedErrors++
        }
    }

    override fun onShake(deltaX: Float, deltaY: Float, deltaZ: Float, magnitude: Double) {
        synchronized(this) {
            _accumulatedShakeX += abs(deltaX)
            _accumulatedShakeY += abs(deltaY)
            _accumulatedShakeZ += abs(deltaZ)
            val valueToUse = magnitude.coerceAtMost(1.0)
            _shakeValueChangedCallbacks.forEach { callbackFunction: (shakeValue: Double) -> Unit ->
                callbackFunction(valueToUse)
            }
            // The raw magnitude is stored, not the capped one, so the average in getShakesAndReset
            // can exceed 1.0.
            _shakeMagnitudes[_currentIndex] = magnitude
            _currentIndex++
            if (_currentIndex >= _shakeMagnitudes.size) {
                _currentIndex = _shakeMagnitudes.size - 1
            }
            // Scanning from the top, a magnitude of 0.12 fails 1.0 down to 0.15 and is counted
            // once under 0.1; the return leaves onShake entirely, and a magnitude of -1.0 or less
            // is counted nowhere.
            SHAKE_THRESHOLDS.reversed().forEach { limit ->
                if (magnitude > limit) {
                    _accumulatedShakesByThreshold[limit] = _accumulatedShakesByThreshold[limit]!! + 1
                    // only the highest exceeded threshold is counted

                    return
                }
            }
        }
    }

    fun getShakesAndReset(): Shake {
        synchronized(this) {
            var avg = 0.0
            // With no samples the average stays 0.0 instead of dividing by zero; otherwise it is
            // the mean of the first _currentIndex slots, and older values past that index are
            // ignored rather than cleared.
            if (_currentIndex > 0) {
                repeat(_currentIndex) { index ->
                    avg += (_shakeMagnitudes[index] / _currentIndex)
                }
            }
            // The map is copied so that resetValues zeroing the live counters leaves the returned
            // summary unchanged.
            val shake = Shake(
                LinkedHashMap(_accumulatedShakesByThreshold),
                _accumulatedShakeX,
                _accumulatedShakeY,
                _accumulatedShakeZ,
                avg,
                _accumulatedErrors
            )
            resetValues()
            return shake
        }
    }

    class Shake(
        val accumulatedShakesByThreshold: LinkedHashMap<Double, Int>,
        val shakeX: Double,
        val shakeY: Double,
        val shakeZ: Double,
        val shakeAverage: Double,
        val errors: Int
    )
}
