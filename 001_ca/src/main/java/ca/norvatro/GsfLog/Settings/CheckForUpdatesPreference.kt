/*
 * Checks for application updates from a settings entry while Wi-Fi Direct peer discovery is
 * paused. The click launches a coroutine on the host activity's lifecycle scope. It suspends
 * discovery, runs UpdateManager.checkForUpdates and sorts failures by type: cancellation is
 * ignored, an ApplicationException's message is shown as is, and any other exception gets a
 * generic error dialog and is logged. The finally block resumes discovery however the check ends,
 * so it is not left suspended.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.os.OperationCanceledException
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Transfer.WifiDirect.WifiDirectHost
import ca.norvatro.gsflog.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckForUpdatesPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    /**
     * The title always comes from this string resource, whatever title the XML declares.
     */
    override fun getTitle(): CharSequence? {
        return context.getString(R.string.check_for_updates)
    }

    override fun onClick() {
        super.onClick()

        // The cast needs an AppCompatActivity host to get a lifecycleScope, and the coroutine is
        // cancelled with that activity's lifecycle.
        val activity = context as AppCompatActivity
        activity.lifecycleScope.launch {
            try {
                // Temporarily suspend discovery
                WifiDirectHost.suspendPeerDiscovery()

                // Start checking for updates
                UpdateManager.checkForUpdates(context)
            }
            catch (e: OperationCanceledException) {
                // Do nothing
            }
            catch (e: ApplicationException) {
                // Dialogs are shown on the main dispatcher so they can touch the UI even if the
                // update check resumed elsewhere.
                withContext (Dispatchers.Main) {
                    // The exception's own message is the dialog body, and the update string is the
                    // title.
                    MessageDialog.show(context, e.message!!, context.getString(R.string.update))
                }
            }
            catch (e: Exception) {
                // Any other failure gets the generic search-error text, and the exception is
                // passed along to be logged.
                withContext (Dispatchers.Main) {
                    // Show error message
                    ExceptionManager.showMessageDialogAndLogException(context,
                            context.getString(R.string.error_searching_updates),
                            e,
                            context.getString(R.string.update))
                }
            }
            finally {
                // Resume peer discovery
                WifiDirectHost.resumePeerDiscovery()
            }
        }
    }
}
