/*
 * Picks a drawing symbol for each feature from one numeric attribute by finding the class break
 * range that holds its value, then passes point, polyline and polygon drawing and label offsets to
 * that symbol. Values come from a GeoPackage FeatureRow or a plain map, and both paths meet in the
 * same numeric lookup. initialize and destroy pass the lifecycle on to each non-null class symbol
 * and the default symbol, so initialize should run before drawing. getInvertedRenderer builds a
 * new renderer from inverted copies of the symbols.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.features.user.FeatureRow
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

@SerialName("classBreaks")
@Serializable
class ClassBreaksRenderer (
        val defaultSymbol: Symbol? = null,
        val field: String,
        val classBreakInfos: List<ClassBreakInfo>
        ) : Renderer () {

    /**
     * Prepares every non-null symbol, so whichever one getSymbol picks later is ready to draw.
     */
    override fun initialize(context: Context) {
        defaultSymbol?.initialize(context)
        classBreakInfos.forEach {
            it.symbol?.initialize(context)
        }
    }

    override fun destroy() {
        defaultSymbol?.destroy()
        classBreakInfos.forEach {
            it.symbol?.destroy()
        }
    }

    private fun getSymbol (featureRow: FeatureRow): Symbol? {
        // A value that is missing or is not a Number, such as a string, becomes null here and
        // falls through to the default symbol.
        return getSymbol(featureRow.getValue(field) as? Number?)
    }

    private fun getSymbol (attributes: Map<String, Any?>?): Symbol? {
        return getSymbol(attributes?.get(field) as? Number?)
    }

    // First class whose [min, max] range contains the value; the default symbol otherwise
    private fun getSymbol (attrValue: Number?): Symbol? {
        val value = attrValue?.toDouble()
        if (value == null) {
            return defaultSymbol
        }
        classBreakInfos.forEach {
            // Both bounds are inclusive and the first match wins: with ranges [0,10] then [10,20],
            // a value of 10 takes the first class, while NaN fails every comparison and gets the
            // default symbol.
            if (it.classMinValue <= value && value <= it.classMaxValue) {
                return it.symbol
            }
        }
        return defaultSymbol
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, featureRow: FeatureRow): Boolean {
        // Returns false when no class matches and there is no default symbol, so nothing is drawn.
        return getSymbol(featureRow)?.drawPoint(x, y, mapRotation, canvas) ?: false
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, attributes: Map<String, Any?>?): Boolean {
        return getSymbol(attributes)?.drawPoint(x, y, mapRotation, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return getSymbol(featureRow)?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, attributes: Map<String, Any?>?): Boolean {
        return getSymbol(attributes)?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow, origin: Point): Boolean {
        return getSymbol(featureRow)?.drawPolygon(path, canvas, origin) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, attributes: Map<String, Any?>?, origin: Point): Boolean {
        return getSymbol(attributes)?.drawPolygon(path, canvas, origin) ?: false
    }

    override fun getMaxDrawOverlay () : Float {
        // Example: class symbols reaching 3 and 5 with a default of 4 give 5, and with no symbols
        // at all the result is 0.
        val classesOverlay = classBreakInfos.mapNotNull {
            it.symbol
        }.maxOfOrNull {
            it.getMaxDrawOverlay()
        } ?: 0f
        return maxOf(classesOverlay, defaultSymbol?.getMaxDrawOverlay() ?: 0f)
    }

    override fun getPointLabelOffset(featureRow: FeatureRow): Int {
        return getSymbol(featureRow)?.getPointLabelOffset() ?: 0
    }

    override fun getPointLabelOffset(attributes: Map<String, Any?>): Int {
        return getSymbol(attributes)?.getPointLabelOffset() ?: 0
    }

    override fun attributeNeeded (): String {
        return field
    }

    override fun getInvertedRenderer(): Renderer {
        val invertedDefaultSymbol = defaultSymbol?.getInvertedSymbol()
        val invertedClassBreakInfos = classBreakInfos.map {
            ClassBreakInfo(
                it.symbol?.getInvertedSymbol(),
                it.classMaxValue,
                it.classMinValue,
                it.label,
                it.description
            )
        }
        return ClassBreaksRenderer(invertedDefaultSymbol, field, invertedClassBreakInfos)
    }
}
