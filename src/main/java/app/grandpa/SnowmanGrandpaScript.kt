/*
 * Plays grandpa building a snowman and leaves the built snowman in the scene. onInit looks for an
 * existing snowman actor by name. If one is found and status 2 is not set, the script finishes at
 * once. Otherwise it queues wait state 2001 until the snowman skeleton loads, then action 2000
 * steps 0 to 3 and three joy jumps. Steps below 4 also drive the second actor. From step 2 on, the
 * snowman goes to the controller and a build timestamp is saved, after which dispose leaves it
 * alone.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import debug.DebugFlags
import geom.Vector2
import hash.NameHash
import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import math.MathUtils
import app.mood.Mood
import rs.core.printLog
import rs.lib.mp.spine.SpineObject

class SnowmanGrandpaScript(
    controller: SceneController,
    actor: SpineActor,
    private val mood: Mood,
    layer: Int
) : ActorScript("grandpa_snowman", controller, actor, layer) {
    /**
     * Second spine actor for the snowman; this script disposes it until finished, after which the
     * controller holds it.
     */
    private var snowmanActor: SpineActor? = null

    private var finished = false

    private val animationNames = arrayOf(
        "snowman/part_1", // 0
        "snowman/part_2", // 1
        "snowman/part_3", // 2
        "mini_scene/look_in_the_sky", // 3
        "joy/joy_jump", // 4
    )

    /**
     * Every animation in animationNames runs at this speed; a duration of 2 gives 0.5.
     */
    private val snowmanScale = 1f / getDuration()

    override fun getSpeedFor(track: Int, name: String): Float {
        return when {
            animationNames.contains(name) -> snowmanScale
            else -> super.getSpeedFor(track, name)
        }
    }


    override fun loadResources() {
        super.loadResources()
        if (this.snowmanActor == null) {
            // The name snowman_spn lets onInit find it among the container's children by hash; the
            // lambda starts the endless joy-jump loop on the snowman's spine object.
            val snowman = createSpineActor("snowman", "idle", 1f) { playJoyJump(it.spineObject) }
            this.snowmanActor = snowman
            snowman?.setName("snowman_spn")
        }
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.isDebug && isDebugLogging()) {
            printLog("===${actor.name}.setState(${getStateName(state)}, ${arg})")
        }
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setCurrentState(state)
        setNextState(arg)
        if (state == 2000) {
            getTransform().apply {
                v[0] = 0f
                v[1] = 0f
                v[2] = 0f
            }
            playAnimation(0, animationNames[stateIndex()], false)
            // Steps 0..3 pair with partAnimations at the same index, so look_in_the_sky runs with
            // snow_appear; step 4, joy_jump, moves only grandpa.
            if (stateIndex() < 4) {
                snowmanActor?.setVisible(true)
                getSnowmanObject()?.useCulling = false
                // Only the first step places the snowman: same scale, position and direction as
                // grandpa, one unit further in Z.
                if (stateIndex() == 0) {
                    snowmanActor?.setScale(actor.scale)
                    snowmanActor?.worldX = (actor.worldX)
                    snowmanActor?.worldY = (actor.worldY)
                    snowmanActor?.worldZ = (actor.worldZ) + 1f
                    snowmanActor?.direction = (actor.direction)
                }
                getSnowmanObject()?.setAnimation(0, partAnimations[stateIndex()], false)
            }
        }
    }

    override fun dispose() {
        super.dispose()
        // Once finished, the controller holds the snowman, so it must outlive this script.
        if (!finished) {
            snowmanActor?.dispose()
        }
    }

    private fun onAnimationStep() {
        // Step 2 starts the alternating head turns; because the next check is >= 2, step 3 and
        // each joy jump repeat the handover and rewrite the timestamp.
        if (stateIndex() == 2) {
            playHeadTurn(checkNotNull(getSnowmanObject()))
            setMode(2)
            refresh()
        }
        if (stateIndex() >= 2) {
            finished = true
            getController().setSnowman(getSnowmanObject())
            saveBuildTimestamp()
        }
    }

    override fun onInit() {
        val container = getContainer()
        val nameHash = NameHash.fromString("snowman_spn")
        val snowman = container.children.firstOrNull { it.nameHash == nameHash } as? SpineActor
        snowmanActor = snowman
        // Status 2 forces a rebuild even when a snowman already exists.
        if (snowman == null || hasStatus(2)) {
            val offset = Vector2(90f, 0f)
            post(1001)
            post(1002)
            if (hasStatus(1)) {
                // Grandpa stands 90 units to the left of bone 8 in X.
                val bone = getBoneTransform().child(8).toVector() - offset
                actor.worldX = bone.v[0]
                actor.worldZ = bone.v[1]
                setMode(1)
            } else {
                post(18)
                post(501)
                if (mood.isActive() && !hasItemInHand()) {
                    post(1009)
                }
                setParam(12, offset.v[0].toInt())
                setParam(13, offset.v[1].toInt())
                setParam(11, 8)
            }
            post(2001)
            setParam(2000, 0)
            setParam(2000, 1)
            setParam(2000, 2)
            setParam(2000, 3)
            // Three joy jumps follow step 3, giving the queue 0, 1, 2, 3, 4, 4, 4.
            for (i in 0 until 3) {
                setParam(2000, 4)
            }
            setParam(14, 2)
            post(18)
            post(500)
            post(5)
            super.onInit()
            skeleton.useCulling = false
        } else {
            // The snowman is already built: nothing left to do
            finished = true
            finish()
        }
    }

    override fun update(deltaMs: Long) {
        super.update(deltaMs)
        val dt = deltaMs.toFloat() / 1000.0f
        when (currentAction()) {
            2000 -> runAfter(0, dt) { onAnimationStep() }
            // Stays in 2001 until the snowman skeleton is loaded, then calls play(3).
            2001 -> {
                val snowman = getSnowmanObject()
                if (snowman != null) {
                    if (snowman.isLoaded) {
                        play(3)
                    }
                }
            }
        }
    }

    override fun onActivate() {
        post(5)
    }

    private fun getSnowmanObject() = snowmanActor?.spineObject

    private fun saveBuildTimestamp() {
        val time = getContext().getModel().clock.getTime()
        val landscapeInfo = getLandscape().getInfo()
        // customJson is copied, extended with the clock time and written back as a new JsonObject
        // before apply().
        val custom = JsonUtils.toMutableMap(landscapeInfo.customJson)
        JsonUtils.putLong(custom, "snowman_build_timestamp", time)
        landscapeInfo.customJson = JsonObject(custom)
        landscapeInfo.apply()
    }

    companion object {
        private val partAnimations = arrayOf(
            "part_1", // 0
            "part_2", // 1
            "part_3", // 2
            "snow_appear", // 3

            "eye/blink", // 4
            "head/to_left", // 5
            "head/to_right", // 6
        )

        /**
         * Queues joy_jump on track 1 after a random 1.5 to 4 second delay and queues it again on
         * completion, so the loop never ends on its own.
         */
        fun playJoyJump(obj: SpineObject) {
            val delay = MathUtils.randomFloat(1.5f, 4f)
            obj.state.addAnimation(1, partAnimations[4], false, delay).runOnComplete { repeatJoyJump(obj) }
        }

        private fun repeatJoyJump(obj: SpineObject) {
            playJoyJump(obj)
        }

        fun playHeadTurn(obj: SpineObject) {
            val delay = MathUtils.randomFloat(4f, 6f)
            // Picks to_left only when to_right is current on track 2, otherwise to_right, also
            // when the track is empty; completion queues the next turn after 4 to 6 seconds.
            val nextName =
                if (obj.state.getCurrent(2)?.animationName == partAnimations[6]) partAnimations[5] else partAnimations[6]
            obj.state.addAnimation(2, nextName, false, delay).runOnComplete { repeatHeadTurn(obj) }
        }

        private fun repeatHeadTurn(obj: SpineObject) {
            playHeadTurn(obj)
        }
    }
}
