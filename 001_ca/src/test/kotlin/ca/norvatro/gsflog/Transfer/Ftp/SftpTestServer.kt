package ca.norvatro.gsflog.Transfer.Ftp

import android.app.KeyguardManager
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import ca.norvatro.gsflog.Settings.AppSettings
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An SFTP server on 127.0.0.1 (Apache MINA sshd) serving a temporary folder, which the app's FTP settings point at. */
class SftpTestServer : Closeable {
    val root: File = Files.createTempDirectory("sftp-root").toFile()
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        subsystemFactories = listOf(SftpSubsystemFactory())
        fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        start()
    }

    /** Sets FtpAddress/FtpPort/FtpUser/FtpPassword/FtpFolder to this server (the folder is made on it). */
    fun pointSettingsHere(folder: String = "/", password: String = PASSWORD) {
        File(root, folder).mkdirs()
        AppSettings.instance.ftpAddress = "127.0.0.1"
        AppSettings.instance.ftpPort = server.port
        AppSettings.instance.ftpUser = USER
        AppSettings.instance.ftpPassword = password
        AppSettings.instance.ftpFolder = folder
    }

    fun file(path: String): File = File(root, path).also { it.parentFile!!.mkdirs() }

    override fun close() {
        server.stop(true)
        root.deleteRecursively()
    }

    companion object {
        const val USER = "machine"
        const val PASSWORD = "s3cret"

        /**
         * Activities as on a device: each with its own display-bound context (SettingsActivity reads display.cutout), and a
         * locked keyguard, since FullScreenActivity's requestDismissKeyguard(activity, null) otherwise gets Robolectric's
         * answer through the null callback.
         */
        fun prepareActivities() {
            System.setProperty("robolectric.createActivityContexts", "true")
            val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)
            shadowOf(keyguard).setKeyguardLocked(true)
        }

        /** Runs block off the main thread while the test thread runs the main looper, so Dispatchers.Main work proceeds. */
        fun <T> runPumpingMainLooper(timeoutMs: Long = 30_000, block: suspend CoroutineScope.() -> T): T {
            val deferred = CoroutineScope(Dispatchers.IO).async(block = block)
            waitUntil(timeoutMs) { deferred.isCompleted }
            return runBlocking { deferred.await() }
        }

        /** Runs the main looper until condition holds. */
        fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /** A portail.metadata SQLite file: sectors, categories, basemaps, machines. */
        fun writeMetadata(file: File, basemaps: List<Triple<String, Int, Int>>, machines: List<Pair<String, String>>, machineCategory: Int, machineSector: Int) {
            file.delete()
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                db.execSQL("CREATE TABLE Sectors(ID INTEGER, Name TEXT)")
                db.execSQL("CREATE TABLE Categories(ID INTEGER, Name TEXT)")
                db.execSQL("CREATE TABLE Basemaps(Name TEXT, Type TEXT, CategoryID INTEGER, SectorID INTEGER)")
                db.execSQL("CREATE TABLE Machines(Name TEXT, ID TEXT, CategoryID INTEGER, SectorID INTEGER)")
                for (id in 1..2) {
                    db.execSQL("INSERT INTO Sectors VALUES(?, ?)", arrayOf(id, "Sector $id"))
                    db.execSQL("INSERT INTO Categories VALUES(?, ?)", arrayOf(id, "Category $id"))
                }
                basemaps.forEach { (name, category, sector) ->
                    db.execSQL("INSERT INTO Basemaps VALUES(?, 'Vector', ?, ?)", arrayOf(name, category, sector))
                }
                machines.forEach { (name, id) ->
                    db.execSQL("INSERT INTO Machines VALUES(?, ?, ?, ?)", arrayOf(name, id, machineCategory, machineSector))
                }
            }
        }
    }
}
