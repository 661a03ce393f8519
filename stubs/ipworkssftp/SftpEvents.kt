// Stand-in for the event classes of /n software's IPWorks SFTP (a commercial library no registry serves), as
// SftpEventListener (this folder) names them. Only the transfer event carries data: the remote file, the bytes
// moved so far for that file, and cancel, which the listener sets to stop the transfer.
package ipworkssftp

class SftpTransferEvent(val remoteFile: String, val bytesTransferred: Long) {
    var cancel: Boolean = false
}

class SftpConnectedEvent
class SftpConnectionStatusEvent
class SftpDirListEvent
class SftpDisconnectedEvent
class SftpEndTransferEvent
class SftpErrorEvent
class SftpLogEvent
class SftpSSHCustomAuthEvent
class SftpSSHKeyboardInteractiveEvent
class SftpSSHServerAuthenticationEvent
class SftpSSHStatusEvent
class SftpStartTransferEvent
