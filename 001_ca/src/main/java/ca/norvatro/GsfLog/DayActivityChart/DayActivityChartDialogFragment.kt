/*
 * Shows one tracklog file's day summary as a dialog, with its start, end and total time and an
 * editable comment. The file path comes from the arguments set by getInstance and is read in
 * onCreate. onCreateDialog builds and shows an AlertDialog around the inflated layout, then calls
 * onViewCreated itself to fill it. onViewCreated parses year, month and day from the file name,
 * reads times from DayActivityStatistics and the comment from ShakeDatabase, and saves the edited
 * comment when OK is pressed. onResume sizes the window to the screen minus margins, and every
 * dismissal notifies onDismissListener.
 */
package ca.norvatro.gsflog.DayActivityChart

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import ca.norvatro.gsflibrary.ShakeDatabase
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings

import java.io.File
import kotlin.math.floor

class DayActivityChartDialogFragment : DialogFragment()
{
    companion object
    {
        private const val FILE_KEY = "FILE"
        // The path goes into the fragment arguments so that it is restored when the system
        // recreates the fragment.
        fun getInstance(file: String): DayActivityChartDialogFragment {
            val fragment = DayActivityChartDialogFragment()
            val args = Bundle()
            args.putString(FILE_KEY, file)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Called from onDismiss, so it fires after Cancel, after OK, and after a tap outside or a back
     * press.
     */
    var onDismissListener: (() -> Unit)? = null
    data class TracklogFileInfo(val Year: Int, val Month: Int, val Day: Int, val MachineName: String)

    /**
     * Empty when the argument is missing; an empty name never matches the pattern, so the dialog
     * dismisses itself.
     */
    private lateinit var _file: String

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        isCancelable = true

        // file
        _file = arguments?.getString(FILE_KEY) ?: ""
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val builder = AlertDialog.Builder(requireContext(), this.theme)

        // view
        val inflater = requireActivity().layoutInflater
        // Inflated without a parent because the AlertDialog hosts it through setView.
        val view = inflater.inflate(R.layout.fragment_day_activity_chart_dialog, null, false)
        builder.setView(view)
        builder.setCancelable(true)

        // dialog
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        // The dialog is shown before onViewCreated is called by hand with this view, since this
        // view is not returned from onCreateView.
        dialog.show()

        // display
        onViewCreated(view, null)

        return dialog
    }

    override fun onResume()
    {
        super.onResume()

        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                val params = window.attributes
                if(params != null)
                {
                    // dialog width and height
                    val metrics = requireContext().resources.displayMetrics
                    // A 25dp margin converted to pixels. For example, at a density of 2.625 it is
                    // 65px, so a 1080px-wide screen gives a width of 950. The height subtracts
                    // only one margin.
                    val margins = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, metrics).toInt()
                    params.width = metrics.widthPixels - (margins * 2)
                    params.height = metrics.heightPixels - (margins * 1)
                }
                // The attributes are assigned back so that the window applies the new width and
                // height.
                window.attributes = params
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        this.onDismissListener?.invoke()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // parse info from file
        val tracklogInfo = this.getInfoFromTracklogFile(_file)
        // A file name that does not match the pattern closes the dialog without filling any views.
        if(tracklogInfo == null)
        {
            this.dismiss()
            return
        }

        // header label
        var label = view.findViewById<TextView>(R.id.lbl_header)
        // Month and day are not zero-padded here, unlike dateString below.
        label.setText("${tracklogInfo.Year}-${tracklogInfo.Month}-${tracklogInfo.Day}")

        // day statistics
        val dayStatistics = DayActivityStatistics.computeStatistics(requireContext(), _file)

        // start time
        val startTime = if (dayStatistics.startTimeAsDecimalHour != null) {
            // Each time field that is null shows "?" instead of a label.
            decimalHourToLabel(dayStatistics.startTimeAsDecimalHour)
        } else {
            "?"
        }
        label = view.findViewById(R.id.txt_start_time)
        label.text = startTime

        // end time
        val endTime = if (dayStatistics.endTimeAsDecimalHour != null) {
            decimalHourToLabel(dayStatistics.endTimeAsDecimalHour)
        } else {
            "?"
        }
        label = view.findViewById(R.id.txt_end_time)
        label.text = endTime

        // total time
        val totalTime = if (dayStatistics.totalTimeAsDecimalHour != null) {
            decimalHourToLabel(dayStatistics.totalTimeAsDecimalHour)
        } else {
            "?"
        }
        label = view.findViewById(R.id.txt_total_time)
        label.text = totalTime

        // comment text box
        val comment = ShakeDatabase.getInstance(requireContext(), _file).use { shakeDatabase ->
            shakeDatabase.getComment()
        }
        val editText = view.findViewById<TextView>(R.id.txt_comment)
        editText.text = comment
        // With unlimited lines and no horizontal scrolling, a long comment wraps instead of
        // running off to the side.
        editText.maxLines = Int.MAX_VALUE
        editText.setHorizontallyScrolling(false)

        // cancel button
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        btnCancel.setOnClickListener {
            this.dismiss()
        }

        // ok button
        val dateString = "${tracklogInfo.Year}-${tracklogInfo.Month.toString().padStart(2, '0')}-${tracklogInfo.Day.toString().padStart(2, '0')} 00:00:00"
        val btnOk = view.findViewById<Button>(R.id.btn_ok)
        btnOk.setOnClickListener {
            // The machine saved with the comment comes from AppSettings, not from the name parsed
            // out of the file.
            ShakeDatabase.getInstance(requireContext(), _file).use { shakeDatabase ->
                shakeDatabase.setComment(DeviceID.getDeviceID(), AppSettings.getInstance().machine, dateString, editText.text.toString())
            }
            this.dismiss()
        }
    }

