/*
 * Swaps each "left" with "right" through a NUL placeholder, so "left_to_right" becomes
 * "right_to_left".
 */
package v5

/** Mirrors an animation name: its left parts become right ones and the other way round. */
object AnimationMirror {
    fun swapSides(name: String) =
        name.replace("left", "\u0000").replace("right", "left").replace("\u0000", "right")
}
