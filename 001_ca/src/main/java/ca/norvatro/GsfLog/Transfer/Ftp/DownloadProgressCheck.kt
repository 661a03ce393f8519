/*
 * Progress predicate over two Long values that returns false for any input pair.
 */
package ca.norvatro.gsflog.Transfer.Ftp

object DownloadProgressCheck : (Long, Long) -> Boolean {
	override fun invoke(size: Long, total: Long): Boolean =
		false
}
