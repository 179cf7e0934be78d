/*
 * Plays one named animation for grandpa, looped on track 0, as the single state 2000 that
 * buildScene sends after commands 1001 and 1002. When that animation is "sleigh/idle", buildScene
 * also starts a random forward head variation, and head rotation speeds are overridden.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.characters.HandAndHeadController
import debug.DebugFlags
import moods.MoodAnimations
import math.MathUtils
import rs.core.p

class GrandpaSingleAnimation private constructor(
        controller: GrandpaScript,
        actor: SpineActor,
        private val animation : String,
        index: Int
) : ActorScript("grandpa_single_animation", controller, actor, index) {

    private val idleAnimations = arrayOf(
            "sleigh/idle"
    )

    /**
     * Only for "sleigh/idle": head animations equal to MoodAnimations.headAnimations[1] or "head"
     * use MathUtils.lerp(7f, 14f), and every other head animation uses 1. Any other scene
     * animation uses the base speed.
     */
    override fun getHeadRotationSpeed(animation: String): Float {
        return when {
            this.animation == idleAnimations[0] -> {
                when(animation) {
                    MoodAnimations.headAnimations[1], "head" -> MathUtils.lerp(7f, 14f)
                    else -> 1f
                }
            }
            else -> {
                super.getHeadRotationSpeed(animation)
            }
        }
    }

    /**
     * Left empty, so no start sequence is queued.
     */
    override fun playStartSequence() {
    }

    override fun setState(state: Int, data: Int) {
        if (DebugFlags.LOGGING && isLogging) p("===${actor.name}.setState(${getStateName(state)}, $data)")

        // States below 2000 are handled by the base script; only 2000 is handled here.
        if (state < 2000) {
            return super.setState(state, data)
        }

        stateIndex = state
        stateArg = data

        when(state) {
            2000 -> {
                // The animation loops, so this state never completes on its own.
                playAnimation(0, this.animation, true)
            }
        }
    }

    override fun buildScene() {
        sendCommand(1001)
        sendCommand(1002)

        // The head variation for "sleigh/idle" is started after state 2000 is sent and before
        // super.buildScene runs.
        sendCommand(2000)

        if (this.animation == idleAnimations[0]) {
            playHeadVariation(HandAndHeadController.HeadVariation.RANDOM_FORWARD)
        }

        super.buildScene()
    }

    override fun getStateName(state: Int): String {
        return when(state) {
            // This is the name shown in log output for state 2000.
            2000 -> "RUN_ANIM"
            else -> super.getStateName(state)
        }
    }

    companion object {
        fun create(controller: GrandpaScript, actor: SpineActor, animation: String, index: Int) = GrandpaSingleAnimation(controller, actor, animation, index)
    }
}
