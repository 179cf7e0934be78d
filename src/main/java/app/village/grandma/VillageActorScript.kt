/*
 * Extends the character script with grandma's own states. switchState catches state ids before the
 * base handles them: it rewrites the graph walks 14 and 15 into queued single steps, and it holds
 * back a walk that reverses her facing until a rotation animation has played. doTick drives the
 * timed states 18 and 502 and two checks: one ends a walk on which she has stopped making headway,
 * and one hands a rain event to scripts that implement EventDispatcher.EventListener. onEnter adds
 * the rain listener and onExit removes it.
 */
package app.village.grandma

import app.characters.CharacterScript
import events.EventDispatcher
import app.grandpa.findPath
import geom.Vector2
import kh.ExitAnimations
import mh.CharacterAnimations
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.hypot

/**
 * The base of grandma's scene scripts. Below 2000 it runs grandma's base states: 1000 the prelude
 * (her skin for the season), 18 the door step before 500 (home-in) and 501 (home-out), and the
 * walks, waits and finish of [app.characters.ActorExtensions]; a walk that sets off the other way
 * first plays the rotation [getRotationAnim] gives. The usage bits are the start flags: 1 puts her
 * on the spot at once (no door), 2 asks for a fresh partner (GrandmaMilkCow's cow).
 */
