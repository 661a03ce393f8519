/*
 * Picks a drawing symbol for each feature by matching the value in one column against a table of
 * value-to-symbol entries, falling back to a default symbol. initialize has to run first: it
 * initializes every symbol and builds the lookup map. Until then every feature gets the default
 * symbol. The draw methods pass their work to the chosen symbol, or return false when no symbol
 * applies.
 */
package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.features.user.FeatureRow

@Serializable
@SerialName("uniqueValue")
class UniqueValueRenderer(
    val defaultSymbol: Symbol?,
    val field1: String,
    val uniqueValueInfos: List<UniqueValueInfo>
) : Renderer() {
    // The dictionary of unique values to symbols
    private var _valuesToSymbols: Map<String, Symbol>? = null

    override fun initialize(context: Context) {
        defaultSymbol?.initialize(context)
        val dict = mutableMapOf<String, Symbol>()
        for (uniqueValueInfo in uniqueValueInfos) {
            // Entries without a symbol are skipped, so their values use the default symbol.
            val symbol = uniqueValueInfo.symbol ?: continue
            symbol.initialize(context)
            // If two entries share a value, the later one overwrites the earlier.
            dict[uniqueValueInfo.value] = symbol
        }
        _valuesToSymbols = dict
    }

    private fun getSymbol(featureRow: FeatureRow): Symbol? {
        // Try to find the symbol for the field value
        val symbols = _valuesToSymbols
        val fieldValue = featureRow.getValue(field1)
        // A value with no matching key, such as one absent from the entries, resolves to
        // defaultSymbol, which may itself be null.
        return if (symbols != null && symbols.containsKey(fieldValue)) {
            symbols[fieldValue]
        } else {
            defaultSymbol
        }
    }

    override fun drawPoint(
        x: Float,
        y: Float,
        tileWidth: Int,
        tileHeight: Int,
        canvas: Canvas,
        featureRow: FeatureRow
    ): Boolean {
        // False when neither a matching nor a default symbol exists.
        val symbol = getSymbol(featureRow) ?: return false
        return symbol.drawPoint(x, y, tileWidth, tileHeight, canvas)
    }

    override fun drawPolyline(
        path: Path,
        canvas: Canvas,
        featureRow: FeatureRow
    ): Boolean {
        val symbol = getSymbol(featureRow) ?: return false
        return symbol.drawPolyline(path, canvas)
    }

    override fun drawPolygon(
        path: Path,
        canvas: Canvas,
        featureRow: FeatureRow
    ): Boolean {
        val symbol = getSymbol(featureRow) ?: return false
        return symbol.drawPolygon(path, canvas)
    }

    /**
     * The largest overlay of the value symbols and the default symbol; 0f when there is none.
     */
    override val maxDrawOverlay: Float
        get() = maxOf(_valuesToSymbols?.values?.maxOfOrNull { it.maxDrawOverlay } ?: 0f, defaultSymbol?.maxDrawOverlay ?: 0f)
}
