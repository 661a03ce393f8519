/*
 * Draws each feature with the symbol matched to the text form of its field1 attribute, read either
 * from a FeatureRow or from an attribute map. initialize must run first: it initializes every
 * symbol and builds the value-to-symbol map, and until then every lookup falls back to
 * defaultSymbol. The draw and label-offset calls resolve a symbol the same way and hand the work
 * to it. destroy releases the default symbol and the symbols in the map, and getInvertedRenderer
 * builds a fresh, uninitialized copy with inverted symbols.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.features.user.FeatureRow
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

@Serializable
@SerialName("uniqueValue")
class UniqueValueRenderer(
    val defaultSymbol: Symbol? = null,
    val field1: String,
    val uniqueValueInfos: List<UniqueValueInfo> = emptyList(),
) : Renderer() {
    /**
     * Built only by initialize and null before it, so lookups made before initialize get
     * defaultSymbol.
     */
    private var _valuesToSymbols: Map<String, Symbol>? = null

    override fun initialize(context: Context) {
        android.util.Log.i("GEOGSF_TEST", "UniqueValueRenderer initialize")
        android.util.Log.i(
            "GEOGSF_TEST",
            "uniqueValueInfos:${uniqueValueInfos.size}",
        )
        defaultSymbol?.initialize(context)
        // Infos whose symbol is null are left out of the map, so their value falls through to
        // defaultSymbol.
        val valuesToSymbols = mutableMapOf<String, Symbol>()
        uniqueValueInfos.forEach { uniqueValueInfo ->
            uniqueValueInfo.symbol?.let { symbol ->
                symbol.initialize(context)
                // If two infos share a value, the later one overwrites the earlier entry.
                valuesToSymbols[uniqueValueInfo.value] = symbol
            }
        }
        _valuesToSymbols = valuesToSymbols
    }

    override fun destroy() {
        defaultSymbol?.destroy()
        _valuesToSymbols?.forEach { (_, symbol) ->
            symbol.destroy()
        }
    }

    private fun getSymbol(featureRow: FeatureRow): Symbol? {
        // A missing or null attribute becomes "", so only an info whose value is "" can match it;
        // other values compare by toString, so an Int 3 matches "3" but a Double 3.0 does not.
        var attributeValue =
            (featureRow.getValue(field1)?.toString() ?: "")
        return getSymbol(attributeValue)
    }

    private fun getSymbol(attributes: Map<String, Any?>?): Symbol? {
        var attributeValue =
            (attributes?.get(field1)?.toString() ?: "")
        return getSymbol(attributeValue)
    }

    /**
     * Returns the mapped symbol on an exact, case-sensitive key match, otherwise defaultSymbol,
     * which can itself be null.
     */
    private fun getSymbol(attributeValue: String): Symbol? {
        return _valuesToSymbols.let { symbols ->
            if (symbols != null && symbols.containsKey(attributeValue)) {
                symbols.get(attributeValue)
            } else {
                defaultSymbol
            }
        }
    }

    override fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas,
        featureRow: FeatureRow,
    ): Boolean {
        val symbol = getSymbol(featureRow)
        // False when no symbol resolves, meaning nothing was drawn for this feature.
        return symbol?.drawPoint(x, y, mapRotation, canvas) == true
    }

    override fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas,
        attributes: Map<String, Any?>?,
    ): Boolean {
        val symbol = getSymbol(attributes)
        return symbol?.drawPoint(x, y, mapRotation, canvas) == true
    }

    override fun drawPolyline(
        path: Path,
        canvas: Canvas,
        featureRow: FeatureRow,
    ): Boolean {
        val symbol = getSymbol(featureRow)
        return symbol?.drawPolyline(path, canvas) == true
    }

    override fun drawPolyline(
        path: Path,
        canvas: Canvas,
        attributes: Map<String, Any?>?,
    ): Boolean {
        val symbol = getSymbol(attributes)
        return symbol?.drawPolyline(path, canvas) == true
    }

    override fun drawPolygon(
        path: Path,
        canvas: Canvas,
        featureRow: FeatureRow,
        origin: Point,
    ): Boolean {
        val symbol = getSymbol(featureRow)
        return symbol?.drawPolygon(path, canvas, origin) == true
    }

    override fun drawPolygon(
        path: Path,
        canvas: Canvas,
        attributes: Map<String, Any?>?,
        origin: Point,
    ): Boolean {
        val symbol = getSymbol(attributes)
        return symbol?.drawPolygon(path, canvas, origin) == true
    }

    override fun getMaxDrawOverlay(): Float {
        // Both the per-value symbols and the default symbol count here; with no symbols at all
        // this is 0.
        val valuesOverlay = _valuesToSymbols?.values?.map { symbol ->
            symbol.getMaxDrawOverlay()
        }?.maxOrNull() ?: 0f
        return maxOf(valuesOverlay, defaultSymbol?.getMaxDrawOverlay() ?: 0f)
    }

    override fun getPointLabelOffset(featureRow: FeatureRow): Int {
        val symbol = getSymbol(featureRow)
        // With no matching or default symbol the label offset is 0.
        return symbol?.getPointLabelOffset() ?: 0
    }

    override fun getPointLabelOffset(
        attributes: Map<String, Any?>,
    ): Int {
        val symbol = getSymbol(attributes)
        return symbol?.getPointLabelOffset() ?: 0
    }

    /**
     * Reports field1 as the only attribute this renderer reads.
     */
    override fun attributeNeeded(): String? {
        return field1
    }

    override fun getInvertedRenderer(): Renderer {
        // The copy keeps each label and value and inverts only the symbols, so it needs its own
        // initialize call before it can draw.
        return UniqueValueRenderer(
            defaultSymbol = defaultSymbol?.getInvertedSymbol(),
            field1 = field1,
            uniqueValueInfos = uniqueValueInfos.map { uniqueValueInfo ->
                UniqueValueInfo(
                    symbol = uniqueValueInfo.symbol?.getInvertedSymbol(),
                    label = uniqueValueInfo.label,
                    value = uniqueValueInfo.value,
                )
            }
        )
    }
}
