/*
 * Message-less exception type; catch sites can identify it only by class.
 */
package ca.norvatro.gsflog.Transfer.Ftp

class FtpFolderException : Exception()
