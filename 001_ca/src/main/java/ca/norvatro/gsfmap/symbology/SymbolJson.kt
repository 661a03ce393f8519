package ca.norvatro.gsfmap.symbology

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * How renderer, symbol and labeling JSON (ArcGIS REST style, "type" naming the class) is read:
 * unknown keys are skipped, absent nullable fields read as null, and symbols are looked up by
 * their type.
 */
@OptIn(ExperimentalSerializationApi::class)
fun jsonParserConfig(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    builder.explicitNulls = false
    builder.isLenient = true
    builder.serializersModule = SerializersModule {
        polymorphic(Symbol::class) {
            subclass(SimpleMarkerSymbol::class)
            subclass(PictureMarkerSymbol::class)
            subclass(TextSymbol::class)
            subclass(SimpleLineSymbol::class)
            subclass(SimpleFillSymbol::class)
        }
        include(Renderer.module)
    }
}

/**
 * A symbol whose type is missing or unknown is skipped and drawn with the default symbol.
 */
fun defaultSymbolDeserializer(className: String?): DeserializationStrategy<Symbol> =
    object : DeserializationStrategy<Symbol> {
        override val descriptor = JsonElement.serializer().descriptor

        override fun deserialize(decoder: Decoder): Symbol {
            JsonElement.serializer().deserialize(decoder)
            return DefaultSymbol.Instance
        }
    }
