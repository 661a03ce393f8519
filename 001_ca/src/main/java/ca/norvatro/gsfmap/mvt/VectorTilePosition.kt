package ca.norvatro.gsfmap.mvt

/**
 * Position of a tile in a tile file: column, row (counted from the top, as mapsforge does) and zoom.
 */
data class VectorTilePosition(val x: Int, val y: Int, val zoom: Byte)
