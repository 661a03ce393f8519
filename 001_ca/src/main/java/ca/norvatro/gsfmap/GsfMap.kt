package ca.norvatro.gsfmap

import android.content.Context
import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.mvt.MvtManager
import ca.norvatro.gsfmap.tracklog.TracklogManager
import java.io.FileNotFoundException

/**
 * Startup runs in two phases: initialize needs only a context and storage path, and
 * initializeAfterPermissionsReceived runs once the permissions are granted.
 */
class GsfMap {
    companion object {
        private var _initialization1 = false
        private var _initialization2 = false

        lateinit var applicationContext : Context
        lateinit var mapStoragePath : String

        fun isInitialized(): Boolean {
            return _initialization1 && _initialization2
        }

        fun initialize(context: Context, mapStoragePath : String) {
            if (_initialization1)
                return

            // The flag is set before any manager runs, so a repeated call returns early and never
            // initializes them twice.
            _initialization1 = true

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
            if (_initialization2)
                return

            _initialization2 = true

            GeopackageManager.initialize(mapStoragePath, context.applicationContext)

            TracklogManager.initialize()
            LocationManager.initialize()
        }
    }
}
