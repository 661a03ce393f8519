/*
 * Map orientation modes stored as ints; fromInt throws NoSuchElementException when no entry
 * matches.
 */
package ca.norvatro.gsflog.Map

enum class MapOrientation(val value: Int) {
    North(0),
    Direction(1);

    companion object {
        fun fromInt(value: Int) = MapOrientation.entries.first { it.value == value }
    }
}
