/*
 * Wraps one feature table of the app's GeoPackage in a FeatureDao and an NGA FeatureTableIndex.
 * Reads turn each row into a GeopackageFeature through toFeature, which drops the key and geometry
 * columns from the attributes, parses text dates and converts the geometry to WGS84. Writes run
 * through the same DAO and keep the index in step: each inserted row is indexed, each deleted id
 * is unindexed, and deleteAllFeatures re-indexes. The @Synchronized methods serialise on the
 * instance, so reads and writes on one table never overlap.
 */
package ca.norvatro.gsfmap.geopackage

import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.IFeatureDataSource
import ca.norvatro.gsfmap.symbology.Symbology
import mil.nga.geopackage.BoundingBox
import mil.nga.geopackage.GeoPackage
import mil.nga.geopackage.db.DateConverter
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.extension.nga.index.FeatureTableIndex
import mil.nga.geopackage.features.user.FeatureDao
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.geom.GeoPackageGeometryData
import mil.nga.proj.ProjectionConstants
import mil.nga.sf.Polygon
import mil.nga.sf.Point
import mil.nga.sf.LinearRing

/**
 * One feature table of the app's GeoPackage. Geometries are stored in Web Mercator: features
 * read from the table are handed out in WGS84, while createFeature takes the stored (Web
 * Mercator) geometry as is.
 */
class GeopackageFeatureTable(
    val geopackage: GeoPackage,
    val layerName: String,
    val layerStyle: Symbology.GsfLayerStyle
) : IFeatureDataSource {
    /**
     * One attribute to be written; its value can be set until the feature is saved.
     */
    class Attribute(val name: String, var value: Any?)

    val featureDao: FeatureDao = geopackage.getFeatureDao(layerName)
    /**
     * The index is built on construction if the table has none yet, because
     * getFeatures(boundingBox) queries it; on a large unindexed table the first construction
     * therefore does the whole indexing pass.
     */
    val featureTableIndex = FeatureTableIndex(geopackage, featureDao).also { if (!it.isIndexed) it.index() }

    /** The spatial reference of the geometries handed out (WGS84). */
    val wkid = ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM
    /**
     * For tables created by GeopackageManager this is OBJECTID.
     */
    val objectIDField: String get() = featureDao.idColumnName

    /** The column holding the colour code: COLOR in tracklog tables, COULEUR elsewhere. */
    internal val colorField = if (featureDao.table.hasColumn("COLOR")) "COLOR" else "COULEUR"

    /**
     * An empty where becomes null in getFeatures, so every row is returned.
     */
    val features: List<GeopackageFeature> get() = getFeatures("", arrayOf())

    fun getFeatures(where: String): List<GeopackageFeature> = getFeatures(where, arrayOf())

    @Synchronized
    fun getFeatures(where: String, args: Array<String>): List<GeopackageFeature> =
        featureDao.query(where.ifEmpty { null }, args).use { cursor -> cursor.map { toFeature(it) } }

    /**
     * Features whose geometry intersects the WGS84 box.
     */
    @Synchronized
    override fun getFeatures(boundingBox: BoundingBox): List<Feature> {
        // The WGS84 query box as a polygon whose ring is closed by repeating its first corner,
        // used below for the exact test.
        val box = Polygon(LinearRing(listOf(
            Point(boundingBox.minLongitude, boundingBox.minLatitude), Point(boundingBox.maxLongitude, boundingBox.minLatitude),
            Point(boundingBox.maxLongitude, boundingBox.maxLatitude), Point(boundingBox.minLongitude, boundingBox.maxLatitude),
            Point(boundingBox.minLongitude, boundingBox.minLatitude)
        )))
        // The index is queried in Web Mercator and returns the rows whose envelopes meet the box;
        // the intersects filter then drops those whose actual WGS84 geometry misses it, such as a
        // diagonal line whose envelope only touches a corner.
        return featureTableIndex.queryFeatures(Geometry.wgs84ToWebMercator(boundingBox)).use { cursor ->
            cursor.map { toFeature(it) }
        }.filter { Geometry.intersects(it.geometry, box) }
    }

    /**
     * Reads only the id column; where is passed to the DAO as given.
     */
    fun getFeatureIDs(where: String, args: Array<String>): Iterable<Long> =
        featureDao.query(arrayOf(featureDao.idColumnName), where, args).use { cursor -> cursor.map { it.id } }

    private fun toFeature(row: FeatureRow): GeopackageFeature {
        val attributes = mutableMapOf<String, Any?>()
        for (column in row.columns.columns) {
            // The key is carried in GeopackageFeature.id, and the geometry is carried separately,
            // so neither appears in the attribute map.
            if (column.isPrimaryKey || column.isGeometry) continue
            var value = row.getValue(column.name)
            // DATE and DATETIME columns hold text in the file; they are parsed to dates here, and
            // values of any other type pass unchanged.
            if (value is String && (column.dataType == GeoPackageDataType.DATETIME || column.dataType == GeoPackageDataType.DATE))
                value = DateConverter.converter(column.dataType).dateValue(value)
            attributes[column.name] = value
        }
        return GeopackageFeature(this, row.id, Geometry.webMercatorToWgs84(row.geometryValue), attributes)
    }

    /**
     * A new feature, not yet stored, with a stored-CRS (Web Mercator) geometry.
     */
    fun createFeature(geometry: mil.nga.sf.Geometry, attributes: Map<String, Any>): GeopackageFeature =
        GeopackageFeature(this, null, geometry, attributes.toMutableMap())

    fun addFeature(feature: GeopackageFeature) = addFeatures(listOf(feature))

    @Synchronized
    fun addFeatures(features: List<GeopackageFeature>) {
        featureDao.beginTransaction()
        try {
            for (feature in features) {
                val row = featureDao.newRow()
                // The geometry is stored as it is under the table's SRS, so it must already be in
                // Web Mercator, as the geometries of features from createFeature are.
                row.geometry = GeoPackageGeometryData.create(featureDao.geometryColumns.srsId, feature.geometry)
                for ((name, value) in feature.attributes)
                    // Attributes that have no matching column are skipped without error.
                    if (row.hasColumn(name)) row.setValue(name, value)
                // The row id returned by insert becomes the feature's id, so that update and
                // delete can find the row afterwards.
                feature.id = featureDao.insert(row)
                // The new row is indexed inside the same transaction as the insert.
                featureTableIndex.index(row)
            }
            featureDao.endTransaction(true)
        } catch (e: Exception) {
            // Any failure rolls back every insert of this call and is rethrown.
            featureDao.endTransaction(false)
            throw e
        }
    }

    /**
     * Writes a stored feature's attributes (its geometry is left as stored).
     */
    @Synchronized
    internal fun updateFeature(feature: GeopackageFeature) {
        // A feature without an id, or whose row no longer exists, is left as it is.
        val row = featureDao.queryForIdRow(feature.id ?: return) ?: return
        for ((name, value) in feature.attributes)
            if (row.hasColumn(name)) row.setValue(name, value)
        featureDao.update(row)
    }

    @Synchronized
    fun deleteFeatures(ids: List<Long>) {
        for (id in ids) {
            // The row and its index entry are removed together, so getFeatures(boundingBox) never
            // returns a deleted id.
            featureDao.deleteById(id)
            featureTableIndex.deleteIndex(id)
        }
    }

    @Synchronized
    fun deleteAllFeatures() {
        featureDao.deleteAll()
        // A forced re-index after emptying the table clears the stale index entries.
        featureTableIndex.index(true)
    }
}
