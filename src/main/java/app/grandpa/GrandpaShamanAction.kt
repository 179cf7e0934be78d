/*
 * Runs grandpa's shaman scene on a SpineActor by queuing commands and states on the ActorScript
 * base, then reacting to "rain" events. buildScene picks one of two bone pairs at random, derives
 * a level-scaled offset from them, and either places the actor directly or queues moves toward
 * that offset. It then queues several 2000 states and attaches a separately loaded "buben"
 * skeleton. States from 2000 up are handled here, and updateAnimation advances track 0 only in
 * state 2000. A rain event that arrives while track 0 plays one of the listed animations restarts
 * the start sequence and raises the mood.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import debug.DebugFlags
import events.EventDispatcher
import geom.Vector2
import app.mood.Mood
import rs.core.p

class GrandpaShamanAction private constructor(
        controller: GrandpaScript,
        actor: SpineActor,
        private val mood: Mood,
        index: Int = 0
) : ActorScript("grandpa_shaman", controller, actor, index), EventDispatcher.IEventListener {

    /**
     * Each listed name plays at speedScale, and rain events only count while track 0 is playing
     * one of them.
     */
    private val animations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    /**
     * For example, a sceneScale of 2 gives a playback speed of 0.5.
     */
    private val speedScale = 1.0f / sceneScale

    override fun getAnimationSpeed(track: Int, animation: String): Float {
        if (animations.any { it == animation }) {
            return speedScale
        }

        return super.getAnimationSpeed(track, animation)
    }

    override fun setupBubenActor() {
        super.setupBubenActor()
        // Creates a hidden actor whose name, "buben", is the same name that buildScene passes to
        // attach.
        SpineActor(stage).let {
            it.visible = false
            it.name = "buben"
            it.setAtlasFolder("grandpa")
            it.setSkeletonFolder("grandpa")
            it.setSkeletonFiles(arrayOf("buben.skel"))
            it.defaultAnimation = "animation"
            it.scale = 1f
            // The actor is added to the scene container only after loading finishes and only if
            // the scene has not been disposed by then; otherwise it is never added.
            it.onReady { _ ->
                val gameScene = scene
                if (!gameScene.isDisposed) {
                    gameScene.container.addChild(it)
                }
            }
        }
    }

    fun handleRainEvent (event: EventDispatcher.Event) {

        // Rain events of any other type are ignored, as are rain events that arrive while track 0
        // plays an animation that is not listed.
        if (event.type() == "rain" && animations.contains(currentAnims[0])) {
            // Tracks are cleared before the new sequence is queued, so the current shaman
            // animation does not keep running underneath it.
            clearTracks()

            schedule(2000, 1)
            schedule(2000, 4)

            schedule(14, 2)
            sendCommand(18)
            sendCommand(500)
            sendCommand(5)

            // Every accepted rain event adds 0.5 to the mood.
            mood.addValue(.5f)
        }
    }

    override fun registerEvents() {
        super.registerEvents()
        events.register(this)
    }

    override fun setState(state: Int, data: Int) {
        if (DebugFlags.LOGGING && isLogging) p("===${actor.name}.setState(${getStateName(state)}, $data)")

        // States below 2000 belong to the base script; only 2000 and above are stored and handled
        // here.
        if (state < 2000) {
            return super.setState(state, data)
        }

        stateIndex = state
        stateArg = data

        when(state) {
            2000 -> {
                playAnimation(0, animations[animIndex], false)
                // Each action start resets the x and z of pose3d to 0.
                pose3d.x = 0f
                pose3d.z = 0f
            }
        }
    }

    override fun resolveWalkAnim(walkAnim: String, reverse: Boolean): String? {
        return when {
            // A listed animation resolves to "rotation/0" when reversed and to null otherwise.
            animations.contains(walkAnim) -> if (reverse) "rotation/0" else null
            else -> super.resolveWalkAnim(walkAnim, reverse)
        }
    }

    override fun buildScene() {
        // One entry is picked at random: key bone 2 with value bone 0, or key bone 3 with value
        // bone 1.
        val config = mapOf(
                2 to 0,
                3 to 1
        ).entries.random()

        val game = grandpaGame

        // The offset is the sum of both bone positions, scaled by 0.4 plus 0.2 per level; for
        // example, level 3 gives a factor of 1.0.
        val offset = skeleton.bone(config.value).position().add(
                skeleton.bone(config.key).position())
                .scale(0.4f + game.level() * .2f)

        sendCommand(1001)
        sendCommand(1002)

        // With flag 1 the actor is placed at once at the value bone plus the offset, with the
        // offset's y going to worldZ; otherwise movement is queued.
        if (hasFlag(1)) {
            with(skeleton.bone(config.value).position().add(offset)) {
                actor.worldX = x
                actor.worldZ = y
            }
        } else {
            sendCommand(18)
            sendCommand(501)
            if (mood.isFull && !hasItemInHand) {
                schedule(1009, 0)
            }
            if (config.value == 1) {
                schedule(1, 3)
            }
            // Offset components are truncated toward zero by toInt and then negated.
            schedule(12, -offset.x.toInt())
            schedule(13, -offset.y.toInt())
            schedule(11, config.value)
        }

        schedule(2000, 0)
        schedule(2000, 2)
        schedule(2000, 3)

        // A busy game queues one more 2000 state with data 2.
        if (game.isBusy()) {
            schedule(2000, 2)
        }

        flipped = true

        attach(1, 0, "buben", null, 0f, 1f, Vector2(0f, -25f))

        super.buildScene()

        // The rain listener is attached only after super.buildScene has run.
        events.listen("rain", this)
    }

    override fun updateAnimation(delta: Long) {
        super.updateAnimation(delta)

        // The delta is in milliseconds, so 16 becomes 0.016 seconds.
        val time = delta  / 1000f

        if (state == 2000) {
            updateTrack(0, time)
        }
    }

    override fun getStateName(state: Int): String {
        return when(state) {
            2000 -> "ACTION"
            else -> super.getStateName(state)
        }
    }

    /**
     * A value that is not an EventDispatcher.Event throws ClassCastException at this cast.
     */
    override fun onEvent(value: Any) {
        handleRainEvent(value as EventDispatcher.Event)
    }

    /**
     * This is the same sequence the rain handler queues, but without clearing tracks or changing
     * the mood.
     */
    override fun playStartSequence() {
        schedule(2000, 1)
        schedule(14, 2)
        sendCommand(18)
        sendCommand(500)
        sendCommand(5)
    }

    companion object {
        fun create(controller: GrandpaScript, actor: SpineActor, mood: Mood, index: Int = 0) = GrandpaShamanAction(controller, actor, mood, index)
    }
}
