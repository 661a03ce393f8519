package ca.norvatro.gsflog

import android.content.Context
import android.provider.Settings
import android.widget.Toast
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Accelerometer.ShakeService
import ca.norvatro.gsfmap.SQLiteManager
import ca.norvatro.gsflog.Storage.StorageManager
import java.io.File
import java.nio.file.Paths

class DeviceID {
    companion object {
        // Define the length of the device ID
        private const val DEVICE_ID_LENGTH = 6
        // The full device ID obtained from the Android ID.
        private lateinit var _fullDeviceID: String

        // Define the name of the file that holds the device ID
        private const val DEVICE_ID_FILE_NAME = "device_id"
        // Previous location of the device ID file (under Android/data in the storage path)
        private val _previousDeviceIDFilePath = Paths.get(StorageManager.storagePath,
            "Android",
            "data",
            DEVICE_ID_FILE_NAME)
            .toAbsolutePath()
            .toString()
        // Current location of the device ID file, in the config folder
        private val _deviceIDFilePath = Paths.get(StorageManager.configPath,
            DEVICE_ID_FILE_NAME)
            .toAbsolutePath()
            .toString()

        // Make sure this is only done once
        private var _isInitialized = false

        /**
         * Lookup order is the ID file, then the newest tracklog database, then ANDROID_ID.
         * _isInitialized is set only when the file supplies the ID; the other two branches leave
         * it false, so a later call searches again.
         */
        fun initialize(context: Context) {
            if (_isInitialized)
                return

            // Start by checking the device ID file
            var deviceID = readDeviceIDFile(context)
            if(deviceID != null) {
                _fullDeviceID = deviceID
                _isInitialized = true
                return
            }

            // If file not found, check the most recent log
            deviceID = readDeviceIDFromDb()
            // An ID found in the database is not written to the file.
            if(deviceID != null) {
                _fullDeviceID = deviceID
                return
            }
            // Nothing in the previous log, so use the android ID.
            _fullDeviceID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Write the ID to the file for possible future use
            writeDeviceIDFile(_fullDeviceID)
        }

        /**
         * Read the device ID from the file (or from the previous location of the file)
         */
        private fun readDeviceIDFile(context: Context): String? {
            try {
                // First read the file from the new location
                val deviceIDFile = File(_deviceIDFilePath)
                val deviceIDFileOld = File(_previousDeviceIDFilePath)
                // Only this first fileExists call in the process waits; the check on the old
                // location that follows is immediate.
                if(fileExists(deviceIDFile))
                    return deviceIDFile.readText()
                if(fileExists(deviceIDFileOld)) {
                    // Copy it to the new location
                    try {
                        // Reached only when the new file was not found. copyTo does not overwrite,
                        // and the old file is left in place.
                        deviceIDFileOld.copyTo(deviceIDFile)
                        return deviceIDFile.readText()
                    }
                    catch (e: Exception) {
                        // Rethrown as ApplicationException so the handler below shows this message
                        // as a toast.
                        throw ApplicationException(context.getString(R.string.erreur_lors_de_la_migration_du_fichier_id_de_l_appareil))
                    }
                }
                // It's not in either place. Return null so the function that
                //  called this will find it another way.
                Toast.makeText(context, context.getString(R.string.erreurs_lors_de_la_lecture_du_fichier_id_de_l_appareil), Toast.LENGTH_LONG).show()
                return null
            }
            catch (e: ApplicationException) {
                // Display the message to the user.
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                return null
            }
            catch(e: Exception) {
                // Log the error and let the caller find the ID another way.
                try {
                    // A failure to log is swallowed so the caller can still try the other sources.
                    LogManager.logException(e)
                }
                catch (e: Exception) {}
                return null
            }
        }

        private var _isFirstRead = true

        /**
         * The first call in the process checks up to 10 times, one second apart, blocking the
         * calling thread for up to 10 seconds.
         */
        private fun fileExists(file: File): Boolean {
            /*
             First time this is called, try every second for 10 seconds before giving up.
             After the first read, just treat as normal.
             */

            if(_isFirstRead) {
                _isFirstRead = false
                for(i in 1..10) {
                    if(file.exists())
                        return true
                    Thread.sleep(1000)
                }
                return false
            }
            else
                return file.exists()
        }

        /**
         * Read the most recent shakelog tracklog and see if there is a device ID defined there
         */
        private fun readDeviceIDFromDb(): String? {
            try {
                if(ShakeService.getTracklogFilesDb().any()) {
                    // The last entry is taken as the most recent tracklog.
                    val mostRecentTracklog = ShakeService.getTracklogFilesDb().last()
                    SQLiteManager.openDatabase(mostRecentTracklog, true).use { db ->
                        // Open the database and find the shakelog for the device ID
                        val cur = db.query(
                            "Shakes",
                            arrayOf("MachineID"),
                            "",
                            arrayOf(),
                            "",
                            "",
                            "",
                            "1"
                        )
                        cur.use {
                            // Scroll to the first row.
                            if (cur.moveToNext()) {
                                // Get the machine ID
                                return cur.getString(0)
                            }
                        }
                    }
                }
            }
            catch(e: Exception) {
                try {
                    LogManager.logException(e)
                }
                catch (e: Exception) {}
            }
            return null
        }

        private fun writeDeviceIDFile(deviceID: String) {
            try {
                File(_deviceIDFilePath).writeText(deviceID)
            }
            catch(e: Exception) {
                try {
                    LogManager.logException(e)
                }
                catch (e: Exception) {}
            }
        }

        /**
         * For example, "0123456789abcdef" gives "abcdef"; an ID shorter than six characters is
         * returned whole. Reading this before initialize has set the ID throws
         * UninitializedPropertyAccessException.
         */
        @get:JvmName("deviceIDValue")
        val deviceID: String
        get() {
            // Return the right side of the full device ID, with the length
            //  defined in DEVICE_ID_LENGTH.
            return _fullDeviceID.takeLast(DEVICE_ID_LENGTH)
        }

        val fullDeviceID
        get() = _fullDeviceID

        fun getDeviceID() = deviceID
    }
}
