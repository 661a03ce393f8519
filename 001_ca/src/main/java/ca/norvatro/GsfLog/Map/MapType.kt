/*
 * Kinds of map file, each paired with the file extension it uses.
 */
package ca.norvatro.gsflog.Map

enum class MapType(val fileExtension:String) {
    Basemap(".basemap"),
    Tiles(".tiles"),
    GeoPDF(".geopdf")
}
