/*
 * Runs one of six one-off grandpa scenes, chosen by actionIndex, using 2000 plus the index as the
 * state label. Labels 2000, 2003, 2004 and 2005 play in place: the actor appears beside bone 2,
 * plays a one-shot animation, and the scene's grandpaSpineActor speaks a phrase. Any other label
 * walks the actor along a skeleton path to a target bone, runs the action state there and walks
 * back along the same path. updateAnimation watches track 0 to hide the actor and call
 * finishTrack(3) when an in-place animation ends. It also adds a one-time mood bonus while feeding
 * and, in the candle state, recomputes color transforms every frame. feedingPending is shared
 * between setState, which arms it, and updateAnimation, which consumes it.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.characters.CharacterLayer
import debug.DebugFlags
import math.Color
import math.Interpolation
import geom.Transform
import color.ColorTransform
import color.Interpolator
import rs.core.p

class GrandpaSingleAction private constructor(
     controller: GrandpaScript,
     actor: SpineActor,
     private val actionIndex: Int,
     index: Int = 0) : ActorScript("grandpa_single_action", controller, actor, index) {

    /**
     * Set to true on entering 2001 and cleared once the mood bonus is paid, so the bonus is added
     * at most once per entry into that state.
     */
    private var feedingPending = true
    /**
     * Indexed by state minus 2000, so 2001 plays "feed_chicken" and 2002 plays "schaman".
     */
    private val animations = arrayOf(
            "mini_scene/shake_ones_fist",
            "feed_chicken",
            "schaman",
            "mini_scene/go_out_with_a_gun",
            "mini_scene/peep_out",
            "mini_scene/peep_out_candle"
    )

    override fun setState(state: Int, data: Int) {
        if (DebugFlags.LOGGING && isLogging) p("===${actor.name}.setState(${getStateName(state)}, $data)")

        if (state < 2000) {
            return super.setState(state, data)
        }

        stateIndex = state
        stateArg = data

        when(state) {
            2000, 2003, 2004, 2005 -> {
                // The actor is placed 100 units left of bone 2, at worldY -25, and 2 units further
                // along Z.
                val pos = skeleton.bone(2).position()

                actor.worldX = pos.x - 100f
                actor.worldY = -25f
                actor.worldZ = pos.y + 2f
                trackIndex = 2
                resetTracks()
                actor.visible = true
                // pseudoZ is set one above CharacterLayer.frontPseudoZ().
                actor.pseudoZ = CharacterLayer.frontPseudoZ() + 1f

                currentAnims[0] = ""
                playAnimation(0, animations[state - 2000], false)

                // For example, 2004 yields "peep_out"; 2000 falls through to "shake one's fist".
                val phrase = when(state) {
                    2003 -> "go out with a gun"
                    2004 -> "peep_out"
                    2005 -> "peep_out_candle"
                    else -> "shake one's fist"
                }
                // The phrase and the looping idle animation go to the scene's grandpaSpineActor,
                // not to this script's actor.
                scene.grandpaSpineActor.sayPhrase(phrase, sceneScale)
                scene.grandpaSpineActor.setAnimation("idle", sceneScale, true)

                pose3d.x = 0f
                pose3d.z = 0f
            }
            2001 -> {
                feedingPending = true
                playAnimation(0, animations[state - 2000], false)
            }
        }
    }

    override fun resolveWalkAnim(walkAnim: String, reverse: Boolean): String? {
        return when {
            // Every listed animation resolves to "rotation/0", whichever direction is asked for.
            animations.any { walkAnim == it }-> {
                "rotation/0"
            }

            else -> super.resolveWalkAnim(walkAnim, reverse)
        }
    }

    override fun getTransitionTime(anim: String, nextAnim: String): Float {
        return when {
            // Switching to the fist, gun, peep_out or peep_out_candle animations happens with zero
            // transition time; feed_chicken and schaman use the base timing.
            nextAnim == animations[0] || nextAnim == animations[3]
                    || nextAnim == animations[4] || nextAnim == animations[5] -> 0f
            else -> super.getTransitionTime(anim, nextAnim)
        }
    }

    /**
     * The actor starts hidden at bone 2; only the in-place states make it visible.
     */
    override fun buildScene() {
        val bone = skeleton.bone(2)
        val pos = bone.position()
        actor.worldX = pos.x
        actor.worldZ = pos.y + 2f
        actor.visible = false

        val locations = listOf(9, 0, 1, 3)

        // For example, an actionIndex of 1 gives label 2001, the feeding scene.
        val label = actionIndex + 2000

        schedule(1001, 0)
        schedule(1002, 0)

        if (label in listOf(2000, 2003, 2004, 2005)) {
            schedule(label, 0)
        } else {
            val randomBone = locations.random()
            // Feeding always targets bone 20; any other label not handled in place picks a bone
            // from locations at random.
            val targetBone = if (label == 2001) 20 else randomBone

            val path = skeleton.findPath(startIndex, targetBone)

            sendCommand(18)
            sendCommand(501)

            // path[0] is skipped on the way out. For a path [5, 7, 9], the actor moves to 7 and 9
            // here, then back through 7 and 5 in the loop below; a path of size 1 or less queues
            // no moves out.
            for (i in 1..path.size - 1) {
                schedule(1, path[i])
            }

            sendCommand(label)

            if (label == 2001) {
                // The feeding label is sent twice, so the feeding state runs two times in a row at
                // the target bone.
                sendCommand(label)
            }

            for (i in path.size - 2 downTo 0) {
                schedule(1, path[i])
            }

            sendCommand(18)
            schedule(500, 0)
        }

        // Queued at the end of both branches.
        schedule(5, 0)

        super.buildScene()
    }

    override fun playStartSequence() {
    }

    override fun updateAnimation(delta: Long) {
        super.updateAnimation(delta)

        val time = delta * 0.001f

        when(state) {
            // When track 0 is missing or finished, the actor returns to bone 2 at ground level, is
            // hidden, and track 3 is finished.
            2000, 2003, 2004 -> {
                val current = tracks[0]

                if (current == null || current.isComplete) {
                    val pos = skeleton.bone(2).position()

                    actor.worldX = pos.x
                    actor.worldY = 0f
                    actor.worldZ = pos.y
                    actor.visible = false
                    finishTrack(3)
                }
            }

            2001 -> {
                val current = tracks[0]
                // The bonus fires once playback passes 15% of the track; with a 4 s duration, that
                // happens after 0.6 s.
                if (feedingPending && current != null && (current.trackTime / current.trackDuration) > .15f) {
                    scene.moodHolder.add(25)
                    feedingPending = false
                }
                updateTrack(0, time)
            }

            2005 -> {
                val current = tracks[0]

                // With no track playing, the candle scene finishes immediately.
                if (current == null) {
                    finishTrack(3)
                } else {
                    if (current.isComplete) {
                        val pos = skeleton.bone(2).position()

                        actor.worldX = pos.x
                        actor.worldY = 0f
                        actor.worldZ = pos.y
                        actor.visible = false

                        updateColorTransform()

                        finishTrack(3)
                    } else {
                        // t is playback progress, from 0 at the start of the track to 1 at its
                        // end.
                        val t = current.trackTime / current.trackDuration

                        // Candle light fades in and out with the track and flickers over time
                        val p = Interpolation.linearStep(t, 0f, 0.11818182f) *
                                Interpolation.linearStep(t, 1f, 0.8954545f) *
                                Interpolator.flicker(elapsedTime, 30f, 0.25f)

                        // The candle color is a fixed orange, with the fade-and-flicker value as
                        // its alpha.
                        val color = Color(1f, 0.6f, 0.1f, p)
                        val lightRatio = Interpolator.toMixRatio(stage.context.light.intensity())

                        val sourceComposite = spine.requestColorTransform()
                        // unlitTransform is built from sourceComposite before stage.context.apply
                        // is called on it with the "light" setting.
                        val unlitTransform = ColorTransform.fromArray(sourceComposite)

                        stage.context.apply(sourceComposite, actor.distanceMeters, "light")

                        val rgb = Transform(color.r, color.g, color.b)
                        val weightedRgb = Transform(rgb.x * color.a, rgb.y * color.a, rgb.z * color.a)
                        // The color is weighted by alpha and halved; with p = 0.8 this gives (0.4,
                        // 0.24, 0.04).
                        val halfRgb = Transform(weightedRgb.x * 0.5f, weightedRgb.y * 0.5f, weightedRgb.z * 0.5f)

                        // The candle-lit result is blended with unlitTransform by lightRatio, which
                        // comes from the light intensity.
                        val regularLight = ColorTransform.mix(ColorTransform.apply(sourceComposite, Color(halfRgb, 1f)), unlitTransform, lightRatio)

                        // The transform is assigned first and then applied to the whole skeleton;
                        // the slot overrides below are set after that.
                        spine.colorTransform = regularLight
                        spine.applyColorTransform()

                        // The candle and flame slots get a uniform 1.75 multiplier with alpha p.
                        spine.setSlotColorTransform("candle", ColorTransform.apply(sourceComposite, Color(Transform(1.75f), color.a)), true)
                        spine.setSlotColorTransform("flame", ColorTransform.apply(sourceComposite, Color(Transform(1.75f), color.a)), true)

                        val glareRgb = Transform(color.r, color.g, color.b)
                        // The glare scales the candle color by 1.75, giving (1.75, 1.05, 0.175),
                        // with alpha 0.6 times p.
                        val candleColor = Transform(glareRgb.x * 1.75f, glareRgb.y * 1.75f, glareRgb.z * 1.75f)

                        spine.setSlotColorTransform("fx_0003_glare_2", ColorTransform.apply(sourceComposite, Color(candleColor, color.a * 0.6f)), true)
                    }
                }
            }
        }
    }

    override fun getStateName(state: Int): String {
        return when(state) {
            2000 -> "FIST"
            2001 -> "FEED_CHICKEN"
            2003 -> "GUN"
            2004 -> "PEEP OUT"
            2005 -> "PEEP OUT CANDLE"
            else -> super.getStateName(state)
        }
    }

    companion object {
        fun create(controller: GrandpaScript, actor: SpineActor, actionIndex: Int, index: Int = 0) = GrandpaSingleAction(controller, actor, actionIndex, index)
    }
}
