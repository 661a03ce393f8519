/*
 * Finds a GsfConfig folder and imports settings from it. The folder is taken from the SD card when
 * the device is rooted and the folder exists there, otherwise from internal storage. A one-time
 * machine name import writes into AppSettings and sets a flag so later calls skip it. Editable
 * input lists are passed file by file to EditableListInputManager, and a QR code image is looked
 * up with its own SD-then-internal fallback. When a folder or file is absent, lookups return null
 * or false.
 */
package ca.norvatro.gsflog

import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager

import java.io.File
import java.nio.file.Paths
import kotlin.io.path.absolutePathString

class GsfClientConfigManager {
    companion object {
        fun importDefaultSettingsIfNeeded() {
            // The flag only becomes true after a non-empty file was read, so every call tries
            // again until a machine name is found.
            if (!AppSettings.instance.gsfClientMachineNameImported) {
                tryImportMachineNameFromConfig()
            }
        }

        private fun tryImportMachineNameFromConfig() {
            val configFolder = getConfigFolder() ?: return
            val machineNameFile = File(Paths.get(configFolder.absolutePath, "machine_name").absolutePathString())
            if (machineNameFile.exists()) {
                // The whole file text becomes the machine name exactly as read, with no trimming;
                // an empty file leaves both the name and the flag untouched.
                val machineNameFileContent = machineNameFile.readText()
                if (machineNameFileContent.isNotEmpty()) {
                    AppSettings.instance.machine = machineNameFileContent
                    AppSettings.instance.gsfClientMachineNameImported = true
                }
            }
        }

        private fun getConfigFolder() : File? {
            // Priority is given to the SD card, internal storage is the fallback
            val configFolderSDCard = if (RootManager.isDeviceSuperUser()) getConfigFolderOnSDCard() else null

            return configFolderSDCard ?: getConfigFolderOnInternalStorage()
        }

        fun getConfigFolderOnSDCard() : File? {
            // Checked here as well because this function is public and may be called without
            // getConfigFolder's root check.
            if (!RootManager.isDeviceSuperUser())
                return null
            val sdCardRootPath = StorageManager.getSDCardPathUsingRoot() ?: return null
            if (sdCardRootPath.isEmpty())
                return null

            val sdCardGsfConfigFolder = File(Paths.get(sdCardRootPath, "GsfConfig").absolutePathString())
            return if (!sdCardGsfConfigFolder.exists()) {
                null
            }
            else {
                sdCardGsfConfigFolder
            }
        }

        fun getConfigFolderOnInternalStorage() : File? {
            val configFolderInternal = File(Paths.get(StorageManager.getStoragePath(), "GsfConfig").absolutePathString())
            return if (!configFolderInternal.exists()) {
                null
            }
            else {
                configFolderInternal
            }
        }

        fun importInputLists(): Boolean {
            val configFolder = getConfigFolder() ?: return false

            // Only the one folder chosen by getConfigFolder is scanned, so when the SD card folder
            // exists, internal storage lists are not read. A null result from listFiles becomes an
            // empty list through orEmpty.
            val listFiles = configFolder.listFiles { file -> EditableListInputManager.isFileCompatible(file) }.orEmpty().toList()

            if (!listFiles.any()) {
                return false
            }

            for (file in listFiles) {
                EditableListInputManager.importFile(file)
            }

            return true
        }

        fun getCloudConfigQrCodeFilePath() : String? {
            // Unlike getConfigFolder, this also falls back to internal storage when the SD card
            // folder exists but holds no suitable image.
            var qrCodeFile: File? = tryGetQRFileOnSDCard()
            if (qrCodeFile == null) {
                qrCodeFile = tryGetQRFileOnInternalStorage()
            }

            return if (qrCodeFile == null)
                null
            else
                qrCodeFile.absolutePath
        }

        private fun tryGetQRFileFromFolder(folder: File) : File? {
            // Example: a folder with only config.png gives config.png; a.png and QRcode.PNG give
            // QRcode.PNG; a.png and b.png give null. With several names starting with qr, the
            // first in listFiles order wins, and that order is not fixed.
            val candidates = folder.listFiles { _, name -> name.endsWith(".png", ignoreCase = true) }
            if (candidates.isNullOrEmpty())
                return null
            if (candidates.count() == 1)
                return candidates.single() // If there is only one QR code file, we assume it's the one we need

            // If several QR codes, we try the one that has a name starting with "qr"
            for (candidate in candidates) {
                if (candidate.name.startsWith("qr", ignoreCase = true))
                    return candidate
            }

            return null // no suitable QR code found
        }

        private fun tryGetQRFileOnSDCard() : File? {
            if (!RootManager.isDeviceSuperUser()) {
                return null
            }

            val configFolder = getConfigFolderOnSDCard() ?: return null
            return tryGetQRFileFromFolder(configFolder)
        }

        private fun tryGetQRFileOnInternalStorage() : File? {
            val configFolder = getConfigFolderOnInternalStorage() ?: return null
            return tryGetQRFileFromFolder(configFolder)
        }
    }
}
