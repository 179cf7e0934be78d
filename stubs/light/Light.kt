// Engine stand-in: the landscape light, and how it tints a colour transform seen at a distance.
package light

import kotlin.math.exp

class LightModel {
    var level = 1f
    val groundFactor = 0.8f
    val visibilityMeters = 2000f

    fun intensity() = level
}

fun applyLight(model: LightModel, c: FloatArray, distanceMeters: Float, kind: String) {
    val k = model.level * (if (kind == "ground") model.groundFactor else 1f) * exp(-distanceMeters / model.visibilityMeters)
    for (i in 0..2) c[i] *= k
}
