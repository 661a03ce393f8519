/*
 * Builds a style map for a GeoPackage, keyed by the upper-cased layer name. Rows from the optional
 * GSF_LAYER_STYLES table come first: each row's renderer and label JSON are parsed into a
 * GsfLayerStyle. Any feature table still without an entry then gets a default SimpleRenderer and
 * no scales. Because table rows are added first, they take priority over the defaults, and the
 * LinkedHashMap keeps that insertion order.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import android.util.Log
import mil.nga.geopackage.GeoPackage
import java.util.Locale

class Symbology {
    companion object {
        /**
         * Render Style and Scale Minimum and Maximum from the Geopackage Features
         *
         * @param geoPackage geopackage
         * @param context    context
         * @return style and minimum and maximum scale values for each feature
         */
        fun loadGsfLayerStyles(
            geoPackage: GeoPackage,
            context: Context
        ): LinkedHashMap<String, GsfLayerStyle?> {
            val styleMap = LinkedHashMap<String, GsfLayerStyle?>()

            // If the table is missing, the map holds only default styles for the feature tables.
            val tableStyles = geoPackage.connection.tableExists("GSF_LAYER_STYLES")
            if (tableStyles) {
                val results = geoPackage.connection.queryResults(
                    "SELECT LAYER_NAME, RENDERER, MIN_SCALE, MAX_SCALE, LABEL FROM GSF_LAYER_STYLES;",
                    arrayOf<String>()
                )
                for (result in results) {
                    // Keys are upper-cased with Locale.ROOT, so lookups ignore case and don't
                    // depend on the device locale; two rows whose names differ only in case
                    // collapse into one, and the later row wins.
                    val layerName = result[0] as String
                    val rendererStr = result[1] as String?
                    val minScaleLong =
                        result[2] as Long?
                    val maxScaleLong =
                        result[3] as Long?
                    val labelStr = result[4] as String?
                    styleMap[layerName.uppercase(Locale.ROOT)] =
                        loadGsfLayerStyle(context, rendererStr, minScaleLong, maxScaleLong, labelStr)
                }

            }

            val featureTables = geoPackage.featureTables
            for (featureTableName in featureTables) {
                // The same upper-cased key is used here, so a table named "roads" matches a
                // "ROADS" row and keeps that row's style.
                if (!styleMap.containsKey(
                        featureTableName.uppercase(Locale.ROOT)
                    )
                ) {
                    styleMap[featureTableName.uppercase(Locale.ROOT)] =
                        GsfLayerStyle(getDefaultRenderer(context), null, null)
                }
            }

            return styleMap
        }

        /**
         * One layer's style from its GSF_LAYER_STYLES values (renderer JSON, scales, label JSON).
         */
        fun loadGsfLayerStyle(
            context: Context,
            rendererStr: String?,
            minScaleLong: Long?,
            maxScaleLong: Long?,
            labelStr: String?
        ): GsfLayerStyle {
            var renderer: Renderer? = null
            // When the renderer JSON fails to parse, the raw string is logged and the default
            // renderer is used instead, so one bad row doesn't drop the layer.
            if (rendererStr != null) {
                try {
                    renderer = JsonParser.parseRenderer(rendererStr)
                } catch (e: Exception) {
                    Log.e("GeopackageSymbology", rendererStr, e)
                    renderer = getDefaultRenderer(context)
                }
            } else if (renderer == null) {
                renderer = getDefaultRenderer(context)
            }
            renderer?.initialize(context)

            var labeling: Labeling? = null
            // A label string that fails to parse is logged and leaves labeling null, so the layer
            // draws without labels.
            if (labelStr != null) {
                try {
                    labeling = JsonParser.parseLabeling(labelStr)
                } catch (e: Exception) {
                    Log.e("GeopackageSymbology", labelStr, e)
                }

            }
            labeling?.initialize(context)
            // Assigning here also clears any labeling the renderer had when no label was parsed.
            renderer?.labeling = labeling

            // Non-positive scales are treated as unset
            return GsfLayerStyle(
                renderer,
                if (minScaleLong != null && minScaleLong > 0) minScaleLong.toDouble() else null,
                if (maxScaleLong != null && maxScaleLong > 0) maxScaleLong.toDouble() else null
            )
        }

        /**
         * Each call builds and initializes a new renderer, all sharing DefaultSymbol.Instance.
         */
        private fun getDefaultRenderer(context: Context): SimpleRenderer {
            var renderer: SimpleRenderer? = SimpleRenderer(DefaultSymbol.Instance)
            renderer!!.initialize(context)
            return renderer
        }

    }

    /**
     * Scales are held as Double, and are null when the column was null or not positive.
     */
    data class GsfLayerStyle(
        val renderer: Renderer?,
        val minScale: Double?,
        val maxScale: Double?,
    )
}
