/*
 * Writes log records to a file under StorageManager.storagePath named after the application, with
 * each entry headed by a tag and the extra info passed to initialize. initialize must run before
 * the first log call, because the logger and its file handler are built lazily from those values
 * on first use. The lazy block runs once, so a later initialize changes each entry's header but
 * not the file or logger name.
 */
package ca.norvatro.gsflibrary

import ca.norvatro.gsflog.Storage.StorageManager

import java.nio.file.Paths
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.logging.FileHandler

class LogManager {

    companion object {

        private lateinit var _applicationName: String
        private lateinit var _additionalInfo: String

        private val LOG_FILE_NAME: String get() { return "$_applicationName.log" }
        internal val LOG_TAG: String get() { return "${_applicationName.uppercase()}_LOG" }

        /**
         * Recomputed on every read; reading it before initialize throws.
         */
        val logFilePath: String get() = Paths.get(StorageManager.storagePath, LOG_FILE_NAME).toAbsolutePath().toString()

        private val _logger by lazy {
            val logger = Logger.getLogger(LOG_TAG)
            // Appends to one file limited to about 10,000,000 bytes. With a file count of 1,
            // reaching the limit starts that file over.
            val fileHandler = FileHandler(logFilePath, 10000000, 1, true)
            fileHandler.formatter =
                object : SimpleFormatter() {
                    override fun format(record: LogRecord): String {
                        // Reads LOG_TAG and _additionalInfo on every record, so the header follows
                        // the latest initialize.
                        return "$LOG_TAG $_additionalInfo\n${super.format(record)}"
                    }
                }
            // Records still pass to parent handlers, because useParentHandlers is left at its
            // default.
            logger.addHandler(fileHandler)
            logger
        }

        fun initialize(applicationName: String, additionalInfo: String) {
            _applicationName = applicationName
            _additionalInfo = additionalInfo
        }

        fun logException(message: String, exception: Throwable) {
            try {
                // Any exception, including a missing initialize or a log file that cannot be
                // opened, is swallowed and not passed to the caller.
                _logger.log(Level.SEVERE, message, exception)
            }catch (exc: Exception) {}
        }

        fun logException(exception: Throwable) {
            try {
                _logger.log(Level.SEVERE, "", exception)
            }catch(exc: Exception) {}
        }

        fun logMessage(message: String, severity: Level) {
            try {
                _logger.log(severity, message)
            }catch(exc: Exception) {}
        }

        fun flushLog() {
            // Unlike the log methods, this does not catch, so it throws if called before
            // initialize.
            _logger.handlers.forEach{ it.flush() }
        }

    }

}
