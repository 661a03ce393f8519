package ca.norvatro.gsfmap.symbology

/**
 * The line from the position to the go-to target: blue, dashed.
 */
class GotoSymbol private constructor() : MeasureSymbol(intArrayOf(0, 0, 255, 255), "esriSLSDash") {
    companion object {
        val instance = GotoSymbol()
    }
}
