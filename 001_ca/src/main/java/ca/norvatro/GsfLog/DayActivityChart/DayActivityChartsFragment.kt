/*
 * Pages through day activity charts, one child chart fragment per tracklog file, with next and
 * previous buttons and a page-change hook that reports the current position to a
 * DataIndexViewModel shared with the activity. A repeating timer rebuilds the file list every run
 * and, when it differs from the adapter's list, replaces the adapter on the UI thread and jumps to
 * the newest page. Changes to the driver name or operator filter setting rebuild the adapter at
 * once. refreshCard reloads one live chart without rebuilding the pager.
 */
package ca.norvatro.gsflog.DayActivityChart

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflibrary.ShakeDatabase
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflibrary.ViewModels.DataIndexViewModel
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.Timer

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import java.time.LocalDate
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DayActivityChartsFragment : Fragment() {
    private var _files: List<String> = listOf()
    /**
     * Page selected whenever the adapter is rebuilt; read from the arguments, then reset to the
     * last page by the timer.
     */
    private lateinit var _index: Number
    private lateinit var _viewPager: ViewPager2
    private lateinit var _btnPrevious: Button
    private lateinit var _btnNext: Button
    private lateinit var _adapter: DayActivityChartsAdapter
    private var _refreshTimer: Timer? = null

    /**
     * Receives the file path of any tapped chart card, forwarded through the adapter.
     */
    var onCardClickListener : ((filePath: String) -> Unit)? = null

    /**
     * Held in a field so the same instance registered in onAttach can be unregistered in onDetach.
     */
    private val _settingsChangedListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (view != null && (key == "DriverName" || key == "ShowActivityByOperator")) {
                refreshAdapter (getFilesToDisplay ().toList ())
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            _files = it.getStringArrayList(FILES_PARAM).orEmpty().toList()
            _index = it.getInt(INDEX_PAGE_PARAM)
        }
    }

    @SuppressLint("CutPasteId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_day_activity_charts, container, false)
        val vm = ViewModelProvider(activity as AppCompatActivity)[DataIndexViewModel::class.java]

        _btnNext = view.findViewById(R.id.btn_next)
        _btnNext.setOnClickListener {
            // Clamped to the last page, so with 5 files page 4 stays at 4.
            _viewPager.currentItem = minOf(
                _viewPager.currentItem + 1,
                _viewPager.adapter!!.itemCount - 1)
        }

        _btnPrevious = view.findViewById(R.id.btn_previous)
        _btnPrevious.setOnClickListener {
            _viewPager.currentItem = maxOf(
                _viewPager.currentItem - 1, 0)
        }

        // Buttons are wired before the pager is assigned; their clicks can only run after
        // onCreateView returns.
        _viewPager = view.findViewById(R.id. view_pager)
        _viewPager.offscreenPageLimit = 1
        // The pager does not restore its own position; refreshAdapter sets it from _index.
        _viewPager.isSaveEnabled = false
        _viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                refreshButtons()
                vm.refreshIndex(_viewPager.currentItem)
            }
        })

        ExceptionManager.launchWithExceptionHandling(
            lifecycleScope,
            requireContext(),
            null
        ) {
            // We make sure this task is done asynchronously because we want to have the above
            // initialization done before this operation.
            delay(1)

            val timer = Timer()
            // The repeating task is kept in _refreshTimer and cancelled in onDestroyView.
            timer.repeat(0, 60, TimeUnit.SECONDS)
            {
                val files = getFilesToDisplay ().toList ()
                // Null before the first adapter exists, so the first run always builds the adapter
                // and hides the progress bar.
                val viewAdapterFiles = (_viewPager.adapter as? DayActivityChartsAdapter)?.Files?.toList ()
                if (viewAdapterFiles != files) {
                    // The list is sorted oldest first, so 7 files select page 6, the newest.
                    _index = files.count () - 1

                    (requireContext() as AppCompatActivity).runOnUiThread {
                        try {
                            refreshAdapter(files)
                            view.findViewById<View>(R.id.progressBar).visibility = View.GONE
                        }
                        catch (_ : Exception) { }
                    }
                } }
            _refreshTimer = timer
        }
        return view
    }

    /**
     * Returns up to 30 of the newest tracklog files, optionally kept only when their database
     * lists the selected operator, then sorted oldest first for paging.
     */
    fun getFilesToDisplay () : Iterable<String> {
        val selectedOperator = if (AppSettings.getInstance ().showActivityByOperator == false)
            null
        else
            AppSettings.getInstance().driverName
        // The cap applies before the operator filter, so fewer than 30 files may remain.
        return ShakeService.getTracklogFilesOrderedByDateDescending()
            .take(30)
            .filter {
                // Opens the shake database for every candidate file to read its operators.
                selectedOperator.isNullOrEmpty () ||
                        ShakeDatabase.getInstance(requireContext (), it).getOperators().contains(selectedOperator)
            }
            .sortedWith (
                compareBy<String> {
                // Names that don't match the tracklog pattern give a null date and sort before
                // dated files; equal dates fall back to file modification time.
                val fileInfo = getInfoFromTracklogFile(it)
                fileInfo?.let { it1 -> LocalDate.of(it1.Year, it1.Month, it1.Day) }
            }
                .thenBy {
                    File(it).lastModified ()
                })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppSettings.getInstance().registerSettingsChangedListener (_settingsChangedListener)
    }

    override fun onDetach() {
        super.onDetach()
        AppSettings.getInstance().unregisterSettingsChangedListener (_settingsChangedListener)
    }

    /**
     * Builds a fresh adapter rather than updating the old one, then jumps without animation to
     * _index and updates the buttons.
     */
    fun refreshAdapter (files: List<String>) {
        _adapter = DayActivityChartsAdapter(this, files)
        _adapter.onCardClickListener = {
            onCardClickListener?.invoke (it)
        }
        _viewPager.adapter = _adapter
        _viewPager.setCurrentItem (_index.toInt (), false)
        refreshButtons ()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        _refreshTimer?.cancel()
        // Detaches the adapter so it does not outlive the destroyed view.
        _viewPager.adapter = null
    }

    /**
     * Creates one DayActivityChartFragment per file path and passes each card tap up with that
     * page's path.
     */
    inner class DayActivityChartsAdapter(fragment: Fragment, val Files: List<String>)
        : FragmentStateAdapter(fragment) {
        var onCardClickListener : ((filePath: String) -> Unit)? = null

        override fun createFragment(position: Int): Fragment {
            val fragment = DayActivityChartFragment.newInstance(Files[position])
            // The path is read from Files with the position captured when the page was created.
            fragment.onCardClickListener = { onCardClickListener?.invoke (Files[position]) }
            return fragment
        }

        override fun getItemCount(): Int {
            return Files.count()
        }

        suspend fun refresh(file: String) {
            // Only child fragments that currently exist are searched, so a page the pager has not
            // created is skipped.
            val fragment = this@DayActivityChartsFragment.childFragmentManager.fragments.filterIsInstance<DayActivityChartFragment>().find { it.filePath == file }
            fragment?.refresh()
        }
    }

    data class TracklogFileInfo (
        val Year: Int,
        val Month: Int,
        val Day: Int,
        val MachineName: String
    )

    /**
     * Parses names shaped as four digits, underscore, two digits, underscore, two digits,
     * underscore, rest; the machine name is the part of the rest before its first underscore, or
     * all of it.
     */
    private fun getInfoFromTracklogFile (filePath: String): TracklogFileInfo? {
        val matchResult = Regex("(\\d\\d\\d\\d)_(\\d\\d)_(\\d\\d)_(.*)")
            .find(File(filePath).nameWithoutExtension)
        /**
         * Names without that pattern yield null, which callers treat as unknown.
         */
        if (matchResult == null) return null

        val year = matchResult.groupValues[1].toInt()
        val month = matchResult.groupValues[2].toInt()
        val day = matchResult.groupValues[3].toInt()
        val machineName = if (matchResult
                .groupValues[4]
                .contains("_")) matchResult.groupValues[4].split("_").first() else matchResult.groupValues[4]

        return TracklogFileInfo(year, month, day, machineName)
    }

    @SuppressLint("NewApi")
    private fun exportCurrentView () {
        try {
            val displayedFile = _adapter.Files[_viewPager.currentItem]
            val info =
                getInfoFromTracklogFile(displayedFile)
            if (info == null) {
                Log.e (
                    "GSF",
                    "Can't get TracklogFileInfo for ${displayedFile}.")
                return
            }

            val bitmap = Bitmap.createBitmap(_viewPager.width, _viewPager.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            _viewPager.draw(canvas)

            // Numbers are not zero padded, so month 4 appears as 4, not 04.
            val fileName = "${info.Year}_${info.Month}_${info.Day}_${info.MachineName}.jpg"
            val filePath = Paths.get(StorageManager.imagePath, fileName).toAbsolutePath().toString()

            FileOutputStream(filePath).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }

            MessageDialog.show(requireContext (), fileName, getString(R.string.image_saved), getString(R.string.ok))
        }
        catch (ex: Exception) {
            ExceptionManager.showMessageDialogAndLogException (requireContext(), getString(R.string.unable_save_image), ex, getString(R.string.export))
        }
    }

    /**
     * Hides next on the last page and previous on the first; with one file or none both are
     * hidden.
     */
    private fun refreshButtons () {
        _btnNext.isEnabled = _viewPager.currentItem < _viewPager.adapter!!.itemCount - 1
        if (_viewPager.currentItem < _viewPager.adapter!!.itemCount - 1)
            _btnNext.visibility = View.VISIBLE
        else
            _btnNext.visibility = View.GONE

        _btnPrevious.isEnabled = _viewPager.currentItem > 0
        if (_btnPrevious.isEnabled) _btnPrevious.visibility = View.VISIBLE
        else _btnPrevious.visibility = View.GONE
    }

    suspend fun refresh (file: String) {
        _adapter.refresh(file)
    }

    /**
     * Launches the suspend refresh in the fragment's lifecycle scope.
     */
    fun refreshCard(file: String) { lifecycleScope.launch { refresh(file) } }

    companion object {
        private const val FILES_PARAM = "FILES"
        private const val INDEX_PAGE_PARAM = "INDEX_PAGE"

        /**
         * Defaults the start page to the last file; the arguments are read back in onCreate.
         */
        @JvmStatic
        fun newInstance(files: List<String>, index: Int = files.count() - 1) =
            DayActivityChartsFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(FILES_PARAM, ArrayList(files))
                    putInt(INDEX_PAGE_PARAM, index)
                }
            }
    }
}
