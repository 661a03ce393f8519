/*
 * Wraps one SFTP session, opened in the constructor and ended by close, for listing, uploading and
 * downloading files. Connection settings come from AppSettings, with Map-type sessions able to use
 * their own server settings. The single Sftp object is shared by every method, and its remote path
 * and remote file are changed by each listing or download. Map listings are filtered against
 * portal metadata, which is cached in the metadata property. While an instance is open,
 * WifiDirectHost peer discovery is suspended, and close resumes it.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import android.util.Log

import ca.norvatro.gsflibrary.Exception.ExceptionManager
import ca.norvatro.gsflog.Map.MapType
import ca.norvatro.gsflog.PortailMetadataManager
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Storage.StorageManager
import ca.norvatro.gsflog.Transfer.WifiDirect.WifiDirectHost

import ipworkssftp.DirEntry
import ipworkssftp.IPWorksSFTPException
import ipworkssftp.Sftp
import ipworkssftp.SftpTransferEvent

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Instances connect during construction, so holding one means an open session. Callers must close
 * it, or use it with use, to free the session and resume peer discovery.
 */
class CloudSftpTransfer(val dataType: DataType) : Closeable {
    private val _sftp = Sftp()

    /**
     * Cached portal metadata used to filter basemaps; a caller may set it in advance, and
     * getBasemaps stores it after filtering so later calls skip another lookup.
     */
    var metadata: PortailMetadataManager.Companion.Metadata? = null

    enum class DataType {
        General,
        Map
    }

    companion object {
        /**
         * Constructing the instance connects, and use closes it at once, so any failure to connect
         * or log in yields false rather than an exception.
         */
        suspend fun testConnection(): Boolean {
            return withContext(Dispatchers.IO) {
                try {
                    CloudSftpTransfer(DataType.General).use { it }
                    true
                } catch (e: Exception) {
                    false
                }
            }
        }

        const val LISTS_FOLDER = "/Listes/"
        const val MAPS_FOLDER = "/Cartes/"
        private const val CONNECTION_TIMEOUT = 10
    }

    enum class TransferType {
        GsfLogDbUpload,
        MachinesBasemapDownload,
        BasemapDownload
    }

