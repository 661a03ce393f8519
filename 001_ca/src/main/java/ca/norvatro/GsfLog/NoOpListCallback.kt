/*
 * Takes a list of strings and ignores it, as one shared singleton.
 */
package ca.norvatro.gsflog

object NoOpListCallback : (List<String>) -> Unit {
    override fun invoke(list: List<String>) {
        // Nothing
    }
}
