/*
 * Maps grandpa's mood to a gesture animation, with a pick value choosing within the mood's set.
 */
package moods

import app.mood.Mood

/** The animations that show grandpa's mood: the head overlays and the gesture after he comes out (state 1009). */
object MoodAnimations {
    val headAnimations = arrayOf("head/look_left", "head/look_right", "head/look_up", "head/look_down")

    private val cheerful = arrayOf("joy/joy_jump", "mini_scene/look_in_the_sky", "mini_scene/pluck_a_flower")
    private val calm = arrayOf("mini_scene/scratch_beard", "mini_scene/thinkig_like_steve", "mini_scene/look_in_the_sky")
    private val gloomy = arrayOf("mini_scene/scratch_head", "mini_scene/it_seemed", "mini_scene/sweat")

    /** A gesture for the mood: cheerful ones when he is happy, brooding ones when he is grumpy. */
    fun gesture(mood: Mood, pick: Int): String {
        // Happiness is checked first, so a mood that is both happy and grumpy gets a cheerful
        // gesture.
        val set = if (mood.isHappy()) cheerful else if (mood.isGrumpy) gloomy else calm
        // floorMod keeps negative picks in range; for example, pick -1 with three names gives
        // index 2.
        return set[Math.floorMod(pick, set.size)]
    }
}
