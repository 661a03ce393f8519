/*
 * Shows the device's current position in decimal and degrees-minutes-seconds form, together with
 * satellite counts, PDOP and a polar sky plot of the satellites. onCreateDialog inflates the
 * layout, shows the dialog and then calls onViewCreated itself. That call binds the views,
 * registers two listener lambdas with LocationManager and fills the position once from
 * LocationManager.currentLocation. From then on the listeners rewrite the text views and the
 * PolarView whenever new data arrives. onDestroyView unregisters the same lambda instances, and
 * onResume sizes the window within fixed caps.
 */
package ca.norvatro.gsflog.gps

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.location.Constellation
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.location.LocationProviderType
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign

class CurrentLocationDialogFragment : DialogFragment() {
    companion object {
        fun newInstance(): CurrentLocationDialogFragment {
            return CurrentLocationDialogFragment()
        }
    }

    /**
     * The listener lambdas write to these lateinit views, so they must be registered only after
     * onViewCreated has bound every one of them.
     */
    lateinit private var _polarView: PolarView

    lateinit private var _txtLatitude1: TextView
    lateinit private var _txtLatitude2: TextView
    lateinit private var _txtLongitude1: TextView
    lateinit private var _txtLongitude2: TextView

    lateinit private var _receiverName: TextView
    lateinit private var _txtSat: TextView
    lateinit private var _txtPdop: TextView
    lateinit private var _GPSTx: TextView
    lateinit private var _GLOTx: TextView
    lateinit private var _GALTx: TextView
    lateinit private var _BEDTx: TextView

    /**
     * Reached on each fix-data callback. The total shows only satellites with usedInFix, while
     * each constellation shows "used/seen"; for example, 8 GPS satellites in view with 6 used
     * gives "6/8". SBAS and UNKNOWN satellites have no row of their own but still count toward the
     * total and appear on the plot.
     */
    private val _fixDataChangedListener = { fixData: LocationManager.Companion.FixData ->
        val satellites = fixData.satellites
        val usedSatellitesCount = satellites.count {it.usedInFix}

        val pdop = fixData.pdop

        _txtSat.text = usedSatellitesCount.toString()
        _txtPdop.text = if (pdop == null) "-" else String.format("%.2f", pdop)

        _GPSTx.text = satellites.filter { it.constellation == Constellation.GPS }
            .let { gpsSats ->
                String.format("%s/%s", gpsSats.count { it.usedInFix }, gpsSats.size)
            }

        _GLOTx.text = satellites.filter { it.constellation == Constellation.GLONASS }
            .let { gloSats ->
                String.format("%s/%s", gloSats.count { it.usedInFix }, gloSats.size)
            }

        _GALTx.text = satellites.filter { it.constellation == Constellation.GALILEO }
            .let { galSats ->
                String.format("%s/%s", galSats.count { it.usedInFix }, galSats.size)
            }

        _BEDTx.text = satellites.filter { it.constellation == Constellation.BEIDOU }
            .let { bedSats ->
                String.format("%s/%s", bedSats.count { it.usedInFix }, bedSats.size)
            }

        val sats: MutableList<SatelliteInfo> = mutableListOf()
        satellites.forEach {
            // Builds the plot label from a constellation prefix plus the id, so GPS id 12 becomes
            // "GP12" and UNKNOWN shows the bare number. Elevation and azimuth are truncated to
            // whole degrees by toInt.
            val satName = when (it.constellation) {
                Constellation.GPS -> "GP" + it.id
                Constellation.GLONASS -> "GL" + it.id
                Constellation.GALILEO -> "GA" + it.id
                Constellation.BEIDOU -> "BE" + it.id
                Constellation.SBAS -> "SBAS" + it.id
                Constellation.UNKNOWN -> it.id.toString()
            }
            sats.add(SatelliteInfo(satName, it.elevation.toInt(), it.azimuth.toInt(), it.usedInFix))
        }
        _polarView.setData(sats)
        _polarView.invalidate()
    }

