// Stand-in for ipworkssftp.SftpEventListener of /n software's IPWorks SFTP (a commercial library no registry
// serves): the events Sftp (this folder) raises. Sftp raises transfer() during upload() and download(); the
// other events are declared because the app's SftpEventListener implements them all.
package ipworkssftp

interface SftpEventListener {
    fun connected(arg: SftpConnectedEvent?)
    fun connectionStatus(arg: SftpConnectionStatusEvent?)
    fun dirList(arg: SftpDirListEvent?)
    fun disconnected(arg: SftpDisconnectedEvent?)
    fun endTransfer(arg: SftpEndTransferEvent?)
    fun error(arg: SftpErrorEvent?)
    fun log(arg: SftpLogEvent?)
    fun SSHCustomAuth(arg: SftpSSHCustomAuthEvent?)
    fun SSHKeyboardInteractive(arg: SftpSSHKeyboardInteractiveEvent?)
    fun SSHServerAuthentication(arg: SftpSSHServerAuthenticationEvent?)
    fun SSHStatus(arg: SftpSSHStatusEvent?)
    fun startTransfer(arg: SftpStartTransferEvent?)
    fun transfer(arg: SftpTransferEvent?)
}
