/*
 * Shows the device's date, time and time zone, refreshed once a second, beside the date, time and
 * zone that Time derives from the current LocationManager location. It marks the device clock
 * valid or invalid by comparing the two. A self-reposting runnable on the main looper drives the
 * device side from onResume until onPause. A location listener registered during the same window
 * drives the location side. A button that opens the system date settings is shown only while the
 * clock is not judged valid, and it stays disabled until a location is known.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import ca.norvatro.gsfmap.location.LocationManager

import com.google.android.material.button.MaterialButton

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

class TimeErrorActivity : GsfLogActivity() {
    /**
     * Bound to the main looper so the runnable's label updates run on the UI thread.
     */
    private val _deviceTimeHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so the single post in onResume starts a one-second loop that
     * only removeCallbacks in onPause stops.
     */
    private val _deviceTimeRunnable = object : Runnable {
        override fun run() {
            updateDeviceTime()   // update the device time labels
            _deviceTimeHandler.postDelayed(this, 1000)   // schedule the next post
        }
    }

    private val _dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd")
    private val _timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    private lateinit var _lblDeviceDate: TextView
    private lateinit var _lblDeviceTime: TextView
    private lateinit var _lblDeviceTimeZone: TextView
    private lateinit var _lblGpsDate: TextView
    private lateinit var _lblGpsTime: TextView
    private lateinit var _lblGpsTimeZone: TextView
    private lateinit var _lblValidInvalid: TextView

    private lateinit var _layoutGpsInner: LinearLayout
    private lateinit var _layoutWaitingForFix: LinearLayout

    private lateinit var _btnFix: MaterialButton

    /**
     * Hides the button when the clock is within range and shows it otherwise. It is also shown
     * when no location is known yet, and updateGpsTime then keeps it disabled.
     */
    private fun refreshBtnFix() {
        _btnFix.visibility = if (isDeviceTimeValid()) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_error)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.date_et_heure_de_l_appareil)

        _lblDeviceDate = findViewById(R.id.lbl_device_date)
        _lblDeviceTime = findViewById(R.id.lbl_device_time)
        _lblDeviceTimeZone = findViewById(R.id.lbl_device_time_zone)

        _lblGpsDate = findViewById(R.id.lbl_gps_date)
        _lblGpsTime = findViewById(R.id.lbl_gps_time)
        _lblGpsTimeZone = findViewById(R.id.lbl_gps_time_zone)

        _btnFix = findViewById(R.id.btn_fix)

        _layoutGpsInner = findViewById(R.id.layout_gps_inner)
        _layoutWaitingForFix = findViewById(R.id.layout_inner_waiting_for_fix)

        _lblValidInvalid = findViewById(R.id.lbl_valid_invalid)

        _btnFix.setOnClickListener {
            startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }

        // Sets the initial visibility from whatever location LocationManager already holds; with
        // none, the button stays visible.
        refreshBtnFix()
    }

    override fun onResume() {
        super.onResume()
        _deviceTimeHandler.post(_deviceTimeRunnable)
        LocationManager.registerLocationChangedListener(_locationListener)
        // Passes the last known location, possibly null, straight to the listener so the screen
        // reflects it without waiting for the next change.
        _locationListener(LocationManager.currentLocation)
    }


    override fun onPause() {
        super.onPause()
        // Without this, the runnable would keep reposting itself while the activity is not in the
        // foreground.
        _deviceTimeHandler.removeCallbacks(_deviceTimeRunnable)
        LocationManager.unregisterLocationChangedListener(_locationListener)
    }

    private fun updateDeviceTime() {
        val time = LocalDateTime.now()
        _lblDeviceDate.text = time.format(_dateFormatter)
        _lblDeviceTime.text = time.format(_timeFormatter)
        _lblDeviceTimeZone.text = TimeZone.getDefault().displayName.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    /**
     * Runs its work through runOnUiThread so the views are touched on the UI thread whichever
     * thread invokes it. A null location switches the screen to its waiting state.
     */
    private val _locationListener: (Location?) -> Unit = {
        runOnUiThread {
            updateGpsTime(it)
            refreshBtnFix()
        }
    }

    private fun updateGpsTime(location: Location?) {
        if (location != null) {
            val localTime = Time.getLocalTimeFromLocation(location)
            _lblGpsDate.text = localTime.format(_dateFormatter)
            _lblGpsTime.text = localTime.format(_timeFormatter)
            _lblGpsTimeZone.text = Time.getTimeZone(location).displayName.replaceFirstChar { it.uppercase(Locale.ROOT) }
            _layoutGpsInner.visibility = View.VISIBLE
            _layoutWaitingForFix.visibility = View.INVISIBLE
            _btnFix.isEnabled = true

            _lblValidInvalid.visibility = View.VISIBLE
            // toHours truncates toward zero, and abs covers the device being either ahead or
            // behind. A gap of 2 h 59 min gives 2 and counts as valid, while a gap of 3 h 00 min
            // gives 3 and counts as invalid.
            val diffHours = abs(Duration.between(LocalDateTime.now(), localTime).toHours())
            if (diffHours > 2) {

                _lblValidInvalid.text = getString(R.string.invalide)
                _lblValidInvalid.setTextColor(
                    Theme.getColorFromAttr(
                        this,
                        R.attr.colorError
                    )
                )
            } else {
                _lblValidInvalid.text = getString(R.string.valide)
                _lblValidInvalid.setTextColor(
                    Theme.getColorFromAttr(
                        this,
                        R.attr.colorPrimary
                    )
                )
            }

        } else {
            _layoutGpsInner.visibility = View.INVISIBLE
            _layoutWaitingForFix.visibility = View.VISIBLE
            // With no location there is nothing to compare against, so the settings button cannot
            // be pressed.
            _btnFix.isEnabled = false

            _lblValidInvalid.visibility = View.INVISIBLE

        }
    }

    /**
     * Applies the same more-than-two-hours rule as updateGpsTime, but reads
     * LocationManager.currentLocation itself rather than taking the location given to the
     * listener. It returns false when no location is known.
     */
    private fun isDeviceTimeValid(): Boolean {
        val location = LocationManager.currentLocation ?: return false
        val localTime = Time.getLocalTimeFromLocation(location)
        val diffHours = abs(Duration.between(LocalDateTime.now(), localTime).toHours())
        return (diffHours <= 2)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
