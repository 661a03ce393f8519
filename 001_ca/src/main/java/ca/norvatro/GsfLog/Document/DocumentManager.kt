/*
 * Lists the PDF documents in the storage folder and runs registered callbacks when a caller
 * reports that they changed.
 */
package ca.norvatro.gsflog.Document

import ca.norvatro.gsflog.Storage.StorageManager

import java.io.File

class DocumentManager {
    companion object {
        private val SUPPORTED_EXTENSIONS = listOf("pdf")
        private val _documentsChangedListeners = mutableListOf<() -> Any>()

        /**
         * Extensions match case-insensitively; listFiles returns null for a missing or unreadable
         * folder, making the !! throw.
         */
        fun getDocuments(): List<String> = File(StorageManager.getDocumentsPath()).listFiles() { _, s ->
            SUPPORTED_EXTENSIONS.contains(File(s).extension.lowercase())
        }!!.map { it.name }

        fun registerDocumentsChangedListener(listener: () -> Any) {
            synchronized(_documentsChangedListeners) {
                _documentsChangedListeners.add(listener)
            }
        }

        fun unregisterDocumentsChangedListener(listener: () -> Any) {
            synchronized(_documentsChangedListeners) {
                _documentsChangedListeners.remove(listener)
            }
        }

        /**
         * Callbacks run on the caller's thread under the lock, so one must not register or
         * unregister during notification.
         */
        fun triggerDocumentsChanged() {
            synchronized(_documentsChangedListeners) {
                _documentsChangedListeners.forEach {
                    it()
                }
            }
        }
    }
}
