package ca.norvatro.gsfmap.geopackage

import ca.norvatro.gsfmap.Feature
import mil.nga.sf.Geometry

/**
 * A feature of one of the app's GeoPackage tables; id is null until it is stored.
 */
class GeopackageFeature internal constructor(
    private val table: GeopackageFeatureTable,
    var id: Long?,
    geometry: Geometry,
    override val attributes: MutableMap<String, Any?>
) : Feature(table.layerName, geometry, attributes) {
    var color: GeopackageManager.Color?
        get() = (attributes[table.colorField] as? String)?.let { GeopackageManager.Color.fromCode(it) }
        set(value) {
            attributes[table.colorField] = value?.code
        }

    fun update() = table.updateFeature(this)

    fun delete() {
        id?.let { table.deleteFeatures(listOf(it)) }
    }
}
