package hc

import light.LightModel
import light.applyLight

/** Tints a colour transform for an actor at that distance under the light. */
fun LightModel.computeColorTransform(matrix: FloatArray, distanceMeters: Float) = applyLight(this, matrix, distanceMeters, "light")
