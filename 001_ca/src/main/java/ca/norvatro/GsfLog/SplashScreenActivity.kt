/*
 * Shows a splash layout and waits one second after the base activity's post-permission hook. It
 * then routes to the next screen based on the saved settings.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Settings.AppSettings
import java.util.logging.Level
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashScreenActivity : GsfLogActivity() {
    companion object {
        private const val SPLASH_DISPLAY_DURATION = 1000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
    }

    override fun initializeAfterPermissionsReceived() {
        LogManager.logMessage("SplashScreenActivity initializeAfterPermissionsReceived", Level.INFO)

        // lifecycleScope cancels this coroutine if the activity is destroyed during the delay, so
        // no screen is started in that case.
        lifecycleScope.launch {
            LogManager.logMessage("SplashScreenActivity waiting for delay", Level.INFO)
            delay(SPLASH_DISPLAY_DURATION)
            LogManager.logMessage("SplashScreenActivity waited for delay", Level.INFO)
            // First-time setup takes priority. Otherwise non-interactive mode opens MainActivity
            // and normal mode opens the operator/worksite chooser.
            startActivity(
                if (AppSettings.instance.IsFirstTimeSetup) {
                    Intent(this@SplashScreenActivity, FirstTimeSetupActivity::class.java)
                } else {
                    if (AppSettings.instance.nonInteractiveMode) {
                        Intent(this@SplashScreenActivity, MainActivity::class.java)
                    } else {
                        Intent(this@SplashScreenActivity, ChooseOperatorWorksiteActivity::class.java)
                    }
                }
            )
            // Finishing removes the splash from the back stack.
            finish()
        }
    }
}
