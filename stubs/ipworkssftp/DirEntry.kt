// Stand-in for ipworkssftp.DirEntry of /n software's IPWorks SFTP (a commercial library no registry serves):
// one entry of Sftp.dirList. fileTime is the modification time, local time, in "MM/dd/yyyy HH:mm:ss", the form
// its callers parse.
package ipworkssftp

class DirEntry(val fileName: String, val fileSize: Long, val fileTime: String, val isDir: Boolean)
