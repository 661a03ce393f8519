/*
 * Sets up the map library for the whole process in two stages. initialize stores the application
 * context and storage path, then sets up Settings, MvtManager, GeoGsfManager and Capture.
 * initializeAfterPermissionsReceived later sets up GeopackageManager, TracklogManager and
 * LocationManager. isInitialized is true only once both stages have finished. The second stage
 * reads mapStoragePath, so initialize must run first or the lateinit access throws.
 */
package ca.norvatro.gsfmap

import android.content.Context
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import java.io.FileNotFoundException

class GsfMap {
    companion object {
        private var _initialized = false
        private var _initializedAfterPermissions = false

        lateinit var applicationContext : Context
        lateinit var mapStoragePath : String

        fun isInitialized(): Boolean {
            return _initialized && _initializedAfterPermissions
        }

        fun initialize(context: Context, mapStoragePath : String) {
            if (_initialized)
                return

            // The flag is set before any manager runs, so if one of them throws, later calls still
            // return early and do not retry.
            _initialized = true

            this.applicationContext = context.applicationContext
            this.mapStoragePath = mapStoragePath

            Settings.initialize(context.applicationContext)

            MvtManager.initialize(mapStoragePath)
            GeoGsfManager.initialize(mapStoragePath)

            Capture.initialize(context.applicationContext)
        }

        // Called once the required permissions are granted
        @Throws(FileNotFoundException::class)
        fun initializeAfterPermissionsReceived(context: Context) {
            if (_initializedAfterPermissions)
                return

            GeopackageManager.initialize(mapStoragePath, context.applicationContext)

            TracklogManager.initialize()
            LocationManager.initialize()

            // Set only once every manager is up, so a call that threw is run again by the next one.
            _initializedAfterPermissions = true
        }
    }
}
