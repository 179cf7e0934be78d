// Engine stand-in: JSON helpers (JsonUtil, JsonUtils) on kotlinx.serialization.
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

object JsonUtil {
    fun getLong(json: JsonObject?, key: String, default: Long): Long =
        (json?.get(key) as? JsonPrimitive)?.longOrNull ?: default
}

object JsonUtils {
    fun toMutableMap(json: JsonObject?): MutableMap<String, JsonElement> = json.orEmpty().toMutableMap()

    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }
}
