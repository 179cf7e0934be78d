/*
 * Fixed arrays of shared animation names. The getters hand out the arrays themselves, so a write
 * through one changes it for every caller.
 */
package mh

/** The animation names the characters share: going in through the door, standing, and the head overlays. */
object CharacterAnimations {
    private val homeIn = arrayOf("home_in/scene", "home_in/direct", "home_in/direct_run")
    private val stand = arrayOf("stand/0", "stand/45", "stand/90")
    private val head = arrayOf("head/look_left", "head/look_right", "head/look_up", "head/look_down")

    fun getHomeInAnimations() = homeIn
    fun getStandAnimations() = stand
    fun getHeadAnimations() = head
}
