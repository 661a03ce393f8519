/*
 * Shows the safe-mode screen and starts the shake and Wi-Fi Direct services when created. This
 * activity never stops those services itself.
 */
package ca.norvatro.gsflog

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.Transfer.WifiDirect.WifiDirectService

class SafeModeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_mode)

        ShakeService.start(this)
        WifiDirectService.start(this)
    }
}
