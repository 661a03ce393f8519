/*
 * Passes device-admin enable broadcasts to callbacks kept in a shared companion set, calling each
 * one with the broadcast's Context and Intent.
 */
package ca.norvatro.gsflog

import android.content.Context
import android.content.Intent

class DeviceAdminReceiver: android.app.admin.DeviceAdminReceiver() {
    companion object {
        /**
         * Lives in the companion, so every receiver instance shares it. Removing a callback needs
         * the same lambda instance that was registered.
         */
        private val listeners: MutableSet<(Context, Intent) -> Unit> = mutableSetOf()

        fun registerListener(listener: (Context, Intent) -> Unit) {
            listeners.add(listener)
        }

        fun unregisterListener(listener: (Context, Intent) -> Unit) {
            listeners.remove(listener)
        }
    }

    override fun onEnabled(context: Context, intent: Intent) {
        for(listener in listeners)
            listener.invoke(context, intent)
    }
}