abstract class VillageActorScript(id: String, private val controller: VillageController, actor: SpineActor, private val usage: Int) :
    CharacterScript(id, actor, 1) {

    /** The velocity of the actor as the scripts reach it: x, y, z, live. */
    inner class Motion {
        fun getVelocity(): FloatArray = this@VillageActorScript.getVelocity().values()
    }

    private val motion = Motion()
    private val itemActors = mutableMapOf<String, SpineActor>()
    /**
     * Only stored and read back here.
     */
    private var persistent = false
    private var scriptTimeMs = 0L
    private var raining = false // a "rain" event came
    /**
     * Whether the last tick saw rain, so the rain event is sent once per change from dry to rain.
     */
    private var rainSeen = false
    /**
     * Any rain event sets raining and nothing here clears it, so once set, isRaining stays true.
     */
    private val rainListener = EventDispatcher.Listener<EventDispatcher.Event> { raining = true }

    /**
     * Counts state 18 down in milliseconds.
     */
    private var doorStepMs = 0L
    /**
     * An x offset for the next walk target, set by state 12 and reset to 0 by the next
     * walkOrRotate.
     */
    private var offsetX = 0f
    /**
     * The walk state and argument held back while she turns; set only together with state 502.
     */
    private var pendingWalk: Pair<Int, Int>? = null
    private var pendingFacing = 0
    /**
     * True once the rotation animation has started playing.
     */
    private var rotating = false
    /**
     * Starting with NaN makes the first distance test false, since NaN compares false, so the
     * first check only records her position.
     */
    private val headway = Vector2(Float.NaN)
    private var noHeadwayMs = 0L

    init {
        // Her walk across the village, in scene units per second.
        setBaseWalkSpeed(50f)
    }

    fun getController(): VillageController = controller

    /**
     * Every bit of flag must be set: with usage 3, both isUsage(1) and isUsage(3) are true.
     */
    fun isUsage(flag: Int) = (usage and flag) == flag
    fun getEventArg() = usage
    fun setPersistent(value: Boolean) {
        persistent = value
    }
    fun isPersistent() = persistent
    fun isLogEnabled() = isDebugEnabled()
    /** Whether it rains, or has rained on the bus since the script started. */
    fun isRaining() = raining || getContext().weather.current.precipitation.isRain()

    /** Seconds since the script started. */
    fun getScriptTime() = scriptTimeMs / 1000f

    fun getPoints() = graph
    fun getMotion() = motion

    // The queue and the recorded state under the names grandma's scripts use

    fun addState(state: Int) = addCommand(state)
    fun addStateWithArg(state: Int, arg: Int) = addCommand(state, arg)
    fun getCurrentArg() = getStateArg()
    fun setCurrentArg(value: Int) = setStateArg(value)

    /** Runs the callback, then ends the state, when the track's entry completes. */
    fun updateTrack(track: Int, dt: Float, callback: () -> Unit) = waitTrackEnd(track, dt, callback)

    /** Called when the queue runs dry: the script queues what she does next. By default she goes home. */
    open fun chooseIdle() {
        // A hidden grandma skips the walk home and the door; only state 5 is queued.
        if (actor.isVisible) {
            // Walks the graph to waypoint 2, then takes the door step and goes in.
            addStateWithArg(14, 2)
            addState(18)
            addState(500)
        }
        addState(5)
    }

    override fun performIdleAction() = chooseIdle()

    /** Called once the script has queued its start, before the first state runs. */
    open fun made() {}

    /** The rotation to play when she turns while [walkAnim] plays (done: it has ended); null waits for its end. */
    open fun getRotationAnim(walkAnim: String, done: Boolean): String? =
        if (done || walkAnim.startsWith("walk/") || walkAnim in CharacterAnimations.getStandAnimations() || walkAnim == "idle") {
            // walk/45 gives rotation/45; every other accepted animation gives rotation/0.
            if (walkAnim == "walk/45") "rotation/45" else "rotation/0"
        } else null

    // Items

    /** A prop skeleton (a bucket, a basket) that she can hold; it is found by name when attached with no actor. */
    fun createItemActor(name: String, animation: String, scale: Float, onLoaded: (SpineActor) -> Unit): SpineActor {
        // The item is registered by name, so attachItem with a null actor finds it; a second item
        // with the same name replaces the entry.
        val item = SpineActor(actor.landscapeView)
        item.name = name
        item.setSkeletonFiles(arrayOf("$name.skel"))
        item.defaultAnimation = animation
        item.scale = scale
        item.whenLoaded { onLoaded(it) }
        itemActors[name] = item
        return item
    }

    /** Puts the item in hand 0 or 1 (mode as [attachItemToHand]), turned by angle and scaled. */
    fun attachItem(hand: Int, mode: Int, name: String, item: Actor?, angle: Float, scale: Float, offset: Vector2) =
        attachItemToHand(hand, mode, name, item ?: itemActors[name], scale, scale, offset, angleOffset = angle)

    fun createSound(name: String) = loadSound(name)

    // Lifecycle

    override fun onEnter() {
        super.onEnter()
        // Added on enter and removed on exit, so rain events count only while the script runs.
        getEventDispatcher().addListener("rain", rainListener)
        made()
    }

    override fun onExit() {
        super.onExit()
        getEventDispatcher().removeListener(rainListener)
    }

    override fun doInit() {
        // Saved before super.doInit, so that usage 1 can put her back where she stood.
        val x = actor.worldX
        val z = actor.worldZ
        super.doInit()
        // Usage 1 keeps her where the script placed her, in sight.
        if (isUsage(1) && !hasFlag(1)) {
            actor.worldX = x
            actor.worldZ = z
            actor.isVisible = true
        }
    }

    // States

    override fun switchState(state: Int, arg: Int) {
        // Any new state drops a held walk, so a state set while she is turning cancels that walk.
        pendingWalk = null
        rotating = false
        when (state) {
            14 -> {
                // Along the graph, one waypoint at a time, from the nearest one.
                getCommands().addAll(0, graph.findPath(graph.closestId(currentPoint()), arg).map { 1 to it })
                // With the path's steps at the head of the queue, state 1 runs next for each
                // waypoint: from the nearest waypoint 3 to arg 9 through 7, the queue holds (1,3),
                // (1,7), (1,9).
                super.switchState(3, 0)
            }
            15 -> {
                // A spot is reached along the graph too; the offsets set for it hold for the last step.
                val way = graph.findPath(graph.closestId(currentPoint()), arg)
                // A way of one or two points is walked directly as this state.
                if (way.size <= 2) return walkOrRotate(state, arg)
                val (x, z) = takeOffsets()
                // All steps but the last go as state 1; then 12 and 13 reapply the x and z
                // offsets, and 15 runs again. From the last-but-one waypoint the way has two
                // points, so that final step is walked directly.
                getCommands().addAll(0, way.dropLast(1).map { 1 to it } + listOf(12 to x.toInt(), 13 to z.toInt(), 15 to arg))
                // Cleared so that an earlier offset does not shift the intermediate graph steps.
                offsetX = 0f
                super.switchState(3, 0)
            }
            in WALKS -> walkOrRotate(state, arg)
            12 -> {
                // Kept for the next walkOrRotate, which adds it to the target's x.
                offsetX = arg.toFloat()
                super.switchState(state, arg)
            }
            18 -> {
                // She stops on the step a moment while the door opens.
                record(state, arg)
                // Zeroes her velocity in place so she stands still on the step.
                getVelocity().values().fill(0f)
                if (actor.isVisible) resetAnimation()
                doorStepMs = DOOR_STEP_MS
            }
            1000 -> {
                record(state, arg)
                prelude()
                setState(3, 0)
            }
            else -> super.switchState(state, arg)
        }
    }

    override fun getStateName(state: Int): String = when (state) {
        18 -> "DOOR_STEP"
        1000 -> "PRELUDE"
        else -> super.getStateName(state)
    }

    private fun record(state: Int, arg: Int) {
        setCurrentState(state)
        setStateArg(arg)
    }

    /** Her skin for the season: the winter one in winter, her everyday one otherwise. */
    private fun prelude() {
        val skeleton = getSkeleton()
        val skin = if (getContext().season.value == "winter") "winter" else controller.getEverydaySkin()
        if (skin != null && skeleton.skin != skin) {
            skeleton.setSkin(skin)
            skeleton.setToSetupPose()
        }
        setHeadVariation(HeadVariation.RANDOM)
    }

    /** A walk that sets off the other way first plays the rotation; she turns when it ends. */
    private fun walkOrRotate(state: Int, arg: Int) {
        // The target x includes any offset from state 12: a waypoint at 200, an offset of 30 and
        // her position at 250 give dx = -20, so facing 1.
        val dx = getPoints().requirePoint(arg).position.x + offsetX - actor.worldX
        offsetX = 0f
        val facing = if (dx > 0) 2 else 1
        // No turn when she is hidden, the target has no x difference, she already faces that way,
        // or track 0 plays nothing.
        if (!actor.isVisible || dx == 0f || facing == getFacing() || getTrackNames()[0].isEmpty()) {
            super.switchState(state, arg)
            return
        }
        // State 502 records the turn, with argument 1 when turning to facing 2 and 0 otherwise.
        record(502, if (facing == 2) 1 else 0)
        if (isLogEnabled()) p("===" + actor.name + ".rotate(" + getStateName(state) + ", " + arg + ")")
        pendingWalk = state to arg
        pendingFacing = facing
        stepRotation()
    }

    private fun stepRotation() {
        val walk = pendingWalk ?: return
        val entry = getTrackEntries()[0]
        // Done when track 0 has no entry or its entry has completed.
        val done = entry == null || entry.isComplete
        // In two phases: before turning, the rotation starts if getRotationAnim gives one, and
        // otherwise it waits for the current animation to end; once turning, it waits for the
        // rotation to end.
        if (rotating) {
            if (!done) return
        } else {
            val rotation = getRotationAnim(getTrackNames()[0], done)
            if (rotation != null) {
                rotating = true
                playTrack(0, rotation, false, false)
                return
            }
            if (!done) return
        }
        pendingWalk = null
        rotating = false
        // The facing changes only after the turn, so the walk starts in the new direction.
        setFacing(pendingFacing)
        updateFacing()
        super.switchState(walk.first, walk.second)
    }

    override fun doTick(elapsed: Long) {
        // Runs before super.doTick, so it measures the position the previous tick left.
        checkHeadway(elapsed)
        super.doTick(elapsed)
        scriptTimeMs += elapsed
        when (getCurrentState()) {
            18 -> {
                doorStepMs -= elapsed
                // State 18 ends once 300 ms have passed, at most one tick late.
                if (doorStepMs <= 0) setState(3, 0)
            }
            502 -> stepRotation()
            // Nothing more to do after a walk: she stands idle.
            3 -> if (isIdle() && getTrackNames()[0] == pickAnimation(getSpeed(), true)) resetAnimation()
        }
        // When it starts to rain, the rain reaches a script that listens for events (GrandmaMilkCow), as grandpa's base delivers it.
        val rain = getContext().weather.current.precipitation.isRain()
        // Sent only on the tick the rain begins, and only when this script also implements
        // EventListener.
        if (rain && !rainSeen && isRunning) (this as? EventDispatcher.EventListener)?.onEvent(EventDispatcher.Event("rain", this))
        rainSeen = rain
    }

    /** A walk that makes no headway for a while (a script holds her back) ends where she stands. */
    private fun checkHeadway(elapsed: Long) {
        // Resets when she is not walking or has moved more than 1 unit from the saved spot; the
        // spot is where the stillness began, not the last tick's position.
        if (getCurrentState() !in WALKS || !(hypot(actor.worldX - headway.x, actor.worldZ - headway.y) <= 1f)) {
            headway.x = actor.worldX
            headway.y = actor.worldZ
            noHeadwayMs = 0
            return
        }
        noHeadwayMs += elapsed
        // 1000 ms within 1 unit of that spot ends the walk in state 3.
        if (noHeadwayMs < NO_HEADWAY_MS) return
        if (isLogEnabled()) p("===" + actor.name + ".blocked(" + getStateName(getCurrentState()) + ", " + getCurrentArg() + ")")
        getVelocity().values().fill(0f)
        setState(3, 0)
    }

    // The door

    override fun getHomeInAnimation(index: Int): Pair<String, String> =
        Pair(CharacterAnimations.getHomeInAnimations()[if (index == 1) 2 else 1], "home_in")

    /**
     * With items, exit animation 1; on a swap, home_out/swap; otherwise exit animation 0. The
     * second value is the animator key home_out.
     */
    override fun getHomeOutAnimation(swap: Boolean): Pair<String, String> = Pair(
        when {
            hasItems() -> ExitAnimations.getNames()[1]
            swap -> "home_out/swap"
            else -> ExitAnimations.getNames()[0]
        }, "home_out"
    )

    /** Goes in through the door, running when she hurries. */
    override fun onHomeIn(swap: Boolean) {
        // Running picks index 1, which getHomeInAnimation maps to home-in animation 2; otherwise
        // it maps to animation 1.
        val animation = getHomeInAnimation(if (getGait() == "run") 1 else 0)
        playTrack(0, animation.first, false, false)
        getOwner().getAnimator().play(animation.second, getAnimationKey())
    }

    companion object {
        /**
         * States treated as walks by the turn before a walk and by the headway check.
         */
        private val WALKS = setOf(1, 11, 14, 15, 22)
        private const val DOOR_STEP_MS = 300L
        private const val NO_HEADWAY_MS = 1000L
    }
}
