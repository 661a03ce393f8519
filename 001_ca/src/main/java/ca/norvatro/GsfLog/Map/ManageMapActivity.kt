/*
 * Lets the user pick which on-device map of one kind (basemap, tiles or GeoPDF) the app uses, and
 * download more of that kind from a cloud SFTP source. The map type arrives as an intent extra.
 * onCreate reads it, fills the device list at once with the current setting checked, and loads the
 * cloud list in a coroutine. Tapping a cloud entry asks for confirmation, downloads it behind a
 * cancellable progress dialog, then rebuilds the device list with the new file checked. The OK
 * button writes the checked choice to AppSettings and sets MAP_CHANGED_RESULT_CODE only when the
 * stored value actually differs.
 */
package ca.norvatro.gsflog.Map

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.GsfLogActivity
import ca.norvatro.gsflog.PortailMetadataManager
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Settings.SettingsActivity
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.Ftp.CloudSftpTransfer
import ca.norvatro.gsfmap.mvt.MvtManager
import ipworkssftp.DirEntry
import java.io.File
import java.nio.file.Paths
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManageMapActivity : GsfLogActivity() {

    companion object {
        /**
         * Result code returned only when the OK button changed the stored setting.
         */
        const val MAP_CHANGED_RESULT_CODE = 123
        private const val MAP_TYPE_KEY = "MAP_TYPE_KEY"

        /**
         * The request code depends on the map type, so the caller's result handler can tell which
         * kind of map may have changed.
         */
        fun show(fragment: Fragment, mapType: MapType) {
            val intent = Intent(fragment.requireContext(), ManageMapActivity::class.java)
            intent.putExtra(MAP_TYPE_KEY, mapType)
            fragment.startActivityForResult(intent, when(mapType) {
                MapType.Basemap -> SettingsActivity.MAP_REQUEST_CODE
                MapType.Tiles -> SettingsActivity.TILES_REQUEST_CODE
                MapType.GeoPDF -> SettingsActivity.GEOPDF_REQUEST_CODE
            })
        }
    }

    /**
     * Set once in onCreate before either list is filled; every helper below switches on it, so it
     * must be read before any refresh runs.
     */
    lateinit var _mapType: MapType
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_map)

        _mapType = intent.getSerializableExtra(MAP_TYPE_KEY) as MapType

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setContentInsetsAbsolute(0, 0)
        toolbar.setPadding(0, 0, 0, 0)
        setSupportActionBar(toolbar)

        // Tiles reuse the same layout, but the empty-list labels are switched to image wording.
        if(_mapType == MapType.Tiles) {
            val lblNoMaps = findViewById<TextView>(R.id.lbl_no_maps_gsflog)
            val lblNoMapsCloud = findViewById<TextView>(R.id.lbl_no_maps_cloud)
            lblNoMaps.text = getString(R.string.aucune_image_sur_l_appareil)
            lblNoMapsCloud.text = getString(R.string.aucune_image_sur_le_cloud)
        }

        val listGsfLog = findViewById<ListView>(R.id.lst_gsflog)
        val listCloud = findViewById<ListView>(R.id.lst_cloud)

        // The device list is built synchronously with the saved setting as the checked item; the
        // cloud list fills in later without blocking the screen.
        refreshGsfLogMaps(listGsfLog, getMapInSettings())
        refreshCloudMaps(listCloud, listGsfLog)
    }

    /**
     * Runs in lifecycleScope, so it stops when the activity is destroyed. The SFTP listing runs on
     * the IO dispatcher and view updates run on the main thread. Any failure shows the error
     * label, and the spinner is hidden in finally whether loading succeeded or not.
     */
    private fun refreshCloudMaps(listCloud: ListView, listGsfLog: ListView) = lifecycleScope.launch {
        try {
            var (maps, metadata) = withContext(Dispatchers.IO) {
                CloudSftpTransfer(CloudSftpTransfer.DataType.Map).use {
                    Pair(it.getMaps(_mapType), it.metadata)
                }
            }

            // Cloud file times use this month-first pattern; parsing them sorts entries newest
            // first, and an unparseable time falls into the outer catch.
            val formatter = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
            maps = maps.sortedByDescending {
                formatter.parse(it.fileTime)
            }

            // The machine lookup is null when no metadata came back; it is used only to add
            // category and sector lines to the empty-list message.
            val machine = withContext(Dispatchers.IO) {
                metadata?.run {
                    PortailMetadataManager.getCorrespondingMachine(this)
                }
            }

            listCloud.adapter = MapAdapter(this@ManageMapActivity, maps)
            if (maps.isEmpty()) {
                val lblNoMaps = findViewById<TextView>(R.id.lbl_no_maps_cloud)
                machine?.category?.run {
                    lblNoMaps.text = "${lblNoMaps.text}\n${getString(R.string.cat_gorie)}${this.name}"
                }
                machine?.sector?.run {
                    lblNoMaps.text = "${lblNoMaps.text}\n${getString(R.string.secteur)}${this.name}"
                }
                lblNoMaps.visibility = View.VISIBLE
            }

            val activity = this@ManageMapActivity
            // The listener indexes the same sorted list given to the adapter, so a clicked
            // position matches the displayed row.
            listCloud.setOnItemClickListener { _, _, position, _ ->
                val map = maps[position]
                val size = map.fileSize

                MessageDialog.show(
                    this@ManageMapActivity,
                    "${getString(R.string.t_l_charger_le_fichier)}${File(map.fileName).nameWithoutExtension}?\n${getString(R.string.taille)}${activity.readableFileSize(size)}",
                    getString(R.string.cloud),
                    getString(R.string.download),
                    getString(R.string.cancel)) { result ->

                    if(result) {
                        // A new coroutine is needed because the dialog callback is not suspending.
                        // A CancellationException here means the user cancelled the download, so
                        // it is silently dropped and no error dialog appears.
                        lifecycleScope.launch {
                            try {
                                downloadMap(map)
                                // The file name is passed as the item to check, so the new map is
                                // preselected if the folder listing contains that same string.
                                refreshGsfLogMaps(listGsfLog, map.fileName)
                            } catch(ex: CancellationException) {
                                //Do nothing
                            }catch(ex: Exception) {
                                ExceptionManager.showMessageDialogAndLogException(
                                    this@ManageMapActivity,
                                    ex.message?: "", ex,
                                    getString(R.string.gsflog)
                                )
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception){
            findViewById<TextView>(R.id.lbl_maps_cloud_error).visibility = View.VISIBLE
        } finally {
            findViewById<View>(R.id.progress_maps_cloud).visibility = View.GONE
        }
    }

    /**
     * digitGroups is the floor of log base 1024 of the size, which picks the unit. For example,
     * 1536 gives 1.058 and so group 1; then 1536/1024 = 1.5 formats as "1.5 kB". A size of zero or
     * less returns "0".
     */
    internal fun readableFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "kB", "MB", "GB", "TB", "PB", "EB")
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }

    internal fun refreshGsfLogMaps(listGsfLog: ListView, itemToCheck: String) {
        //Refresh GsfLog maps
        val maps = getMapsInFolder().toTypedArray()
        // Index 0 is the empty string meaning "no map". It lines up with the "none" label at index
        // 0 of displayedMaps, so a checked row position maps straight to the value to store.
        val keyMapsLog = arrayOf("") + maps

        val noMap = arrayOf(when (_mapType) {
            MapType.Basemap -> getString(R.string.aucune_carte)
            MapType.Tiles -> getString(R.string.aucune_image)
            MapType.GeoPDF -> getString(R.string.aucun_geopdf)
        })

        val displayedMaps = noMap + maps.map { File(it).nameWithoutExtension }

        listGsfLog.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_single_choice,
            displayedMaps
        )

        // The empty label is toggled both ways because this method runs again after each download.
        if(maps.isEmpty()){
            findViewById<View>(R.id.lbl_no_maps_gsflog).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.lbl_no_maps_gsflog).visibility = View.GONE
        }

        val activity = this
        // The listener is replaced on each refresh so it always reads the current keyMapsLog.
        findViewById<Button>(R.id.btn_ok).setOnClickListener {
            // checkedItemPosition is negative when no row is checked; that case also stores the
            // empty string.
            val mapChanged = if(listGsfLog.checkedItemPosition >= 0) {
                activity.setMapInSettings(keyMapsLog[listGsfLog.checkedItemPosition])
            } else {
                activity.setMapInSettings("")
            }

            if(mapChanged){
                activity.setResult(MAP_CHANGED_RESULT_CODE)
            }

            activity.finish()
        }

        // A saved setting of "" checks the "none" row at index 0.
        val indexSelectedMap = keyMapsLog.indexOf(itemToCheck)
        listGsfLog.setItemChecked(indexSelectedMap, true)
        listGsfLog.smoothScrollToPosition(indexSelectedMap)
    }

    private fun getMapsInFolder() : List<String> {
        return when (_mapType) {
            MapType.Basemap -> MvtManager.getBasemapsInFolder()
            MapType.Tiles -> MvtManager.getTilesInFolder()
            MapType.GeoPDF -> MvtManager.getGeoPDFInFolder()
        }
    }

    private fun getMapInSettings() : String {
        return when (_mapType) {
            MapType.Basemap -> AppSettings.getInstance().map
            MapType.Tiles -> AppSettings.getInstance().tiles
            MapType.GeoPDF -> AppSettings.getInstance().geoPDF
        }
    }

    /**
     * Compares with the old value before storing, so the caller learns whether anything changed.
     */
    private fun setMapInSettings(map: String) : Boolean {
        return when (_mapType) {
            MapType.Basemap -> {
                val mapChanged = AppSettings.getInstance().map != map
                AppSettings.getInstance().map = map
                mapChanged
            }
            MapType.Tiles -> {
                val mapChanged = AppSettings.getInstance().tiles != map
                AppSettings.getInstance().tiles = map
                mapChanged
            }
            MapType.GeoPDF -> {
                val mapChanged = AppSettings.getInstance().geoPDF != map
                AppSettings.getInstance().geoPDF = map
                mapChanged
            }
        }
    }

    /**
     * Shows a modal, non-cancelable progress dialog whose Cancel button only raises a flag. The
     * transfer runs on IO. Its progress callback updates the dialog on the UI thread and returns
     * the flag to the transfer. On cancel, the partial file is deleted and a CancellationException
     * is thrown, so the caller skips the list refresh.
     */
    internal suspend fun downloadMap(map: DirEntry) {
        val progress = ProgressDialog(this)
        progress.setTitle(getString(R.string.download))
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progress.isIndeterminate = true
        progress.setCancelable(false)

        // Atomic because the dialog button writes it on the UI thread while the transfer callback
        // reads it on the IO thread.
        val cancel = AtomicBoolean(false)
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ ->
            cancel.set(true)
        }

        progress.show()
        try {
            withContext(Dispatchers.IO) {
                CloudSftpTransfer(CloudSftpTransfer.DataType.Map).use {
                    it.downloadMap(map) { position, size: Long ->
                        runOnUiThread {
                            progress.isIndeterminate = false
                            // Byte counts are scaled to millions so they fit the dialog's Int
                            // range. For example, a size of 2,500,000 gives max 2 and a position
                            // of 1,200,000 gives 1. A 400,000-byte file would give 0, so max is
                            // raised to 1.
                            progress.max = (size / 1000000.0).toInt().coerceAtLeast(1)
                            progress.progress = (position / 1000000.0).toInt()
                        }
                        cancel.get()
                    }
                }
            }
        } catch (ex: Exception) {
            // An error raised after the user cancelled is ignored
            if (!cancel.get()) throw ex
        } finally {
            progress.dismiss()
        }

        //If the transfer was cancel we delete its corresponding file.
        if(cancel.get()) {
            try {
                // The partial file is expected in the maps storage folder under the cloud entry's
                // file name.
                val mapPath = Paths.get(StorageManager.mapsPath, map.fileName).toAbsolutePath().toString()
                File(mapPath).delete()
            } catch (ex: Exception) {
                //Do nothing.
            }

            throw CancellationException()
        }
    }

    /**
     * Each row shows the file name without its extension and the cloud time reordered year-first.
     */
    internal class MapAdapter(context: Context, maps: List<DirEntry>)
        : ArrayAdapter<DirEntry>(context, R.layout.list_item_download, maps) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get the data item for this position
            val map = getItem(position)
            // Check if an existing view is being reused, otherwise inflate the view
            val itemView = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_download, parent, false)
            // Populate the data into the template view using the data object
            if(map != null){
                itemView.findViewById<TextView>(R.id.txtName).text = File(map.fileName).nameWithoutExtension

                val formatter = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")

                // The month-first cloud time is rewritten as year/month/day, and the raw string is
                // kept if parsing yields null.
                val formatted = formatter.parse(map.fileTime)?.run {
                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(this)
                } ?: map.fileTime

                itemView.findViewById<TextView>(R.id.txtDate).text = formatted
            } else {
                // A recycled row is cleared so that text from its previous item is not left
                // showing.
                itemView.findViewById<TextView>(R.id.txtName).text = ""
                itemView.findViewById<TextView>(R.id.txtDate).text = ""
            }

            // Return the completed view to render on screen
            return itemView
        }
    }
}
