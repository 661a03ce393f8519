/*
 * Checks that Symbology.loadGsfLayerStyle turns one layer style row (renderer JSON, scales and
 * label JSON) into a renderer with parsed symbols, scales and labeling. It also checks that
 * renderer JSON which does not parse falls back to a simple renderer with the default symbol.
 */
package ca.norvatro.gsfmap.symbology

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

@RunWith(RobolectricTestRunner::class)
class SymbologyTest {
    @Test
    fun layerStyleRowIsReadFromArcGisJsonWithUnknownSymbolsDrawnByDefault() {
        val context = RuntimeEnvironment.getApplication()
        // The graphic factory is set up first, since loading builds the marker symbol's bitmap.
        AndroidGraphicFactory.createInstance(context)
        // One entry uses a symbol type that is not handled and the object has an extra key, so the
        // test expects both to be tolerated.
        val renderer = """{"type":"uniqueValue","field1":"COULEUR","uniqueValueInfos":[
            {"label":"red","value":"RED","symbol":{"type":"esriSMS","color":[255,0,0,255],"size":8,
             "style":"esriSMSSquare","outline":{"type":"esriSLS","color":[0,0,0,255],"width":1}}},
            {"label":"road","value":"ROAD","symbol":{"type":"esriSLS","style":"esriSLSDash","color":[0,0,255,255],"width":2}},
            {"label":"odd","value":"ODD","symbol":{"type":"esriXYZ","color":[1,2,3,4]}}],
            "extra":"ignored"}"""
        val label = """{"labelExpression":"[Label]","symbol":{"type":"esriTS","color":[0,0,0,255],
            "font":{"decoration":"","family":"Arial","size":10,"style":"","weight":"bold"}}}"""

        // The row has a min scale of 5000 and a max scale of 0; the max scale is expected back as
        // null.
        val style = Symbology.loadGsfLayerStyle(context, renderer, 5000, 0, label)

        val uniqueValue = style.renderer as UniqueValueRenderer
        assertTrue(uniqueValue.uniqueValueInfos[0].symbol is SimpleMarkerSymbol)
        assertTrue(uniqueValue.uniqueValueInfos[1].symbol is SimpleLineSymbol)
        assertSame(DefaultSymbol.Instance, uniqueValue.uniqueValueInfos[2].symbol)
        // The marker's bitmap is 1.5 x size (dp): its overlay is half of it.
        assertEquals(6f, uniqueValue.uniqueValueInfos[0].symbol!!.getMaxDrawOverlay(), 0.01f)
        assertEquals(5000.0, style.minScale!!, 0.0)
        assertNull(style.maxScale)
        // The brackets of labelExpression are stripped to give the field name.
        assertEquals("Label", style.renderer!!.labeling!!.field)
        assertEquals("Camp", style.renderer!!.labeling!!.getLabelString(mapOf("Label" to "Camp")))

        // A renderer that does not parse falls back to the default renderer.
        val fallback = Symbology.loadGsfLayerStyle(context, "{not json", null, null, null)
        assertSame(DefaultSymbol.Instance, (fallback.renderer as SimpleRenderer).symbol)
    }
}
