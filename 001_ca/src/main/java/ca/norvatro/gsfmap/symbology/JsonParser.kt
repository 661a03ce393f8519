/*
 * Turns renderer and labeling JSON text into Renderer and Labeling objects. An empty string yields
 * null, and a malformed one raises SerializationException to the caller.
 */
package ca.norvatro.gsfmap.symbology

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class JsonParser {
    companion object {

        private val _jsonParser = Json { jsonParserConfig(this) }

        @Throws(SerializationException::class)
        fun parseRenderer(rendererJson: String): Renderer? {
            return if (rendererJson.isNotEmpty()) {
                Renderer.fromJson(rendererJson)
            } else null
        }

        @Throws(SerializationException::class)
        fun parseLabeling(labelingJson: String): Labeling? {
            return if (labelingJson.isNotEmpty()) {
                // Labeling is decoded by the shared parser, whereas renderers are decoded through
                // Renderer.fromJson.
                _jsonParser.decodeFromString(labelingJson)
            } else null
        }
    }
}
