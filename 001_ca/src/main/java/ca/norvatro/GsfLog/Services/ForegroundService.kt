package ca.norvatro.gsflog.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.view.ContextThemeWrapper
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.R

/**
 * Base of the app's foreground services (ShakeService, FMService, AutoTransferService,
 * WifiDirectService, and gsfmap's TracklogService, CaptureService, GsfGpsService): each runs
 * with a notification on its own channel, and does its work from onStart.
 */
abstract class ForegroundService(
    private val notificationChannelId: String,
    private val notificationChannelName: String,
    private val notificationIcon: Int
) : Service() {
    companion object {
        fun startService(context: Context, serviceClass: Class<out Service>) {
            context.startForegroundService(Intent(context, serviceClass))
        }

        fun stopService(context: Context, serviceClass: Class<out Service>) {
            context.stopService(Intent(context, serviceClass))
        }
    }

    /**
     * Runs once per service instance, after the service is in the foreground.
     */
    open fun onStart() {}

    override fun onCreate() {
        super.onCreate()
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(
            NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, notificationChannelId)
            .setSmallIcon(notificationIcon)
            .setContentTitle(notificationChannelName)
            .setOngoing(true)
            .build()
        startForeground(notificationChannelId.hashCode(), notification)
        onStart()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Shows a message from the service; MessageDialog puts it in an overlay window when the
     * context is not an activity. A service's own context carries no Material theme, which the
     * dialog builder needs, so the app's dialog theme is applied. Call on the main thread.
     */
    fun showMessageBox(context: Context, message: String, title: String) {
        MessageDialog.show(ContextThemeWrapper(context, R.style.Theme_GsfLog_AlertDialog), message, title)
    }
}
