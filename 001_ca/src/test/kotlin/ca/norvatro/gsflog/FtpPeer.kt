package ca.norvatro.gsflog

import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtpReply
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.impl.DefaultFtpServer
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.robolectric.Shadows.shadowOf

/**
 * An FTP server on 127.0.0.1 (Apache FtpServer) standing in for the GSF device or the GSF update FTP: anonymous
 * login into [home], writable, the files this machine sends kept in [received] (its folder incoming) apart from those
 * offered. It answers the SITE commands (EXPECTINGFILES with 200 when [expectingFiles], else 502) and keeps them in
 * [siteCommands]; RETR of [unreadable] is refused.
 */
class FtpPeer(val home: File, private val expectingFiles: Boolean = false, private val unreadable: String? = null) : AutoCloseable {
    val siteCommands = CopyOnWriteArrayList<String>()
    val received = File(home, "incoming").apply { mkdirs() }
    private val server: DefaultFtpServer
    val port: Int

    init {
        val users = PropertiesUserManagerFactory().createUserManager()
        users.save(BaseUser().apply {
            name = "anonymous"
            homeDirectory = home.absolutePath
            authorities = listOf(WritePermission())
        })
        val factory = FtpServerFactory()
        factory.userManager = users
        factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0; idleTimeout = 30 }.createListener())
        factory.ftplets = hashMapOf<String, org.apache.ftpserver.ftplet.Ftplet>("peer" to object : DefaultFtplet() {
            override fun beforeCommand(session: FtpSession, request: FtpRequest): FtpletResult? {
                if (request.command == "SITE") {
                    siteCommands += request.argument
                    val accepted = request.argument != "EXPECTINGFILES" || expectingFiles
                    session.write(DefaultFtpReply(if (accepted) 200 else 502, request.argument))
                    return FtpletResult.SKIP
                }
                if (request.command == "RETR" && request.argument == unreadable) {
                    session.write(DefaultFtpReply(550, "Cannot read ${request.argument}"))
                    return FtpletResult.SKIP
                }
                return super.beforeCommand(session, request)
            }
        })
        server = factory.createServer() as DefaultFtpServer
        server.start()
        port = server.getListener("default").port
    }

    override fun close() = server.stop()
}

/** Runs the main looper's due tasks while the app's other threads work, until [condition] holds; fails after [timeoutMillis]. */
fun runMainLooperUntil(timeoutMillis: Long = 90_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
