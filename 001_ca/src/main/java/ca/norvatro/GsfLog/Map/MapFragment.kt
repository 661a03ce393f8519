/*
 * Runs the main map screen: it sets up a GsfMapView from the persisted AppSettings and wires the
 * on-screen buttons to zoom, measure, line drawing, buffer, coordinate, document and tile-choice
 * actions. Listeners on the singleton managers (work events, settings, machines basemap, location,
 * alerts) are registered in onCreate and removed in onDestroy. The documents listener and the
 * auto-pan callback are bound only between onResume and onPause. Each listener calls a refresh or
 * update method that rereads the current global state and then repaints one control or reloads one
 * map layer. The refresh methods for map layers wrap load methods, which resolve names under the
 * maps folder and pass null to clear a layer.
 */
package ca.norvatro.gsflog.Map

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.OperationCanceledException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.DeviceID
import ca.norvatro.gsflog.Document.DocumentManager
import ca.norvatro.gsflog.EditableListDialog
import ca.norvatro.gsflog.Feature.BufferDialogFragment
import ca.norvatro.gsflog.Feature.FeatureDialogFragment
import ca.norvatro.gsflog.MachinesBasemapManager
import ca.norvatro.gsflog.MainActivity
import ca.norvatro.gsflog.R
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Theme
import ca.norvatro.gsflog.WorkEvent.WorkEventManager.Factory
import ca.norvatro.gsflog.WorkEvent.WorkEventTypeDialogFragment
import ca.norvatro.gsflog.gps.CurrentLocationDialogFragment
import ca.norvatro.gsfmap.DisplayUnit
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.IdentifyMapAction
import ca.norvatro.gsfmap.alert.Alert
import ca.norvatro.gsfmap.alert.AlertManager
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.FixStatus
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.materialfilepicker.MaterialFilePicker
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The lateinit views below are assigned in onViewCreated; reading one earlier throws
 * UninitializedPropertyAccessException, so the refresh methods depend on the view having been
 * created.
 */
