/*
 * A card view that inflates its layout, shows the weekday, date and machine parsed from a tracklog
 * file name, and opens the chart when tapped by calling onCardClickListener. setFilePath must be
 * called first: it stores the path and fills the name-based labels. refresh then reads the file on
 * the IO dispatcher with TimeParser and derives DayActivityStatistics and the day comment. It then
 * switches to the main thread to write the time labels and hand the parsed results to the chart.
 * _isReady is false for the whole of a refresh, and _isReadyCallback runs right after it is
 * cleared.
 */
package ca.norvatro.gsflog.DayActivityChart

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import ca.norvatro.gsflog.R
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DayActivityChartLayoutView @JvmOverloads constructor(context: Context, attrs : AttributeSet? = null): FrameLayout(context, attrs) {
    companion object {
        /**
         * Passed unchanged to TimeParser together with the 0.02 value that the chart also
         * receives.
         */
        public val SHAKE_THRESHOLDS = arrayOf(-1.0,0.0,0.05,0.1,0.15,0.2,0.3,0.4,0.5,0.75,1.0)

        public const val DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"
    }
    data class TracklogFileInfo(val Year: Int, val Month: Int, val Day: Int, val MachineName: String)
    init {
        inflate(getContext(), R.layout.layout_day_activity, this)
    }

    /**
     * These initializers run after the first init block, so the layout is already inflated when
     * findViewById looks up the children.
     */
    internal val _dayActivityChartView = findViewById<DayActivityChartView>(R.id.day_activity_chart_view)!!
    internal val _lblStart = findViewById<TextView>(R.id.lbl_start)
    internal val _lblEnd = findViewById<TextView>(R.id.lbl_end)
    internal val _lblTotal = findViewById<TextView>(R.id.lbl_total)
    internal val _lblComment = findViewById<TextView>(R.id.lbl_comment)

    /**
     * Each label gets its template with an empty argument, so it reads blank until refresh
     * supplies real values.
     */
    init {
        _lblStart.text = context.getString(R.string.start_time_chart, "")
        _lblEnd.text = context.getString(R.string.end_time_chart, "")
        _lblTotal.text = context.getString(R.string.estimated_total, "")
        _lblComment.text = context.getString(R.string.comment_label, "")

        val card = findViewById<MaterialCardView>(R.id.card)
        card.setOnClickListener {
            onCardClickListener?.invoke()
        }
    }

    /**
     * @return the file info, or null if the format is not valid
     */
    fun getInfoFromTracklogFile(filePath: String): TracklogFileInfo? {
        // The match is unanchored and group 4 is greedy, so everything after the third underscore
        // becomes the machine part.
        val match = Regex("(\\d\\d\\d\\d)_(\\d\\d)_(\\d\\d)_(.*)").find(File(filePath).nameWithoutExtension)
        if(match == null) { return null; }

        val y = match.groupValues[1].toInt()
        val m = match.groupValues[2].toInt()
        val d = match.groupValues[3].toInt()
        var machineName = match.groupValues[4]
        // Only the text before the first underscore is kept, so "pc_a_b" becomes "pc".
        if(machineName.contains("_")) {
            machineName = machineName.split("_").first()
        }
        return TracklogFileInfo(y, m, d, machineName)
    }

    var onCardClickListener: (() -> Unit)? = null

    private var _filePath: String? = null
    private var _isReady: Boolean = false
    private var _isReadyCallback: (() -> Any)? = null

    fun setFilePath(filePath: String) {
        _filePath = filePath

        // If the name does not match the pattern, the path is still stored but the day, date and
        // machine labels keep their old text.
        val fileInfo = getInfoFromTracklogFile(filePath) ?: return

        // LocalDateTime.of throws DateTimeException for out-of-range parts such as month 13.
        val weekday = LocalDateTime.of(fileInfo.Year, fileInfo.Month, fileInfo.Day, 0, 0).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault());

        val lblDay = findViewById<TextView>(R.id.lbl_day)
        lblDay.text = weekday.replaceFirstChar { it.uppercaseChar() }
        val lblDate = findViewById<TextView>(R.id.lbl_date)
        // Month and day are not zero-padded, so month 3 and day 7 show as "-3-7".
        lblDate.text = "${fileInfo.Year}-${fileInfo.Month}-${fileInfo.Day}"

        val lblMachineName = findViewById<TextView>(R.id.lbl_machine_name)
        lblMachineName.text = fileInfo.MachineName
    }

    /**
     * This can be called off the UI thread; setFilePath must have been called first.
     */
    suspend fun refresh() {
        return withContext(Dispatchers.IO) {
            _isReady = false
            // This callback runs on the IO thread, not the main thread.
            _isReadyCallback?.invoke()

            val date = getInfoFromTracklogFile(_filePath!!)!!

            val results = TimeParser(SHAKE_THRESHOLDS, 0.02, context).parse(_filePath!!)

            val stats = DayActivityStatistics(results)
            val comment = ChangeForm.getDayComment(context, date.Year, date.Month, date.Day)

            // View properties are written only inside main-dispatcher blocks, because the
            // surrounding work runs on IO.
            withContext(Dispatchers.Main) {
                val s = context.getString(R.string.start_time_chart)
                val e = context.getString(R.string.end_time_chart)
                val t = context.getString(R.string.estimated_total)
                val c = context.getString(R.string.comment_label)

                val startText  = (if(stats.startTimeAsDecimalHour != null) {
                    decimalHourToLabel(stats.startTimeAsDecimalHour!!)
                } else { "?" })
                _lblStart.text  = String.format(s, startText)

                val endText  = (if(stats.endTimeAsDecimalHour != null) {
                    decimalHourToLabel(stats.endTimeAsDecimalHour!!)
                } else { "?" })
                _lblEnd.text  = String.format(e, endText)

                val totalText  = (if(stats.totalTimeAsDecimalHour != null) {
                    decimalHourToLabel(stats.totalTimeAsDecimalHour!!)
                } else { "?" })
                _lblTotal.text = String.format(t, totalText)

                _lblComment.text = String.format(c, comment ?: "")
            }

            withContext(Dispatchers.Main) {
                _dayActivityChartView.ApplyParsedResults(results, 0.02)
            }

            // Readiness is restored only after both main-thread updates have finished.
            _isReady = true
        }
    }

    /**
     * Whole hours come from floor and minutes from the truncated fraction, for example 13.75 gives
     * "13:45" and 9.1 gives "9:06".
     */
    private fun decimalHourToLabel(decimalHour: Double): String {
        var h = floor(decimalHour).toInt()
        var m = ((decimalHour % 1.0) * 60.0).toInt()

        // A rounded-up 60 minutes rolls into the next hour, and % 24 keeps the hour within 0–23.
        if(m == 60) {
            h++
            h %= 24
            m = 0
        }

        return "$h:" + (if(m.toString().length == 1) { "0$m" } else { m.toString() })
    }
}