    /**
     * Returns null when the name without directory and extension has no four-digit year, two-digit
     * month and two-digit day joined by underscores.
     */
    fun getInfoFromTracklogFile(filePath: String): TracklogFileInfo? {
        // remove directory and extension
        val fileInfo = File(filePath)
        val name = fileInfo.nameWithoutExtension

        // regex pattern
        //|Group                               |       Description             |
        //|------------------------------------|-------------------------------|
        //|Capture group 1                     |Year                           |
        //|Capture group 2                     |Month                          |
        //|Capture group 3                     |Day                            |
        //|Capture group 4                     |Machine name and other details?|
        val pattern = "(\\d\\d\\d\\d)_(\\d\\d)_(\\d\\d)_(.*)"
        // find matches anywhere in the name, so text before the year is allowed.
        val result = pattern.toRegex().find(name) ?: return null

        // read values
        val year = result.groupValues[1].toInt()
        val month = result.groupValues[2].toInt()
        val day = result.groupValues[3].toInt()
        // Keeps only the text before the first underscore of the remainder, so "M1_extra" gives
        // "M1". A remainder without underscores is used whole, and it may be empty.
        val machineName: String = if(result.groupValues[4].contains("_")) {
            result.groupValues[4].split("_").first()
        } else {
            result.groupValues[4]
        }

        return TracklogFileInfo(year, month, day, machineName)
    }

    /**
     * floor gives the hour, and the fractional part times 60, truncated, gives the minutes. For
     * example, 13.75 becomes "13:45" and 9.05 becomes "9:03". The hour is never padded.
     */
    private fun decimalHourToLabel(decimalHour: Double): String {
        var hour = floor(decimalHour).toInt()
        var minute = ((decimalHour % 1) * 60.0).toInt()
        // Handles a product that rounds up to 60: the hour rolls forward and wraps, so 23 becomes
        // 0.
        if(minute == 60)
        {
            hour++
            hour = hour % 24
            minute = 0
        }
        var min = minute.toString()
        if(min.length == 1){
            min = "0$min"
        }
        return "$hour:$min"
    }

    /**
     * This style is also passed to the AlertDialog.Builder in onCreateDialog through this.theme.
     */
    override fun getTheme(): Int
    {
        return R.style.Theme_GsfLog_AlertDialog_Rounded
    }
}
