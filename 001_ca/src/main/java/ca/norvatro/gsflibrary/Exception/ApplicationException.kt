/*
 * Exception type that carries only a message, with no cause.
 */
package ca.norvatro.gsflibrary.Exception

class ApplicationException(message: String) : Exception(message)
