/*
 * List callback that ignores its argument, for callers needing no result.
 */
package ca.norvatro.gsflog

private object EmptyListCallback : (List<String>) -> Unit { override fun invoke(ignored : List<String>) { } }
