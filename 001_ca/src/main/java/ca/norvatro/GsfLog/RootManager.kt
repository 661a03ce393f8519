/*
 * Checks once for root access and caches the result. isDeviceSuperUser returns false until
 * initialize has run, and later initialize calls do nothing.
 */
package ca.norvatro.gsflog

import com.stericson.RootTools.RootTools

class RootManager {
    companion object {
        private var _initialized = false
        private var _isSuperUser = false
        fun isDeviceSuperUser(): Boolean { return _isSuperUser }

        fun initialize() {
            if (_initialized) { return }
            _isSuperUser = RootTools.isAccessGiven(10000, 0) && RootTools.isRootAvailable()
            _initialized = true
        }
    }
}