class MapFragment : Fragment() {
    internal lateinit var _gsfMapView: GsfMapView
    /**
     * Nullable so that refreshBtnCoordinate can return early when location events arrive after
     * onCreate but before onViewCreated has found the button.
     */
    private var _btnCoordinate: MaterialButton? = null
    private lateinit var _cardViewWorkEvent: MaterialCardView
    /**
     * Nullable for the same reason: updateLblWorkTime returns early while the label has not been
     * found yet.
     */
    private var _lblWorkType: TextView? = null
    private lateinit var _btnAutoPan: MaterialButton
    private lateinit var _btnDocuments:MaterialButton
    private lateinit var _btnTiles:MaterialButton
    /**
     * Both location listeners ignore their payload, because refreshBtnCoordinate reads the fix
     * status and PDOP straight from LocationManager.
     */
    private val _fixStatusChangedListener: (FixStatus) -> Unit =  {
        refreshBtnCoordinate()
    }
    private val _locationChangedListener: (Location?) -> Unit =  {
        refreshBtnCoordinate()
    }
    /**
     * The new flag is ignored; refreshBtnAutoPan rereads isAutoPanEnabled from the map view.
     */
    private val _autoPanChangedCallback = { isAutoPanEnabled: Boolean -> refreshBtnAutoPan() }
    private val _workEventTypeChangedListener: () -> Unit = { updateLblWorkTime() }
    /**
     * Launching on Dispatchers.Main makes the label update run on the main thread, whatever thread
     * raised the event.
     */
    private val _workEventTimeChangedListener: () -> Unit = {
        lifecycleScope.launch(Dispatchers.Main) {
            updateLblWorkTime()
        }
    }
    /**
     * Reacts only to later changes, since onViewCreated applies every setting once. Keys not
     * listed in the when are ignored, and both lock-related keys recompute the tiles button
     * visibility.
     */
    private val _settingsChangedListener = object: SharedPreferences.OnSharedPreferenceChangeListener{
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            when (key){
                "MapOrientation" -> refreshMapOrientation()
                "DisplayUnit" -> refreshDisplayUnit()
                "Map" -> refreshBasemap()
                "TracklogColor" -> _gsfMapView.changeTracklogColor(Color.parseColor(AppSettings.instance.tracklogColor))
                "Tiles" -> refreshTiles()
                "LockedSettings" -> refreshBtnTilesVisibility()
                "SettingsPassword" -> refreshBtnTilesVisibility()
                "GeoPDF" -> refreshGeoPDF()
            }
        }
    }
    private val _machinesBasemapChangedListener: () -> Unit =  {
        refreshMachinesBasemap()
    }
    /**
     * Any detected alert turns auto-pan back on, so the map follows the current position again.
     */
    private val _alertDetectedListener: (Alert) -> Unit = {
        _gsfMapView.isAutoPanEnabled = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _btnAutoPan = view.findViewById(R.id.btn_auto_pan)

        //setup map view
        _gsfMapView = view.findViewById(R.id.map_view)
        //listen for alerts
        _gsfMapView.enableAlerts()
        //enable tracklog
        _gsfMapView.useTracklog(Color.parseColor(AppSettings.instance.tracklogColor))
        //enable auto pan
        _gsfMapView.isAutoPanEnabled = true
        //recall last zoom level
        _gsfMapView.zoomLevel = AppSettings.instance.mapZoomLevel

        // Must be assigned before refreshBtnTilesVisibility runs below, because that method reads
        // this lateinit field.
        _btnTiles = view.findViewById(R.id.btn_tiles)

        // Applies each persisted setting once at startup, because the settings listener fires only
        // on later changes.
        refreshDisplayUnit()
        refreshMapOrientation()
        refreshBasemap()
        refreshMachinesBasemap()
        refreshTiles()
        refreshGeoPDF()
        refreshBtnTilesVisibility()

        //auto pan button
        _btnAutoPan.setOnClickListener {
            _gsfMapView.isAutoPanEnabled = true
        }

        //register a callback so we can record the last zoom level
        _gsfMapView.registerZoomLevelChangedCallback { _ ->
            AppSettings.instance.mapZoomLevel = _gsfMapView.zoomLevel
        }

        //lbl work type
        _lblWorkType = view.findViewById(R.id.txt_work_event)

        //card view work event
        _cardViewWorkEvent = view.findViewById(R.id.cardview_workevent)
        // Opens the work event type picker on the parent fragment manager, offering the types
        // currently held by Factory.
        _cardViewWorkEvent.setOnClickListener {
            //show work event dialog
            val ft = parentFragmentManager.beginTransaction()

            val workEventTypeDialogFragment = WorkEventTypeDialogFragment.getInstance(Factory.workEventTypes)
            workEventTypeDialogFragment.show(ft, null)
        }

        // Set zoom in button
        val zoomInButton: Button = view.findViewById(R.id.btn_zoom_in)
        zoomInButton.setOnClickListener {
            _gsfMapView.zoomIn()
        }

        // Set zoom out button
        val zoomOutButton: Button = view.findViewById(R.id.btn_zoom_out)
        zoomOutButton.setOnClickListener {
            _gsfMapView.zoomOut()
        }


        // Set measure button
        val measureButton: Button = view.findViewById(R.id.btn_measure)
        measureButton.setOnClickListener {
            _gsfMapView.startMeasure()
        }

        //Set draw button
        val drawButton: Button = view.findViewById(R.id.btn_draw)
        drawButton.setOnClickListener {
            // The callback runs when drawing ends. A null capture from finishFeatureDraw ends it
            // quietly, with no dialog.
            _gsfMapView.startFeatureDraw {
                val capture = _gsfMapView.finishFeatureDraw(Capture.CaptureType.Polyline) ?: return@startFeatureDraw
                // Cancellation of the save dialog is swallowed. An ApplicationException shows its
                // own message under the line title, and any other exception is logged and shown
                // with a generic line-creation error.
                try {
                    (requireContext() as MainActivity).showSaveFeatureDialogFragment(capture, FeatureDialogFragment.FeatureType.Polyline)
                }
                catch (e: OperationCanceledException){
                    //cancelled, nothing to do
                }
                catch (e: CancellationException) {
                    //cancelled, nothing to do
                } catch (e:ApplicationException){
                    MessageDialog.show(
                        requireContext(),
                        e.message!!,
                        getString(R.string.ligne),
                        getString(R.string.close)
                    )
                }
                catch (e: Exception) {
                    ExceptionManager.showMessageDialogAndLogException(
                        requireContext(),
                        getString(R.string.error_while_creating_line),
                        e,
                        getString(R.string.ligne))
                }
            }
        }

        //Set coordinate button
        _btnCoordinate = view.findViewById(R.id.btn_coordinate)
        // The click is routed through btnCoordinate_OnClick, which opens the current-location
        // dialog.
        _btnCoordinate!!.setOnClickListener {
            btnCoordinate_OnClick()
        }

        //refresh all ui
        refreshBtnAutoPan()
        // Runs after _btnCoordinate is assigned; before that assignment, refreshBtnCoordinate
        // would return without coloring anything.
        refreshBtnCoordinate()
        updateLblWorkTime()

        //map view map action
        _gsfMapView.mapAction = (IdentifyMapAction { identifiedFeatures ->
            //filter on geopackage feature table names
            val featureTypesWithTableNames = FeatureDialogFragment.FeatureType.values().associateBy { it ->
                when (it){
                    // associateBy keys each FeatureType by its geopackage table's layer name, so
                    // Polyline is keyed by polylineFeatureTable.layerName and Waypoint by
                    // waypointFeatureTable.layerName.
                    FeatureDialogFragment.FeatureType.Polyline -> GeopackageManager.polylineFeatureTable.layerName
                    FeatureDialogFragment.FeatureType.Waypoint -> GeopackageManager.waypointFeatureTable.layerName
                }
            }

            // Only geopackage features from the app's two feature tables can be edited. When
            // several are identified, the first one wins; when none are, the tap does nothing.
            val identifiedGeopackageFeatures = identifiedFeatures.filterIsInstance<GeopackageFeature>()
                .filter { featureTypesWithTableNames.keys.contains(it.layerName) };
            val identifiedFeature = identifiedGeopackageFeatures.firstOrNull() ?: return@IdentifyMapAction;

            // The lookup cannot miss, because the filter above kept only features whose layer name
            // is a key of this map.
            val featureType = featureTypesWithTableNames[identifiedFeature.layerName]!!;

            val ft = (context as MainActivity).supportFragmentManager.beginTransaction()
            // Opens the dialog in Edit mode, prefilled with the feature's Label attribute and its
            // current color.
            val dialog = FeatureDialogFragment.newInstance(FeatureDialogFragment.Mode.Edit, featureType, identifiedFeature.attributes["Label"].toString(),identifiedFeature.color)
            // Both fields are set before update() is called, so one write persists the label and
            // the color together.
            dialog.onConfirmListener = { label, color ->
                identifiedFeature.attributes["Label"] = label
                identifiedFeature.color = color
                identifiedFeature.update()
            }
            // Deleting from the dialog removes the feature through its own delete().
            dialog.onDeleteListener = {
                identifiedFeature.delete()
            }
            dialog.show(ft, "")
        })

        //Set buffer button
        val bufferButton: Button = view.findViewById(R.id.btn_buffer)
        bufferButton.setOnClickListener {
            // Unlike the work event dialog, this uses the activity's fragment manager, not
            // parentFragmentManager.
            val ft = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
            //Create Buffer dialog fragment
            val bufferDialogFragment = BufferDialogFragment.newInstance()
            bufferDialogFragment.show(ft, "")
        }

        _btnDocuments = view.findViewById(R.id.btn_documents);
        _btnDocuments.setOnClickListener{
            // Runs in lifecycleScope so the suspended wait for the picker result is cancelled if
            // the fragment's lifecycle ends.
            lifecycleScope.launch {
                // The picker starts and is rooted at the documents folder. Pattern.compile is
                // case-sensitive by default, so only names ending in lowercase .pdf are listed.
                val intent = MaterialFilePicker()
                    .withActivity(requireActivity())
                    .withRootPath(StorageManager.getDocumentsPath())
                    .withTitle(getString(R.string.documents))
                    .withPath(StorageManager.getDocumentsPath())
                    .withRequestCode(0)
                    .withCloseMenu(false)
                    .withFilter(Pattern.compile(".*\\.pdf$"))
                    .getIntent()

                // Turns the activity-result callback into a suspension: MainActivity receives the
                // continuation and resumes it with the result Intent.
                val  result = suspendCancellableCoroutine<Intent> { cont -> (context as MainActivity).activityResultContinuation.launch(intent!!, cont) }

                // The chosen file's absolute path comes back in the result_file_path extra.
                val absoluteFilepath = result!!.getStringExtra("result_file_path")!!

                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority is configured and covers the file's folder.
                val uri = FileProvider.getUriForFile(requireContext(), "ca.norvatro.gsflog.provider", File(absoluteFilepath))
                val docViewIntent = Intent(Intent.ACTION_VIEW, uri)
                // Lets the viewer app read the content URI without needing storage permission of
                // its own.
                docViewIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(docViewIntent)
            }
        }

        _btnTiles.setOnClickListener {
            // Index 0 holds the "no image" placeholder and the tile files found by MvtManager
            // follow; the dialog shows every entry without its extension.
            val nonePlaceholder = getString(R.string.aucune_image)
            val tileFilenamesWithExtension = arrayOf(nonePlaceholder) + MvtManager.getTilesInFolder()
            var tileFileNamesWithoutExtension = tileFilenamesWithExtension.map { File(it).nameWithoutExtension }
            // Maps a displayed name back to its full filename through the same index. For example,
            // for placeholder, north.a and south.b, picking "south" gives index 2 and stores
            // south.b. Picking the placeholder stores an empty string, which means no tiles. If
            // two files share a base name, indexOf returns the first match.
            val tileChanged:(String) -> Unit = {
                val tile = if (it == tileFilenamesWithExtension[0]) "" else { tileFilenamesWithExtension[tileFileNamesWithoutExtension.indexOf(it)] }
                AppSettings.instance.tiles = tile
            }

            // An empty setting preselects the placeholder; otherwise the stored filename is shown
            // without its extension, so it matches an entry in the list.
            val selectedTile = AppSettings.instance.tiles
            val defaultSelection = if (selectedTile == "") tileFilenamesWithExtension[0] else File(selectedTile).nameWithoutExtension
            // The trailing lambda is empty, so only tileChanged reacts to the user's choice.
            EditableListDialog(requireContext(), getString(R.string.images), tileFileNamesWithoutExtension.toMutableList(), defaultSelection, tileChanged) { }.show()
        }
    }


    /**
     * Show the current location dialog
     */
    private fun btnCoordinate_OnClick() {
        // Uses the activity's fragment manager and an empty tag.
        val ft = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
        val coordinateDialogFragment = CurrentLocationDialogFragment.newInstance()
        coordinateDialogFragment.show(ft, "")
    }
    private fun refreshBtnAutoPan(){
        // The icon shows the auto-pan state: a filled my-location icon when enabled, a searching
        // icon when disabled.
        _btnAutoPan.icon = if (_gsfMapView.isAutoPanEnabled)
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_baseline_my_location_24)
        else
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_baseline_location_searching_24)
    }
    /**
     * Picks the button color from the GPS quality, and returns early while the button is not yet
     * bound.
     */
    private fun refreshBtnCoordinate(){
        _btnCoordinate ?: return
        val currentPDOP = LocationManager.currentPDOP
        // With no fix or unknown PDOP the color is colorError. PDOP above 2.0 gives the warning
        // color, and 2.0 or below gives colorPrimary: 2.0 is primary, 2.1 is warning.
        val color = when {
            LocationManager.fixStatus != FixStatus.NoFix
                    && currentPDOP != null
                    && currentPDOP > 2.0 -> requireContext().getColor(R.color.warning)
            LocationManager.fixStatus != FixStatus.NoFix
                    && currentPDOP != null
                    && currentPDOP <= 2.0 -> Theme.getColorFromAttr(requireContext(), R.attr.colorPrimary)
            else -> Theme.getColorFromAttr(requireContext(), R.attr.colorError)
        }

        _btnCoordinate!!.setBackgroundColor(color)
    }    private fun refreshDisplayUnit(){
        // The when covers both app units and translates them to the map library's own DisplayUnit.
        val displayUnit = AppSettings.instance.displayUnit
        val mapViewDisplayUnit = when(displayUnit){
            AppSettings.DisplayUnits.Metric -> DisplayUnit.Metric
            AppSettings.DisplayUnits.Imperial -> DisplayUnit.Imperial
        }
        _gsfMapView.displayUnit = mapViewDisplayUnit
    }
    private fun refreshMapOrientation(){
        // North keeps the map fixed to north; Direction rotates it to the travel bearing.
        val mapOrientation = AppSettings.instance.mapOrientation
        when(mapOrientation){
            MapOrientation.North -> _gsfMapView.rotateMapToBearing = false
            MapOrientation.Direction ->  _gsfMapView.rotateMapToBearing = true
        }
    }
    private fun refreshBasemap(){
        // An unset map setting throws here through the !!. Like any load failure, it is caught and
        // shown as an error dialog.
        try{
            loadBasemap(AppSettings.instance.map!!)
        }
        catch(e: Exception){
            MessageDialog.show(requireContext(), getString(R.string.error_opening_map) + "\n" + e.message, getString(R.string.map))
        }
    }
    /**
     * Failures are only logged, unlike the other layer refreshes, which show a dialog.
     */
    private fun refreshMachinesBasemap(){
        //machines basemap
        try{
            loadMachinesBasemap(MachinesBasemapManager.getFilePath())
        }
        catch(e: Exception) {
            ExceptionManager.logException(e)
        }
    }
    /**
     * Load failures are reported to the user in a map error dialog with the exception message.
     */
    private fun refreshTiles(){
        try{
            loadTiles(AppSettings.instance.tiles)
        }
        catch(e: Exception){
            MessageDialog.show(requireContext(), getString(R.string.error_opening_map) + "\n" + e.message, getString(R.string.map))
        }
    }
    /**
     * Errors are handled the same way as for tiles: an error dialog naming the map.
     */
    private fun refreshGeoPDF(){
        try{
            loadGeoPDF(AppSettings.instance.geoPDF)
        }
        catch(e: Exception){
            MessageDialog.show(requireContext(), getString(R.string.error_opening_map) + "\n" + e.message, getString(R.string.map))
        }
    }
    private fun refreshBtnTilesVisibility(){
        // Hidden when either the map_header or the Tiles setting is locked. The lookup returns
        // _btnTiles itself, because its own id matches.
        _btnTiles.findViewById<Button>(R.id.btn_tiles).visibility = if (AppSettings.instance.IsSettingLocked("map_header") || AppSettings.instance.IsSettingLocked("Tiles"))
            View.GONE
        else
            View.VISIBLE
    }

    private fun loadBasemap(basemap: String) {
        // The path is built even for an empty name, but that case is then sent to the map view as
        // null.
        val path = Paths.get(StorageManager.getMapsPath(), basemap)
        val absolutePath = path.toAbsolutePath().toString()
        // An empty name or a missing file clears the basemap instead of failing.
        if (basemap.isEmpty() || !File(absolutePath).exists()) {
            _gsfMapView.loadBasemap(null)
        } else {
            _gsfMapView.loadBasemap(absolutePath)
        }
    }
    private fun loadMachinesBasemap(path: String?){
        // A null or missing path clears the machines basemap; the device id is passed in both
        // cases.
        if (path != null && File(path).exists()) {
            _gsfMapView.loadMachinesBasemap(path, DeviceID.getDeviceID())
        } else {
            _gsfMapView.loadMachinesBasemap(null, DeviceID.getDeviceID())
        }
    }
    private fun loadTiles(tiles: String) {
        // An empty name clears the tile layer. Unlike loadBasemap, a name that is set is not
        // checked for existence before loading.
        if (tiles.isEmpty()) {
            _gsfMapView.loadTiles(null)
        } else {
            val path = Paths.get(StorageManager.getMapsPath(), tiles)
            val absolutePath = path.toAbsolutePath().toString()
            _gsfMapView.loadTiles(absolutePath)
        }
    }
    private fun loadGeoPDF(geoPDF: String) {
        // Same rule as loadTiles: an empty name clears the GeoPDF layer, and any other name
        // resolves under the maps folder without an existence check.
        if (geoPDF.isEmpty()) {
            _gsfMapView.loadGeoPDF(null)
        } else {
            val path = Paths.get(StorageManager.getMapsPath(), geoPDF)
            val absolutePath = path.toAbsolutePath().toString()
            _gsfMapView.loadGeoPDF(absolutePath)
        }
    }

    //region events
    override fun onCreate(savedInstanceState: Bundle?) {
        // These listeners live for the whole fragment instance, beyond any single view, and are
        // removed in onDestroy.
        super.onCreate(savedInstanceState)

        Factory.registerCurrentWorkEventTypeChangedListener(_workEventTypeChangedListener)
        Factory.registerCurrentWorkEventTimeChangedListener(_workEventTimeChangedListener)
        AppSettings.instance.registerSettingsChangedListener(_settingsChangedListener)
        MachinesBasemapManager.registerMachinesBasemapUpdateListener(_machinesBasemapChangedListener)

        LocationManager.registerFixStatusChangedListener(_fixStatusChangedListener)
        LocationManager.registerLocationChangedListener(_locationChangedListener)

        AlertManager.registerAlertDetectedListener(_alertDetectedListener)
    }
    override fun onResume() {
        super.onResume()

        // Refreshes once on resume, because document changes made while paused were not observed.
        refreshBtnDocuments()
        DocumentManager.registerDocumentsChangedListener(_documentsChangedListener)
        _gsfMapView.registerAutoPanChangedCallback(_autoPanChangedCallback)
    }
    override fun onPause() {
        super.onPause()

        // Paired with onResume, so the documents listener and the auto-pan callback exist only
        // while the fragment is resumed.
        DocumentManager.unregisterDocumentsChangedListener(_documentsChangedListener)
        _gsfMapView.unregisterAutoPanChangedCallback()
    }
    override fun onDestroy() {
        super.onDestroy()
        Log.i("GSFLOG_TEST", "mapFragment onDestroy")
        // Releases the map view first, then unregisters its callbacks and every listener added in
        // onCreate.
        _gsfMapView.destroy()
        //unregister map listeners
        _gsfMapView.unregisterZoomLevelChangedCallback()
        _gsfMapView.unregisterAutoPanChangedCallback()

        Factory.unregisterCurrentWorkEventTypeChangedListener(_workEventTypeChangedListener)
        Factory.unregisterCurrentWorkEventTimeChangedListener(_workEventTimeChangedListener)
        AppSettings.instance.unregisterSettingsChangedListener(_settingsChangedListener)
        MachinesBasemapManager.unregisterMachinesBasemapUpdateListener(_machinesBasemapChangedListener)

        LocationManager.unregisterFixStatusChangedListener(_fixStatusChangedListener)
        LocationManager.unregisterLocationChangedListener(_locationChangedListener)

        AlertManager.unregisterAlertDetectedListener(_alertDetectedListener)

    }

    /**
     * Launches in lifecycleScope so the button update runs on the main thread, whatever thread
     * notified the change.
     */
    private val _documentsChangedListener = { lifecycleScope.launch { refreshBtnDocuments() } }
    internal fun refreshBtnDocuments(){
        // The documents button is shown only when DocumentManager reports at least one document.
        _btnDocuments.visibility = if (DocumentManager.getDocuments().any()) View.VISIBLE else View.GONE
    }
    private fun updateLblWorkTime(){
        // Returns early until the label exists and while the fragment is detached, because
        // requireContext would throw.
        _lblWorkType ?: return
        context ?: return //not attached to a context
        val workEventTimeString = Factory.currentWorkEventTimeString
        // The time is appended, after a space, only when a work event is set and its time string
        // is not empty.
        val workEvent = if (Factory.currentWorkEvent == null || workEventTimeString.isNullOrEmpty()) "" else " $workEventTimeString"
        val workType = Factory.currentWorkEvent;
        // With no current work event, only the default work string is shown; with event X and time
        // T, the label reads "X T".
        _lblWorkType?.text = (if(workType.isNullOrEmpty()) requireContext().getString(R.string.work) else workType) + workEvent
    }
    //endregion events
}
