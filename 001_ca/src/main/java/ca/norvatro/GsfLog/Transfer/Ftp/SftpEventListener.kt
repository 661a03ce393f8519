/*
 * Gives every callback of the ipworkssftp listener interface an empty body, so a subclass
 * overrides only the events it needs. Because the class is open and each method does nothing, an
 * instance used as is drops all events, errors included. Event parameters are nullable to match
 * the library's interface.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import ipworkssftp.SftpConnectedEvent
import ipworkssftp.SftpConnectionStatusEvent
import ipworkssftp.SftpDirListEvent
import ipworkssftp.SftpDisconnectedEvent
import ipworkssftp.SftpEndTransferEvent
import ipworkssftp.SftpErrorEvent
import ipworkssftp.SftpLogEvent
import ipworkssftp.SftpSSHCustomAuthEvent
import ipworkssftp.SftpSSHKeyboardInteractiveEvent
import ipworkssftp.SftpSSHServerAuthenticationEvent
import ipworkssftp.SftpSSHStatusEvent
import ipworkssftp.SftpStartTransferEvent
import ipworkssftp.SftpTransferEvent

/**
 * The suppression silences the inspection that flags empty method bodies, which every override
 * here has.
 */
@Suppress("EmptyMethod")
open class SftpEventListener : ipworkssftp.SftpEventListener {
    override fun connected(arg: SftpConnectedEvent?) {}
    override fun connectionStatus(arg: SftpConnectionStatusEvent?) {}
    override fun dirList(arg: SftpDirListEvent?) {}
    override fun disconnected(arg: SftpDisconnectedEvent?) {}
    override fun endTransfer(arg: SftpEndTransferEvent?) {}
    /**
     * Error events are discarded unless a subclass overrides this.
     */
    override fun error(arg: SftpErrorEvent?) {}
    override fun log(arg: SftpLogEvent?) {}
    override fun SSHCustomAuth(arg: SftpSSHCustomAuthEvent?) {}
    override fun SSHKeyboardInteractive(arg: SftpSSHKeyboardInteractiveEvent?) {}
    override fun SSHServerAuthentication(arg: SftpSSHServerAuthenticationEvent?) {}
    override fun SSHStatus(arg: SftpSSHStatusEvent?) {}
    override fun startTransfer(arg: SftpStartTransferEvent?) {}
    override fun transfer(arg: SftpTransferEvent?) {}
}
