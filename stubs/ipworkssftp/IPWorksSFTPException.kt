// Stand-in for ipworkssftp.IPWorksSFTPException of /n software's IPWorks SFTP (a commercial library no registry
// serves). Sftp (this folder) throws it with the message words its callers test: "DirectoryNotFound",
// "FileNotFound", "timeout", "Password authentication failed".
package ipworkssftp

class IPWorksSFTPException(message: String, cause: Throwable? = null) : Exception(message, cause)
