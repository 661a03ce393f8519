/*
 * Holds the host, port, login, remote folder and client name needed to open a transfer connection,
 * and builds them from a plain-text password file. fromPWDFile reads every line of the file into a
 * list, rejects files with fewer than five lines, then maps the first five lines to fields by
 * position. The password line is passed through Encryption.decodeString before it is stored. The
 * class is serializable, so a built config can be kept or passed on as data.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import ca.norvatro.gsflibrary.Encryption
import ca.norvatro.gsflibrary.Exception.ApplicationException
import ca.norvatro.gsflog.Application
import ca.norvatro.gsflog.R
import kotlinx.serialization.Serializable
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

@Serializable
internal data class FtpConfig(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val folder: String,
    val clientName: String,
) {
    companion object {
        // Line layout: host, port, user, encoded password, folder; the client name is the file's base name.
        @Throws(ApplicationException::class, IOException::class)
        fun fromPWDFile(pwdFilePath: String): FtpConfig {
            val file = File(pwdFilePath)
            val lines = mutableListOf<String>()
            // Both readers are closed by use even if reading throws, and lines keep file order so
            // the indexes below match the layout.
            FileInputStream(file).use { uis ->
                BufferedReader(InputStreamReader(uis)).use { br ->
                    var line = br.readLine()
                    while (line != null) {
                        lines.add(line)
                        line = br.readLine()
                    }
                }
            }
            // Only a count below five fails here; extra lines past the fifth are ignored.
            if (lines.size < 5) {
                throw ApplicationException(
                    Application.getApplicationContext().getString(R.string.ftp_config_file_format_invalid)
                )
            }
            // A non-numeric port line throws NumberFormatException from toInt; clientName comes
            // from the path, so /data/site1.pwd gives site1.
            return FtpConfig(
                host = lines[0],
                port = lines[1].toInt(),
                user = lines[2],
                password = Encryption.decodeString(lines[3]),
                folder = lines[4],
                clientName = file.nameWithoutExtension,
            )
        }
    }
}
