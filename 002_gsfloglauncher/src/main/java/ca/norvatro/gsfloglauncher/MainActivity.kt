package ca.norvatro.gsfloglauncher

import android.app.Activity
import android.os.Bundle

/** The home app that GsfLog installs: shows the logo and brings GsfLog to the front. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onResume() {
        super.onResume()
        packageManager.getLaunchIntentForPackage(GSFLOG_PACKAGE)?.let { startActivity(it) }
    }

    companion object {
        const val GSFLOG_PACKAGE = "ca.norvatro.gsflog"
    }
}