    /**
     * Discovery is suspended before connecting, and a failed connect calls close so that discovery
     * is resumed before the exception is rethrown.
     */
    init {
        WifiDirectHost.suspendPeerDiscovery()
        try {
            connect()
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    private fun connect() {
        when (dataType) {
            DataType.General -> {
                connect(
                    AppSettings.instance.ftpAddress,
                    AppSettings.instance.ftpPort,
                    AppSettings.instance.ftpUser,
                    AppSettings.instance.ftpPassword,
                    AppSettings.instance.ftpFolder)
            }

            // Each map setting falls back separately to the general one, so a map config that sets
            // only host still uses the general port, user, password and folder.
            DataType.Map -> {
                connect(
                    AppSettings.instance.mapFtpConfig?.host ?: AppSettings.instance.ftpAddress,
                    AppSettings.instance.mapFtpConfig?.port ?: AppSettings.instance.ftpPort,
                    AppSettings.instance.mapFtpConfig?.user ?: AppSettings.instance.ftpUser,
                    AppSettings.instance.mapFtpConfig?.password ?: AppSettings.instance.ftpPassword,
                    AppSettings.instance.mapFtpConfig?.folder ?: AppSettings.instance.ftpFolder)
            }
        }
    }

    private fun connect(address: String, port: Int, user: String, password: String, folder: String? = null)
    {
        _sftp.setRuntimeLicense("YOUR_IPWORKS_SFTP_RUNTIME_LICENSE")

        _sftp.timeout = CONNECTION_TIMEOUT

        // Failures are logged, then narrowed: an unknown host becomes FtpConnectionException, a
        // password rejection becomes FtpLoginException, and anything else is rethrown unchanged.
        try {
            _sftp.config("SSHAcceptAnyServerHostKey=true")
            _sftp.sshHost = address
            _sftp.sshPort = port
            _sftp.sshUser = user
            _sftp.sshPassword = password
            _sftp.connected = true
        } catch (e: Exception) {
            ExceptionManager.logException("FTPClient.connectAndUseAsync -> connect", e)

            if (e.cause is java.net.UnknownHostException) {
                throw FtpConnectionException()
            }
            else if (e.message?.contains("Password authentication failed") == true) {
                throw FtpLoginException()
            }
            else {
                throw e
            }
        }

        // Runs only after a successful connect, making folder the base remote path that later
        // relative operations use.
        _sftp.setRemotePath(folder)
    }

    /**
     * Returns an empty list when the server reports DirectoryNotFound. Other IPWorks errors are
     * rethrown, and any other exception becomes FtpListFilesException.
     */
    suspend fun getFiles(directory: String? = null): List<DirEntry> {
        return withContext(Dispatchers.IO) {
            try {
                // The remote file is cleared so a name left by an earlier upload or download does
                // not narrow the listing.
                _sftp.setRemoteFile("")
                if (directory != null){
                    // This remote path stays set after the call, so later uploads and downloads
                    // resolve against it.
                    _sftp.setRemotePath(directory)
                }
                _sftp.listDirectory()
                _sftp.dirList.toList()
            } catch (e: IPWorksSFTPException) {
                if (e.message?.contains("DirectoryNotFound") == true){
                    emptyList()
                }else{
                    throw e
                }
            } catch (ex: Exception) {
                throw FtpListFilesException()
            }
        }
    }

    /**
     * Files go to the current remote path under their bare names, overwriting existing ones, and
     * progress covers the whole batch.
     */
    suspend fun uploadFiles(filePaths: List<String>, callback: (Int) -> Unit) {
        withContext(Dispatchers.IO ) {
            // Progress is measured against the summed local sizes, read once before any transfer
            // starts.
            val totalSize = filePaths.sumOf { File(it).length() }

            val bytesTransferredPerFile = mutableMapOf<String, Long>()
            var currentPercent = 0

            _sftp.addSftpEventListener(object : SftpEventListener() {
                override fun transfer(sftpTransferEvent: SftpTransferEvent?) {
                    if (sftpTransferEvent == null) return

                    val remoteFile = sftpTransferEvent.remoteFile
                    // Events report a running total per file, so the latest value replaces the old
                    // one rather than being added. With files of 300 and 700 bytes, the first done
                    // plus 200 of the second gives 500 of 1000, so 50.
                    bytesTransferredPerFile[remoteFile] = sftpTransferEvent.bytesTransferred

                    val totalBytesTransferred = bytesTransferredPerFile.values.sum()
                    val percentage = (totalBytesTransferred.toDouble() / totalSize.toDouble() * 100).toInt()
                    // The callback fires only when the whole-number percent rises, so repeated
                    // events within one percent are dropped.
                    if (percentage > currentPercent)
                    {
                        callback(percentage)
                        currentPercent = percentage
                    }
                }
            })

            filePaths.forEach { filePath ->
                _sftp.localFile = filePath

                val file = File(filePath)
                _sftp.remoteFile = file.name

                _sftp.setOverwrite(true)

                Log.i("GSFLOG_TEST", "Uploading $filePath")
                _sftp.upload()
            }
        }
    }

    suspend fun downloadFile(remoteDirectory: String, remoteFileName: String, localFilePath: String) {
        withContext(Dispatchers.IO ) {
            // use closes the local stream after download returns or throws, and the remote path
            // stays set to remoteDirectory afterwards.
            FileOutputStream(localFilePath).use { outputStream ->
                _sftp.setRemotePath(remoteDirectory)
                _sftp.setRemoteFile(remoteFileName)
                _sftp.setDownloadStream(outputStream)
                _sftp.download()
            }
        }
    }

    /**
     * Progress is reported as bytes done against the size from the listing. The callback returns
     * true to cancel the transfer, and a null callback never cancels.
     */
    suspend fun downloadFile(remoteDirectory: String,
                             remoteFile: DirEntry,
                             localFilePath: String,
                             progressCallback: ((Long, Long) -> Boolean)?
    ) {
        withContext(Dispatchers.IO) {
            val listener =
                object : SftpEventListener() {
                override fun transfer(event: SftpTransferEvent?) {
                    event!!.cancel =
                        progressCallback?.invoke(event.bytesTransferred, remoteFile.fileSize) ?: false
                }
            }

            _sftp.addSftpEventListener(listener)

            try {
                FileOutputStream(localFilePath).use { outputStream ->
                    _sftp.setRemotePath(remoteDirectory)
                    _sftp.setRemoteFile(remoteFile.fileName)
                    _sftp.setDownloadStream(outputStream)
                    _sftp.download()
                }
            }
            finally {
                // Removing the listener in finally keeps this callback from firing on later
                // transfers through the shared session.
                _sftp.removeSftpEventListener(listener)
            }
        }
    }

    /**
     * Returns the entry only when it exists and its time differs from the time stored for the last
     * machines transfer, so an unchanged file yields null.
     */
    suspend fun getMachinesBasemapFile(ftpFiles: List<DirEntry>) : DirEntry? {
        return withContext(Dispatchers.IO) {
            val machinesBasemapFile = ftpFiles.firstOrNull { it.fileName == "machines.basemap" }
            if (machinesBasemapFile == null) {
                return@withContext null
            } else if (AppSettings.instance.lastTransferMachinesBasemapTimeStamp == machinesBasemapFile.fileTime) {
                return@withContext null
            }

            return@withContext machinesBasemapFile
        }
    }

    suspend fun downloadMap(map: DirEntry, progressCallback: ((Long, Long) -> Boolean)? = null) {
        withContext(Dispatchers.IO) {
            val mapPath = Paths.get(StorageManager.mapsPath, map.fileName)
            val mapFile = File(mapPath.toAbsolutePath().toString())

            // An existing local copy is moved into the archive folder, not overwritten, before the
            // new file is downloaded.
            if (mapFile.exists()) {
                val formatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                    .withZone(ZoneId.systemDefault())

                val now = Calendar.getInstance().toInstant()
                val datetimeSuffix = formatter.format(now)

                val mapArchivePath = Paths.get(StorageManager.mapsArchivePath, "${datetimeSuffix}_${map.fileName}")
                var mapArchiveFile = File(mapArchivePath.toAbsolutePath().toString())
                var counter = 2

                // On a name clash, a counter starting at 2 is added before the extension: the
                // first name is stamp_area.basemap, then stamp_area_2.basemap,
                // stamp_area_3.basemap.
                while (mapArchiveFile.exists()) {
                    val archivePath = Paths.get(StorageManager.mapsArchivePath, "${datetimeSuffix}_${mapFile.nameWithoutExtension}_${counter}.${mapFile.extension}")
                    mapArchiveFile = File(archivePath.toAbsolutePath().toString())
                    counter++
                }

                mapFile.renameTo(mapArchiveFile)
            }

            val destinationPath = Paths.get(StorageManager.mapsPath, map.fileName).toAbsolutePath().toString()
            // The download reads from the shared maps folder, whatever remote path was set before
            // this call.
            downloadFile(MAPS_FOLDER, map, destinationPath, progressCallback)
        }
    }

    /**
     * Only basemaps are filtered by portal metadata; tiles and GeoPDF return every matching file
     * in the maps folder.
     */
    suspend fun getMaps(mapType: MapType): List<DirEntry> {
        return when(mapType) {
            MapType.Basemap -> {
                getBasemaps()
            }
            MapType.Tiles -> {
                getTiles()
            }
            MapType.GeoPDF -> {
                getGeoPDF()
            }
        }
    }

    /**
     * Returns the newest allowed basemap unless it matches the last auto-downloaded map on name,
     * size and timestamp. A difference in any of the three triggers a download.
     */
    suspend fun getMapToAutoUpdateIfNeeded(): DirEntry? {
        val basemaps = getBasemaps()

        val metadata = metadata ?: PortailMetadataManager.getMetadata()

        if (metadata == null) {
            return null
        }

        // getBasemaps keeps getMapFiles' order, newest first.
        val basemapToDownload = basemaps.firstOrNull() ?: return null

        val lastAutoDownloadedMap = AppSettings.instance.lastAutoDownloadedMap

        // With no earlier auto-download on record, the newest basemap is always chosen.
        if (lastAutoDownloadedMap == null) {
            return basemapToDownload
        }

        if (lastAutoDownloadedMap.name == basemapToDownload.fileName &&
            lastAutoDownloadedMap.size == basemapToDownload.fileSize &&
            lastAutoDownloadedMap.timestamp == basemapToDownload.fileTime) {
            return null
        }

        return basemapToDownload
    }

    /**
     * Without metadata or machines, every basemap on the server is returned. When metadata lists
     * machines but none matches this device, the list is empty.
     */
    private suspend fun getBasemaps(): List<DirEntry> {
        val ftpBasemaps = getMapFiles(MapType.Basemap)

        // Metadata is refreshed through this same session before the cached or stored copy is
        // read.
        PortailMetadataManager.downloadMetadata(this)
        val metadata = metadata ?: PortailMetadataManager.getMetadata()

        if (metadata == null || metadata.machines.isEmpty()) {
            return ftpBasemaps
        }

        val machine = PortailMetadataManager.getCorrespondingMachine(metadata) ?: return emptyList()

        // Names match file names without extension, ignoring case, so a metadata entry nord keeps
        // Nord.basemap.
        val basemapsOfCategory = metadata.basemaps.filter { it.category == machine.category }

        // Filter basemaps for their category
        val categoryBasemaps = ftpBasemaps.filter { ftpBasemap ->
            basemapsOfCategory.any { basemap -> basemap.name.equals(File(ftpBasemap.fileName).nameWithoutExtension, true) }
        }

        // The sector filter applies to the category result, so a kept file must match the device
        // machine on both category and sector.
        val basemapsOfSector = metadata.basemaps.filter { it.sector == machine.sector }

        // filter previously filtered basemaps to only keep those corresponding to the sector
        val sectorBasemaps = categoryBasemaps.filter { categoryBasemapDirEntry ->
            basemapsOfSector.any { basemap -> basemap.name.equals(File(categoryBasemapDirEntry.fileName).nameWithoutExtension, true) }
        }

        // Update instance metadata
        this.metadata = metadata

        return sectorBasemaps
    }

    private suspend fun getTiles(): List<DirEntry> {
        return getMapFiles(MapType.Tiles)
    }

    private suspend fun getGeoPDF(): List<DirEntry> {
        return getMapFiles(MapType.GeoPDF)
    }

    /**
     * Listing through getFiles leaves the remote path at the maps folder for later calls.
     */
    private suspend fun getMapFiles(mapType: MapType): List<DirEntry> {
        val files = getFiles(MAPS_FOLDER)

        val mapFiles = files.filter {
            if (it.isDir) return@filter false
            it.fileName.endsWith(mapType.fileExtension, ignoreCase = true)
        }

        // Sorting newest first depends on fileTime having the MM/dd/yyyy HH:mm:ss form; a value
        // that cannot be parsed throws ParseException.
        return mapFiles.sortedByDescending { SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(it.fileTime) }
    }

    /**
     * Exceptions are logged and not rethrown, so close can run from the failed constructor and
     * from use blocks without hiding the original error.
     */
    override fun close() {
        try {
            WifiDirectHost.resumePeerDiscovery()
            _sftp.connected = false
            _sftp.dispose()
            Log.i("GSFLOG_TEST", "_sftp.dispose()")
        } catch (e: Exception) {
            ExceptionManager.logException(e)
        }
    }
}
