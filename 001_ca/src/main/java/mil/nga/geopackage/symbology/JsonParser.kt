package mil.nga.geopackage.symbology

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

class JsonParser {
    companion object {

        /**
         * Unknown keys are skipped, so extra fields in a renderer or labeling document do not make
         * parsing fail.
         */
        private val _jsonParser = Json {
            ignoreUnknownKeys = true
            // Line symbols without a known type are read as simple line symbols
            serializersModule = SerializersModule {
                polymorphicDefaultDeserializer(LineSymbol::class) { SimpleLineSymbol.serializer() }
            }
        }

        @Throws(SerializationException::class)
        fun parseRenderer(rendererJson: String): Renderer? {
            // Empty input yields null instead of an exception. Any other text that does not decode
            // still throws SerializationException.
            return if (rendererJson.isNotEmpty()) {
                _jsonParser.decodeFromString(rendererJson)
            } else null
        }

        @Throws(SerializationException::class)
        fun parseLabeling(labelingJson: String): Labeling? {
            return if (labelingJson.isNotEmpty()) {
                _jsonParser.decodeFromString(labelingJson)
            } else null
        }
    }
}
