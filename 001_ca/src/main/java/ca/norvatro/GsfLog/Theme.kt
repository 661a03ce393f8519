/*
 * Keeps the app's day/night mode in line with the NightMode setting. NIGHT and DAY apply a fixed
 * mode, while AUTO polls every minute and picks night when the sun is below the horizon at the
 * last known location. initialize applies the setting and subscribes to changes, and each change
 * re-runs refresh, which first cancels any earlier polling timer. The chosen mode is mirrored in
 * isNightMode before it reaches AppCompatDelegate. getColorFromAttr is a separate helper for
 * reading theme colors.
 */
package ca.norvatro.gsflog

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.core.content.ContextCompat
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.Timer
import ca.norvatro.gsfmap.location.LocationManager
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.shredzone.commons.suncalc.SunPosition

class Theme {
    companion object {
        private const val AUTO_NIGHT_MODE_CHECK_FREQUENCY_IN_SECONDS = 60

        private var _context: Context? = null
        private var _autoNightModeTimer: Timer? = null

        /**
         * Ignores every setting except NightMode, so unrelated preference writes do not restart
         * the timer.
         */
        private val _settingsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedSettingName ->
            if (changedSettingName != "NightMode") {
                return@OnSharedPreferenceChangeListener
            }

            refresh()
        }

        var isNightMode = false
            private set

        fun initialize(context: Context) {
            _context = context.applicationContext

            refresh()

            AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)
        }

        private fun refresh() {
            // Stops the previous AUTO poll so a late sun check cannot override a switch to DAY or
            // NIGHT.
            _autoNightModeTimer?.cancel()

            when (AppSettings.instance.nightMode) {
                AppSettings.NightModeTypes.NIGHT -> {
                    setNightMode(MODE_NIGHT_YES)
                }
                AppSettings.NightModeTypes.DAY -> {
                    setNightMode(MODE_NIGHT_NO)
                }
                AppSettings.NightModeTypes.AUTO -> {
                    val timer = Timer()
                    timer.repeat(initialDelay = 0,
                        delay = AUTO_NIGHT_MODE_CHECK_FREQUENCY_IN_SECONDS,
                        unit = TimeUnit.SECONDS) {
                        // A null result means no known location yet or a failed calculation. It
                        // leaves the current mode unchanged until the next tick.
                        getIsNightModeFromSunsetSunrise()?.apply {
                            setNightMode(if (this) MODE_NIGHT_YES else MODE_NIGHT_NO)
                        }
                    }
                    _autoNightModeTimer = timer
                }
            }
        }

        @SuppressLint("WrongConstant")
        private fun setNightMode(nightMode: Int) {
            // isNightMode updates at once, but the delegate change takes effect only when the
            // posted task runs on the main thread.
            isNightMode = nightMode == MODE_NIGHT_YES

            // Apply on the main thread
            Handler(Application.applicationContext.mainLooper).post {
                AppCompatDelegate.setDefaultNightMode(nightMode)
            }
        }

        private fun getIsNightModeFromSunsetSunrise(): Boolean? {
            val coordinate = LocationManager.lastKnownCoordinate ?: return null

            return try {
                // Altitude is in degrees above the horizon. A value of -3.5 means the sun has set,
                // which gives true and therefore MODE_NIGHT_YES.
                SunPosition.compute().on(Calendar.getInstance())
                .at(coordinate.latitude, coordinate.longitude).execute().altitude < 0.0
            } catch (ignored: Exception) {
                null
            }
        }

        @ColorInt
        fun getColorFromAttr(context: Context, @AttrRes attrColor: Int): Int {
            val resolvedAttr = context.resolveThemeAttr(attrColor)
            // resourceId is 0 when the attribute holds no reference. In that case data holds the
            // color itself and is returned.
            if (resolvedAttr.resourceId == 0) return resolvedAttr.data
            return ContextCompat.getColor(context, resolvedAttr.resourceId)
        }

        private fun Context.resolveThemeAttr(@AttrRes attrRes: Int): TypedValue {
            val value = TypedValue()
            // Passing true follows references, so resourceId names the final color resource rather
            // than an intermediate attribute.
            theme.resolveAttribute(attrRes, value, true)
            return value
        }
    }
}
