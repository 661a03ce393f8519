/*
 * Finishes a completed download by importing or moving the file according to its name and
 * extension, then records it as downloaded and marks the transfer completed. Map files go to map
 * storage under a unique name. GeoGsf-compatible files are imported. Other files are matched in
 * turn against apk, editable-list, wifi, pdf and "data.gpkg" handlers. Files that match no handler
 * are left in place.
 */
package ca.norvatro.gsflog.Transfer.WifiDirect

import android.util.Log
import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflibrary.LogManager
import ca.norvatro.gsflog.Document.DocumentManager
import ca.norvatro.gsflog.EditableListInputManager
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.FileTransferDownload
import ca.norvatro.gsflog.Transfer.TransferManager
import ca.norvatro.gsflog.Wifi.WifiConfigManager
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import java.io.File
import java.nio.file.Paths
import java.util.logging.Level

internal class AfterDownloadProcessor(private val fileTransfer: FileTransferDownload, val service: WifiDirectService) {
    /**
     * Importing runs first, so the file is handled before it is reported as downloaded. Completion
     * is set on the constructor's transfer, not on the argument.
     */
    suspend operator fun invoke(download: FileTransferDownload) {
        importDownload(download)
        TransferManager.setFileDownloaded(download.fileName, download.fileSize)
        fileTransfer.setCompleted()
    }

    private suspend fun importDownload(download: FileTransferDownload) {
        Log.i("GSFLOG_TEST", "Processing after download completed  : ${download.fileName}")
        // The `!!` throws when the path is null, before the file is recorded as downloaded or
        // marked completed.
        val localFilePath = download.localFilePath!!
        val file = File(localFilePath)

        // This loop checks the transfer's file name, not the local file, and ignores case. For
        // example, "Area.TILES" matches ".tiles".
        for (extension : String in arrayOf(".basemap", ".tiles", ".geopdf")) {
            if (download.fileName.endsWith(extension, ignoreCase = true)) {
                // The new name keeps the local file's base name and extension, made unique within
                // the map storage folder.
                download.move(
                    Paths.get(
                        GsfMap.mapStoragePath,
                        StorageManager.getUniqueOutputName(
                            File(GsfMap.mapStoragePath),
                            file.nameWithoutExtension,
                            file.extension
                        )
                    ).toAbsolutePath().toString()
                )
                // A moved map file skips every later handler.
                return
            }
        }

        for (extension : String in GeoGsfManager.FILE_EXTENSIONS) {
            if (file.extension.equals(extension, ignoreCase = true)) {
                if (GeoGsfManager.isGeoGsfCompatible(localFilePath)) {
                    LogManager.logMessage(
                        message = "Importing geogsf ${fileTransfer.fileName}",
                        severity = Level.INFO
                    )
                    GeoGsfManager.import(
                        localFilePath,
                        GeoGsfImportCallback(service, fileTransfer)
                    )
                    // An imported geogsf file needs no further handling
                    return
                }
                // The extension matched but the file is not GeoGsf-compatible, so the remaining
                // extensions are skipped and the chain below decides.
                break
            }
        }

        // Only the first matching branch runs. A file matching none is not imported, yet invoke
        // still records it and marks it completed.
        if (file.extension.equals("apk", ignoreCase = true)) {
            service.moveFileAfterDownload(download, StorageManager.storagePath)
        } else if (EditableListInputManager.isFileCompatible(file)) {
            EditableListInputManager.importFile(file)
        } else if (file.extension.equals("wifi", ignoreCase = true)) {
            WifiConfigManager.importWifiConfig(service, file)
        } else if (file.extension.equals("pdf", ignoreCase = true)) {
            // The notification fires only after the move.
            service.moveFileAfterDownload(download, StorageManager.documentsPath)
            DocumentManager.triggerDocumentsChanged()
        } else if (file.name.equals("data.gpkg", ignoreCase = true)) {
            //This is an otherMachinesTracklog
            try {
                // A failed tracklog import is logged and swallowed, so invoke still goes on to
                // mark the transfer completed.
                OtherMachinesTracklogManager.importGeopackage(file.absolutePath)
            } catch (exception: Exception) {
                ExceptionManager.logException(exception)
            }
        }
    }
}
