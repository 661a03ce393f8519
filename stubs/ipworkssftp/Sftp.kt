// Stand-in for ipworkssftp.Sftp of /n software's IPWorks SFTP (a commercial library no registry serves), with
// only the members the app calls. The work is handed on to JSch (com.github.mwiede:jsch): connected = true opens
// an SSH session with password authentication and an "sftp" channel; remote paths are those of that channel.
// The runtime licence string is kept and not checked: this stand-in has no licence of its own.
package ipworkssftp

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.SftpProgressMonitor
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date

class Sftp {
    private var _runtimeLicense = ""
    private val _config = mutableMapOf<String, String>()
    private val _listeners = mutableListOf<SftpEventListener>()
    private var _session: Session? = null
    private var _channel: ChannelSftp? = null
    private var _overwrite = false
    private var _downloadStream: OutputStream? = null

    /** Seconds allowed for connecting and for each reply of the server. */
    var timeout: Int = 60
    var sshHost: String = ""
    var sshPort: Int = 22
    var sshUser: String = ""
    var sshPassword: String = ""
    var localFile: String = ""
    var dirList: List<DirEntry> = emptyList()
        private set

    /** The file, relative to the remote path, that upload, download and listDirectory work on; "" is the remote path itself. */
    var remoteFile: String = ""
        @JvmName("assignRemoteFile") set

    fun setRemoteFile(remoteFile: String) {
        this.remoteFile = remoteFile
    }

    var connected: Boolean
        get() = _session?.isConnected == true
        set(value) = if (value) connect() else disconnect()

    fun setRuntimeLicense(license: String) {
        _runtimeLicense = license
    }

    /** Takes "Name=Value"; the name read here is SSHAcceptAnyServerHostKey. */
    fun config(setting: String) {
        val (name, value) = setting.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        _config[name] = value
    }

    fun setOverwrite(overwrite: Boolean) {
        _overwrite = overwrite
    }

    fun setDownloadStream(stream: OutputStream) {
        _downloadStream = stream
    }

    fun addSftpEventListener(listener: SftpEventListener) {
        _listeners.add(listener)
    }

    fun removeSftpEventListener(listener: SftpEventListener) {
        _listeners.remove(listener)
    }

    /** Changes the remote working directory; null or "" keeps the current one (the user's home after connecting). */
    fun setRemotePath(remotePath: String?) {
        if (!remotePath.isNullOrEmpty()) sftp("DirectoryNotFound") { cd(remotePath) }
    }

    fun listDirectory() {
        val format = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
        dirList = sftp("DirectoryNotFound") { ls(remoteFile.ifEmpty { "." }) }
            .filter { it.filename != "." && it.filename != ".." }
            .map { DirEntry(it.filename, it.attrs.size, format.format(Date(it.attrs.mTime * 1000L)), it.attrs.isDir) }
    }

    fun upload() {
        sftp("FileNotFound") {
            if (!_overwrite && runCatching { stat(remoteFile) }.isSuccess)
                throw IPWorksSFTPException("File already exists: $remoteFile")
            ProgressMonitor().also { put(localFile, remoteFile, it, ChannelSftp.OVERWRITE) }.throwIfCancelled()
        }
    }

    fun download() {
        sftp("FileNotFound") { ProgressMonitor().also { get(remoteFile, _downloadStream, it) } }.throwIfCancelled()
    }

    fun dispose() {
        disconnect()
        _listeners.clear()
    }

    private fun connect() {
        try {
            val session = JSch().getSession(sshUser, sshHost, sshPort)
            session.setPassword(sshPassword.toByteArray())
            session.setConfig("PreferredAuthentications", "password")
            session.setConfig("StrictHostKeyChecking", if (_config["SSHAcceptAnyServerHostKey"].equals("true", true)) "no" else "yes")
            session.timeout = timeout * 1000
            session.connect(timeout * 1000)
            _session = session
            _channel = (session.openChannel("sftp") as ChannelSftp).apply { connect(timeout * 1000) }
        } catch (e: JSchException) {
            disconnect()
            throw when {
                e.message?.startsWith("Auth") == true -> IPWorksSFTPException("Password authentication failed: ${e.message}", e)
                else -> translate(e, e.message)
            }
        }
    }

    private fun disconnect() {
        _channel?.disconnect()
        _session?.disconnect()
        _channel = null
        _session = null
    }

    /** Runs block on the open channel; an SFTP "no such file" becomes an IPWorksSFTPException named notFound. */
    private fun <T> sftp(notFound: String, block: ChannelSftp.() -> T): T {
        val channel = _channel ?: throw IPWorksSFTPException("Not connected")
        try {
            return channel.block()
        } catch (e: SftpException) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) throw IPWorksSFTPException("$notFound: ${e.message}", e)
            throw translate(e, e.message)
        }
    }

    private fun translate(e: Exception, message: String?): IPWorksSFTPException {
        var cause: Throwable? = e
        while (cause != null && cause !is SocketTimeoutException) cause = cause.cause
        return if (cause != null || message?.contains("timeout", true) == true)
            IPWorksSFTPException("Connection timeout: $message", e.cause ?: e)
        else
            IPWorksSFTPException(message ?: e.toString(), e.cause ?: e)
    }

    /** Raises a transfer event for each block moved; a listener that sets cancel stops the transfer. */
    private inner class ProgressMonitor : SftpProgressMonitor {
        private var _bytes = 0L
        private var _cancelled = false

        override fun init(op: Int, src: String?, dest: String?, max: Long) {}

        override fun count(count: Long): Boolean {
            _bytes += count
            val event = SftpTransferEvent(remoteFile, _bytes)
            _listeners.toList().forEach { it.transfer(event) }
            _cancelled = event.cancel
            return !_cancelled
        }

        override fun end() {}

        fun throwIfCancelled() {
            if (_cancelled) throw IPWorksSFTPException("Transfer cancelled: $remoteFile")
        }
    }
}
