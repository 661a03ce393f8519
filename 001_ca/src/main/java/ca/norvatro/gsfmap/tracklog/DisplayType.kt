package ca.norvatro.gsfmap.tracklog

enum class DisplayType(val value: Int) {
    Line(0),
    Point(1);

    companion object {
        /**
         * Throws NoSuchElementException when no entry has this value.
         */
        fun fromInt(value: Int) = DisplayType.entries.first { it.value == value }
    }
}
