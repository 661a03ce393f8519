package ca.norvatro.gsflog

import android.app.KeyguardManager
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The app's Application on Robolectric's device, which (unlike a phone) has no ANDROID_ID: it is given one
 * before the app starts, as every phone has (DeviceID falls back to it), and its primary external storage
 * (Environment.isExternalStorageManager reads it). Its screen is locked, as a machine's
 * tablet is when the app comes up: FullScreenActivity asks to dismiss the keyguard with no callback, which
 * Robolectric's unlocked keyguard would call. The main screen's internet check pings this machine, not the
 * default public address. Named in robolectric.properties.
 */
class TestApplication : Application() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        shadowOf(getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        ShadowEnvironment.addExternalDir("emulated/0")
        getSharedPreferences(packageName + "_preferences", MODE_PRIVATE).edit()
            .putString("InternetCheckAddress", "127.0.0.1").commit()
        super.onCreate()
    }
}
