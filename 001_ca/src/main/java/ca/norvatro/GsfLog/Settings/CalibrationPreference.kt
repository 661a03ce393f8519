/*
 * Measures a shake average over a three-second window and persists it as this preference's float
 * value. A click shows a spinner that cannot be dismissed, starts a ShakeCounter, and reads and
 * resets its result when the timer ends. The private _value setter then stores the number and
 * refreshes the view.
 */
package ca.norvatro.gsflog.Settings

import android.app.ProgressDialog
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.preference.Preference
import ca.norvatro.gsflog.Accelerometer.ShakeCounter

class CalibrationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        Preference(context, attrs) {
    override fun onClick() {
        super.onClick()

        val progressDialog = ProgressDialog(context)
        progressDialog.setTitle("Calibration en cours")

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        // The dialog cannot be cancelled, so the user must wait out the full measurement.
        progressDialog.setCancelable(false)
        progressDialog.show()

        val shakeCounter = ShakeCounter(context)

        object : CountDownTimer(3000, 500) {

            override fun onTick(millisUntilFinished: Long) {}

            // Only the final result matters, so the per-tick callback does nothing.
            override fun onFinish() {
                _value = shakeCounter.getShakesAndReset().shakeAverage.toFloat()
                progressDialog.dismiss()
            }
        }.start()

    }

    private var _value: Float
        get() = getPersistedFloat(0f)
        set(value) {
            persistFloat(value)
            notifyChanged()
        }


}
