/*
 * Exception type with no message or cause, told apart only by class.
 */
package ca.norvatro.gsflog.Transfer.Ftp

class FtpConnectionException : Exception()