    /**
     * A null location shows "-" in the decimal fields and blanks the DMS fields.
     */
    private val _locationChangedListener = { location: Location? ->
        if (location == null) {
            _txtLatitude1.text = "-"
            _txtLongitude1.text = "-"

            _txtLatitude2.text = ""
            _txtLongitude2.text = ""
        } else {
            // The DMS value comes from fractional parts of the absolute value. For -45.7625,
            // 0.7625 × 60 gives 45.75 minutes, and 0.75 × 60 gives 45.0 seconds, so the result is
            // "45° 45' 45.000''". The hemisphere label supplies the sign.
            val absLatitude = abs(location.latitude)
            var minutes = absLatitude % 1
            if (minutes != 0.0 && sign(minutes) != sign(1.0)) {
                minutes += 1
            }
            minutes *= 60
            var seconds = minutes % 1
            if (seconds != 0.0 && sign(seconds) != sign(1.0)) {
                seconds += 1
            }
            seconds *= 60

            // The comparison is strict, so a latitude of exactly 0 takes the south label.
            val latDirection = if (location.latitude > 0) getString(R.string.north) else getString(R.string.south)

            val absLongitude = abs(location.longitude)
            var longMinutes = absLongitude % 1
            if (longMinutes != 0.0 && sign(longMinutes) != sign(1.0)) {
                longMinutes += 1
            }
            longMinutes *= 60
            var longSeconds = longMinutes % 1
            if (longSeconds != 0.0 && sign(longSeconds) != sign(1.0)) {
                longSeconds += 1
            }
            longSeconds *= 60

            // Likewise, a longitude of exactly 0 takes the west label.
            val longDirection = if (location.longitude > 0) getString(R.string.east) else getString(R.string.west)

            // The decimal fields keep the sign and show six decimal places.
            _txtLatitude1.text = String.format("%.6f", location.latitude)
            _txtLongitude1.text = String.format("%.6f", location.longitude)

            _txtLatitude2.text = "${floor(absLatitude).toInt()}° ${floor(minutes).toInt()}' ${String.format("%.3f", seconds)}'' $latDirection"
            _txtLongitude2.text = "${floor(absLongitude).toInt()}° ${floor(longMinutes).toInt()}' ${String.format("%.3f", longSeconds)}'' $longDirection"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = true
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The theme comes from the getTheme override below.
        val builder = AlertDialog.Builder(requireContext(), theme)
        val view = requireActivity().layoutInflater.inflate(R.layout.fragment_location_dialog, null, false)

        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // The layout is inflated here rather than returned from onCreateView, so onViewCreated is
        // called directly with the inflated view to bind the fields and register the listeners
        // before the dialog is returned.
        onViewCreated(view, null)

        return dialog
    }

    override fun onResume() {
        super.onResume()

        val dialog = dialog ?: return
        val window = dialog.window ?: return

        // First makes the window fill its parent, then narrows it below. With density 2 on a
        // 1080×2000 px screen, the margin is 50 px and the caps are 1800×1100 px. That gives a
        // width of min(1080, 1800) − 100 = 980 and a height of min(2000, 1100) − 50 = 1050.
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val params = window.attributes
        if (params != null) {
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 25f, requireContext().resources.displayMetrics
            ).toInt()

            val maxWidth = dpToPx(requireContext(), 900f)
            val maxHeight = dpToPx(requireContext(), 550f)

            params.width = minOf(requireContext().resources.displayMetrics.widthPixels, maxWidth) - (2 * margin)
            // The height subtracts only one margin, whereas the width subtracts two.
            params.height =  minOf(requireContext().resources.displayMetrics.heightPixels, maxHeight) - (margin)
        }

        window.attributes = params
    }

    /**
     * Converts dp to pixels with rounding to the nearest pixel. For example, 900 dp at density
     * 2.625 gives 2362.5 + 0.5, which truncates to 2363.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt() // Add 0.5f for rounding
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _polarView = view.findViewById(R.id.polarView)

        _txtLatitude1 = view.findViewById(R.id.txtLatitude1)
        _txtLatitude2 = view.findViewById(R.id.txtLatitude2)
        _txtLongitude1 = view.findViewById(R.id.txtLongitude1)
        _txtLongitude2 = view.findViewById(R.id.txtLongitude2)

        _receiverName = view.findViewById(R.id.GPSName)
        _txtSat = view.findViewById(R.id.txtSat)
        _txtPdop = view.findViewById(R.id.txtPdop)
        _GPSTx = view.findViewById(R.id.GPSNbr)
        _GLOTx = view.findViewById(R.id.GLONbr)
        _GALTx = view.findViewById(R.id.GALNbr)
        _BEDTx = view.findViewById(R.id.BEDNbr)

        // The `when` has one branch for each of the two provider types and needs no else branch.
        _receiverName.text = when(AppSettings.instance.locationProviderType) {
            LocationProviderType.Internal -> getString(R.string.interne)
            LocationProviderType.GsfGPS -> getString(R.string.gsfgps)
        }

        LocationManager.registerLocationChangedListener(_locationChangedListener)
        LocationManager.registerFixDataChangedListener(_fixDataChangedListener)
        // Only the position is filled right away, and it shows "-" when no location is known yet.
        // The satellite fields keep their layout text until the first fix-data callback.
        _locationChangedListener(LocationManager.currentLocation)

        view.findViewById<Button>(R.id.btn_close).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering works because the lambdas are held in fields, so the same instances that
        // were registered are passed back.
        LocationManager.unregisterLocationChangedListener(_locationChangedListener)
        LocationManager.unregisterFixDataChangedListener(_fixDataChangedListener)
    }

    override fun getTheme(): Int {
        return R.style.Theme_GsfLog_AlertDialog_Rounded
    }
}
