/*
 * Embeds a DayActivityChartLayoutView for one file path and keeps it current. When the view is
 * created, a coroutine sets the path on the layout view, then starts a Timer whose ticks call
 * refresh. Changes to the DriverName or ShowActivityByOperator settings also trigger refresh. Card
 * clicks are forwarded to onCardClickListener. onDestroyView undoes the settings registration and
 * cancels the timer, so these steps are tied to the view's lifetime.
 */
package ca.norvatro.gsflog.DayActivityChart

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.Timer

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DayActivityChartFragment : Fragment()
{
    // refresh timer
    private var _refreshTimer: Timer? = null

    private lateinit var _dayActivityChartLayoutView: DayActivityChartLayoutView

    // file path
    var filePath: String? = null
        private set

    var onCardClickListener: (() -> Unit)? = null

    /**
     * Launched in lifecycleScope, so a pending refresh is cancelled with the fragment. The Job is
     * returned so that callers can wait on it or cancel it.
     */
    fun refresh(): Job {
        return this.lifecycleScope.launch {
            _dayActivityChartLayoutView.refresh()
        }
    }

    /**
     * Only these two keys refresh the chart; every other settings change is ignored.
     */
    private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "DriverName",
            "ShowActivityByOperator" -> refresh()
            else -> {
                //do nothing
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments filePath stays null, so the layout view never gets a path and no
            // timer is started.
            filePath = it.getString(FILE_PATH_PARAM)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // load view
        this._dayActivityChartLayoutView = DayActivityChartLayoutView(requireContext())

        // set file path and start periodic refresh
        filePath?.let { path ->
            lifecycleScope.launch {
                this@DayActivityChartFragment._dayActivityChartLayoutView.setFilePath(path)

                // create refresh timer
                val timer = Timer()
                // Each tick calls refresh, which launches its own coroutine rather than running
                // the refresh inside the timer callback.
                timer.repeat(0,60, TimeUnit.SECONDS) {
                    this@DayActivityChartFragment.refresh()
                }
                this@DayActivityChartFragment._refreshTimer = timer
            }
        }

        // refresh on settings changed
        AppSettings.getInstance().registerSettingsChangedListener(this._settingsChangedListener)

        // handle card clicked
        this._dayActivityChartLayoutView.onCardClickListener = {
            this.onCardClickListener?.invoke()
        }

        // The layout view itself is the fragment's root view.
        return this._dayActivityChartLayoutView
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        // detach listeners
        AppSettings.getInstance().unregisterSettingsChangedListener(this._settingsChangedListener)

        // detach timer
        this._refreshTimer?.cancel()
        // Cleared so that a recreated view starts with a new timer.
        this._refreshTimer = null
    }

    companion object {
        private const val FILE_PATH_PARAM = "FILE_PATH"

        /**
         * Puts the path into the arguments, where onCreate reads it back under FILE_PATH_PARAM.
         */
        @JvmStatic
        fun newInstance(filePath: String) =
            DayActivityChartFragment().apply {
                arguments = Bundle()
                arguments?.putString(FILE_PATH_PARAM, filePath)
            }
    }
}
