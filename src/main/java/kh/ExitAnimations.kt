/*
 * Exposes the door exit animation names; getNames hands out the array itself.
 */
package kh

/** The animations of coming out through the door. */
object ExitAnimations {
    private val names = arrayOf("home_out/default", "home_out/carry")

    fun getNames() = names
}
