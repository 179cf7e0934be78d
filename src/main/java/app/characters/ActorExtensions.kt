/*
 * Drives an actor from a queue of (state, argument) commands. applyState enters a state, doTick
 * advances it on every tick, and next takes the following command or asks runBehaviour, or a
 * partner's thinking callback, for more. Walk states move the actor straight toward a waypoint at
 * getSpeed. Other states ease the velocity toward getRestSpeed and move by it. Animations go
 * through playTrack, which records each track's name in trackNames; later calls use that record to
 * skip restarting a looping animation and to pick a mix. Overriding the innermost link of a chain
 * changes every name that forwards to it.
 */
package app.characters

import audio.Sound
import common.Direction
import debug.DebugFlags
import events.EventDispatcher
import geom.Transform
import geom.Vector2
import graph.WaypointGraph
import rs.core.Ticker
import rs.core.p
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.ScriptBase
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.random.Random

/**
 * The base of every actor script. It keeps a queue of (state, argument) commands and runs one state
 * at a time: states below 1000 are the base's own (walks, waits, offsets, the finish), higher ones
 * belong to the script. State 3 takes the next command, or asks the script for more when the queue
 * is empty. The files name the same member in many ways; each name hands on to one implementation,
 * and the hooks that scripts override under several names are called through a chain.
 */
abstract class ActorExtensions(val id: String, actor: SpineActor, val kind: Int = 0, owner: Any? = null) : ScriptBase() {

    /**
     * BY_ANIMATION makes getSpeed take moveSpeedFactor from the animation; BY_SPEED uses baseSpeed
     * times the speed scale.
     */
    enum class MotionMode { BY_ANIMATION, BY_SPEED }

    /**
     * Mirrors MotionMode; setMoveMode maps each value onto the MotionMode value of the same name.
     */
    enum class MoveMode { BY_ANIMATION, BY_SPEED }

    /**
     * NO_INERTIA makes approachVelocity3d jump straight to the target velocity instead of easing
     * toward it.
     */
    enum class Inertia { NORMAL, NO_INERTIA }

    val actor: SpineActor = actor
    /**
     * The first script on an actor caches its scale here, so a later script on the same actor
     * starts from the unvaried scale and not from one a setVariation already changed.
     */
    private val actorScale = ownScales.getOrPut(actor) { actor.scale }
    val displayActor: SpineActor get() = actor
    val scriptActor: SpineActor get() = actor
    val view: SpineActor get() = actor
    val sprite: SpineActor get() = actor

    /**
     * Pending (state, argument) pairs: addCommand appends at the back and next takes from the
     * front.
     */
    private val commands = ArrayDeque<Pair<Int, Int>>()
    var state = 0
    var stateParam = 0
    private var subState = 0
    /**
     * Milliseconds in the current state; applyState zeroes it and doTick adds each tick's ms.
     */
    private var stateTime = 0L
    /**
     * The remaining time of a wait (state 4), counted down by doTick.
     */
    private var waitTimeMs = 0L
    /**
     * Offsets set by states 12 and 13; the next walkTo adds them to its target and clears them.
     */
    private var offsetX = 0f
    private var offsetZ = 0f
    /** Where the running walk heads. */
    protected var target: Vector2? = null
        private set
    /**
     * The prefix of the walk animations ("walk" or "run"). In baseSpeed it also chooses between
     * runSpeed and walkSpeed.
     */
    private var gait = "walk"
    /**
     * With oneShot set, runBehaviour is asked only once, and next finishes the script when the
     * queue is empty and track 0 is done.
     */
    private var oneShot = false
    private var behaviourRan = false
    /**
     * Makes getMixDuration return 0, so every animation change cuts over without a blend.
     */
    private var instantMix = false
    /**
     * Set by state 9; stopMoving puts the gait back to walk at the end of that hurried walk.
     */
    private var hurried = false
    /**
     * Values set by state 17, stored under key 17; hasFlag reads them.
     */
    private val flags = mutableMapOf<Int, Int>()
    /**
     * While set, this replaces runBehaviour each time next finds the queue empty, and oneShot no
     * longer limits how often it is called.
     */
    private var thinking: ((ActorExtensions) -> Unit)? = null
    private val partnerList = mutableListOf<ActorExtensions>()
    val onFinish = mutableListOf<() -> Unit>()
    /**
     * Actions paired with the scriptTime they fall due at; runPendingActions runs them.
     */
    private val pendingActions = mutableListOf<Pair<Long, () -> Unit>>()
    /**
     * The sum of tick ms since the script started, the clock that runLater counts from.
     */
    private var scriptTime = 0L
    /**
     * Velocity in slots 0 to 2 for x, y and z, in units that velocityScale turns into pixels.
     */
    private val velocity = Transform(0f)
    private var speedScaleValue = 1f
    private var inertia = Inertia.NORMAL
    private var motionMode = MotionMode.BY_SPEED
    private var baseScale = 1f
    private var variation = 1f
    private var acceleration = 4f
    private var deceleration = 4f
    private var turnMixDuration = 0.2f
    private val gaitTimeScales = mutableMapOf<String, Float>()
    private var turnTimeScale = 1f
    private var pathOffset = Vector2(0f)
    private var wandering = true
    private var startTime = 0L
    /**
     * The last animation name playTrack set on each of the five tracks, or empty once the track is
     * cleared.
     */
    private val trackNames = Array(5) { "" }

    /**
     * Starts at 2, facing right, until a walk or the script turns it.
     */
    var direction = 2
    /**
     * The walk's speed (px/s): its pace times moveSpeed. The animals' inits match line for line, the cow's walkSpeed = 1f
     * where the horse's moveSpeed = 1f stands, so setting walkSpeed sets moveSpeed; setBaseWalkSpeed, setWalkSpeed and
     * setSpeed set the pace.
     */
    var walkSpeed: Float
        get() = walkPace * moveSpeed
        set(value) {
            moveSpeed = value
        }
    private var walkPace = 100f
    var runSpeed = 250f
    /**
     * Reads and writes the current gait's speed. In "run" this is runSpeed. Otherwise a read gives
     * walkSpeed but a write sets walkPace: setting 120 while walking with moveSpeed 1.5 reads back
     * as 180.
     */
    var baseSpeed: Float
        get() = if (gait == "run") runSpeed else walkSpeed
        set(value) = if (gait == "run") runSpeed = value else walkPace = value
    var speedFactor = 1f
    var timeScale = 1f
    private var defaultMix = 0.3f
    var isDebug = false
    /**
     * Each script gets its own generator, seeded from the default one.
     */
    val random: Random = Random(Random.nextLong())

    /** The landscape's waypoint graph, under the names the scripts use for it. */
    val graph: WaypointGraph get() = WaypointGraph.village
    /** The route of the layer the actor starts on (startLayerIndex): the road in front of the house, or the pasture behind it. */
    val map: WaypointGraph get() = village.landscapeHelper.subGraph(if (startLayerIndex == 0) village.roadPointIds else village.pasturePointIds)
    val landscape: WaypointGraph get() = graph
    fun getArea() = graph
    fun pointGraph() = graph
    fun getRoute() = graph
    open fun getPathMap() = graph
    fun getTrackPaths() = graph
    protected fun WaypointGraph.Node.getPosition() = position
    /** Of the ids, the one nearest to where the actor stands (the horse passes its walk distance, which does not count). */
    protected fun WaypointGraph.findClosestPoint(distance: Float, ids: List<Int>) = ids.minBy { WaypointGraph.distance(requirePoint(it).position, currentPoint()) }

    /** The village the actor lives in, under the names the animals' scripts reach it by. */
    val village: VillageLandscape get() = actor.landscapeView.landscape() as VillageLandscape
    /**
     * Extensions on ActorExtensions that only subclasses can see, so a script can reach the
     * village through any actor script it holds.
     */
    protected fun ActorExtensions.context() = village
    protected val ActorExtensions.villageLife get() = village
    protected val ActorExtensions.scene get() = village
    protected fun ActorExtensions.getLandscape() = village
    fun getStreet() = village

    // The queue

    fun addCommand(state: Int, arg: Int = 0) {
        // Commands run in the order added, each once the state before it has returned to 3.
        commands.addLast(state to arg)
    }

    fun addAction(state: Int, arg: Int = 0) = addCommand(state, arg)
    fun queueAction(state: Int) = addCommand(state)
    fun addSequence(state: Int) = addCommand(state)
    fun queueState(state: Int, arg: Int = 0) = addCommand(state, arg)
    fun enqueueState(state: Int, arg: Int = 0) = addCommand(state, arg)
    /**
     * Returns the live queue, so callers who change this list change what runs next.
     */
    fun getCommands(): MutableList<Pair<Int, Int>> = commands
    fun containsCommand(test: (Pair<Int, Int>) -> Boolean) = commands.any(test)
    fun clearCommands() = commands.clear()
    fun resetCommands() = clearCommands()
    fun cancelActions() = clearCommands()

    /** Queues a walk to the waypoint; 0 when the actor already stands there. */
    fun tryWalkTo(id: Int): Int {
        val p = graph.requirePoint(id).position
        // Within one pixel counts as already there: 0.6 px off on x and 0.5 on z is about 0.78 px,
        // so nothing is queued.
        if (hypot(p.x - actor.worldX, p.y - actor.worldZ) < 1f) return 0
        addCommand(1, id)
        return 1
    }

    /** Drops the running state and switches to the given one at once. */
    fun interrupt(state: Int) = setState(state, 0)
    fun sendSignal(state: Int, arg: Int) = setState(state, arg)

    // The state switch: setState, switchState and applyState are one chain, outermost first.

    open fun setState(state: Int, arg: Int = 0) = switchState(state, arg)

    /**
     * Overriding any link of this chain catches every switch made through the names above it.
     */
    open fun switchState(state: Int, arg: Int = 0) = applyState(state, arg)

    /**
     * Records the state, its argument and a fresh state clock, then does what entering the state
     * needs. States that act at once (offsets, the flag, hurry, stops) chain straight into next,
     * so a run of them is used up in one call. Any other state below 1000 is passed over. States
     * from 1000 up stay set, and the base does not advance them.
     */
    open fun applyState(state: Int, arg: Int = 0) {
        this.state = state
        stateParam = arg
        stateTime = 0L
        when (state) {
            // The walk states take a waypoint id as their argument, and the pending offsets are
            // added to that point.
            1, 14, 15, 22 -> walkTo(graph.requirePoint(arg).position, true)
            11 -> walkTo(graph.requirePoint(arg).position, true)
            3 -> next()
            // The argument is the wait in milliseconds.
            4 -> waitTimeMs = arg.toLong()
            5 -> finish()
            // These states stop the motion and go straight on.
            6, 7, 8 -> {
                stopMoving()
                next()
            }
            9 -> {
                gait = "run"
                hurried = true
                next()
            }
            // A second 12 before the walk replaces the first offset; offsets do not add up.
            12 -> {
                offsetX = arg.toFloat()
                next()
            }
            13 -> {
                offsetZ = arg.toFloat()
                next()
            }
            17 -> {
                flags[17] = arg
                next()
            }
            19, 21 -> stopMoving()
            20 -> {
                // The loop runs over a copy, so a callback that adds or removes onFinish entries
                // does not disturb it.
                onFinish.toList().forEach { it() }
                // A pair's end may have restarted the actor already (PairScript.resume).
                if (this.state == 20) next()
            }
            else -> if (state < 1000) next()
        }
    }

    /**
     * Debug labels; any other state shows as its number, e.g. 1003 as "1003".
     */
    open fun getStateName(state: Int): String = when (state) {
        1 -> "WALK"
        3 -> "IDLE"
        4 -> "WAIT"
        5 -> "FINISH"
        9 -> "HURRY"
        11 -> "GO_TO_POINT"
        12 -> "OFFSET_X"
        13 -> "OFFSET_Z"
        14 -> "WALK_GRAPH"
        15, 22 -> "GO_TO_SPOT"
        19 -> "HOLD"
        20 -> "PAIR_END"
        21 -> "PAIR_WAIT"
        else -> state.toString()
    }

    fun stateName(state: Int) = getStateName(state)

    /** Takes the next command, or asks the script for more when the queue is empty. */
    private fun next() {
        // State 3 is set first, so the script's hooks see the actor idle, and nothing more happens
        // while the script is not running.
        state = 3
        if (!isRunning) return
        if (commands.isEmpty()) {
            val think = thinking
            if (think != null) {
                think(this)
            } else if (!oneShot || !behaviourRan) {
                // Without a thinking callback, each empty queue calls runBehaviour, except that a
                // one-shot script calls it only the first time.
                behaviourRan = true
                runBehaviour()
            }
        }
        // Whatever the hooks just queued is taken in this same call, so no idle tick passes
        // between a behaviour and its first command.
        val command = commands.removeFirstOrNull()
        if (command != null) {
            setState(command.first, command.second)
        } else if (oneShot && trackEntries[0].let { it == null || it.isComplete }) {
            // A one-shot script finishes once its queue is done and the animation it ends on has played.
            finish()
        } else {
            // With nothing to do the actor stays in 3. doTick calls next again only once commands
            // arrive, or on every tick for a one-shot script.
            stopMoving()
        }
    }

    /** Called when the queue runs dry; scripts queue their next commands here, under any of these names. */
    open fun runBehaviour() = chooseIdleAction()
    open fun chooseIdleAction() = performIdleAction()
    open fun performIdleAction() = planRoute()
    /**
     * The innermost link is empty, so a script that overrides none of these names stays idle.
     */
    open fun planRoute() {}

    fun setOneShot(value: Boolean) {
        oneShot = value
    }

    // The recorded state under the names the scripts read and write it

    fun getCurrentState() = state
    fun currentState() = state
    fun setCurrentState(value: Int) {
        state = value
    }
    fun getStateId() = state
    fun setStateId(value: Int) {
        state = value
    }
    fun getStateArg() = stateParam
    fun setStateArg(value: Int) {
        stateParam = value
    }
    fun setCurrentParam(value: Int) = setStateArg(value)
    protected fun ActorExtensions.getState() = state
    protected fun ActorExtensions.setStateParam(value: Int) = setStateArg(value)
    fun getCurrentSubState() = subState
    fun setCurrentSubState(value: Int) {
        subState = value
    }
    /** The side the actor faces, 1 for left, 0 for right (the cow turns when it is 1, and its TURN then faces the other side). */
    fun startState() = if (direction == 1) 1 else 0

    /** Whether the actor stands idle: in state 3 with nothing queued. */
    fun isIdle() = state == 3 && commands.isEmpty()
    fun getWaitTimeMs() = waitTimeMs
    fun setWaitTimeMs(value: Long) {
        waitTimeMs = value
    }
    /**
     * The wait left, in seconds: 1500 ms gives 1.5.
     */
    fun getRemainingTime() = waitTimeMs * 0.001f
    /**
     * Only the value 1 counts; a flag never set, or set to anything else, reads false.
     */
    open fun hasFlag(flag: Int) = flags[flag] == 1

    // Pairs: a partner script may take over what this actor does next

    fun isThinking(callback: (ActorExtensions) -> Unit) = thinking == callback
    /**
     * isThinking compares by reference, so only this very callback object matches it later.
     */
    fun setThinking(callback: (ActorExtensions) -> Unit) {
        thinking = callback
    }
    fun partners() = partnerList
    val active: Boolean get() = isRunning

    /** Drops the queue and the pair's thinking, and starts again from state 3. */
    fun restart() {
        commands.clear()
        // While partners remain, the thinking callback is kept, so a paired actor goes on asking
        // its pair.
        if (partnerList.isEmpty()) thinking = null
    }

    // Lifecycle: the engine's hooks hand on to the names the scripts override

    override fun onEnter() {
        // doInit runs after the engine's own entry.
        super.onEnter()
        doInit()
    }

    /**
     * Starts the clock, lets the script build its vehicle and start, then enters state 3, unless
     * doStart has already moved the state away from 0 or stopped the script.
     */
    override fun onActivated() {
        super.onActivated()
        startTime = Ticker.main.time
        createVehicle()
        doStart()
        if (isRunning && state == 0) setState(3, 0)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        doStop()
    }

    override fun onExit() {
        super.onExit()
        // Disposal runs first, then the onFinish callbacks, so listeners hear of the end after the
        // cleanup.
        dispose()
        onFinish.toList().forEach { it() }
    }

    protected open fun doInit() {}
    protected open fun doStart() = onStarted()
    protected open fun onStarted() {}
    protected open fun doStop() {}
    open fun dispose() = onDispose()
    protected open fun onDispose() = doDispose()
    protected open fun doDispose() {}

    override fun onScriptTick(ms: Long) = update(ms)

    // The tick: update, updateState and doTick are one chain, outermost first.

    open fun update(t: Long) = updateState(t)
    /**
     * Overriding any link of the tick chain takes over every tick.
     */
    protected open fun updateState(deltaMs: Long) = doTick(deltaMs)
    /**
     * Advances the clock and the due actions before the state, so an action run here may change
     * the state before that state is ticked.
     */
    protected open fun doTick(timeMs: Long) {
        stateTime += timeMs
        runPendingActions(timeMs)
        val dt = timeMs * 0.001f
        when (state) {
            1, 11, 14, 15, 22 -> stepWalk(dt)
            4 -> {
                waitTimeMs -= timeMs
                if (waitTimeMs <= 0) setState(3, 0)
            }
            // An idle actor picks up commands queued since the last tick, and a one-shot one keeps
            // checking whether it may finish.
            3 -> if (commands.isNotEmpty() || oneShot) next()
            // 19 with arg 0 is a short hold, until track 0 ends or loops (the dog in the fetch); arg 1 holds until released (the cow).
            19 -> if (stateParam == 0 && trackEntries[0].let { it == null || it.isComplete || it.loop }) setState(3, 0)
            // PAIR_WAIT holds until every partner also waits or has stopped. Then the waiting
            // partners are released, and this actor last; the state check covers a partner's
            // release having already moved this actor on.
            21 -> if (partnerList.all { it.state == 21 || !it.isRunning }) {
                partnerList.forEach { if (it.state == 21) it.setState(3, 0) }
                if (state == 21) setState(3, 0)
            }
        }
        // Outside the walk states the velocity eases toward the rest speed, the way the actor
        // faces. With deceleration 4 and a 16 ms tick, about 6% of the gap closes each tick.
        if (state != 1 && state != 11 && state != 14 && state != 15 && state != 22) {
            getRestSpeed()?.let { approachVelocity(Vector2(it * directionSign(), 0f), deceleration, dt) }
            moveByVelocity(dt)
        }
    }

    /**
     * The milliseconds since the current state was entered.
     */
    fun getStateTime() = stateTime

    /** Actions waiting for their time (ms on the script's clock); a character's door and turn states drop them. */
    fun getPendingActions() = pendingActions

    fun runLater(delayMs: Long, action: () -> Unit) {
        // Due times use scriptTime, which advances only while the script ticks, so a paused script
        // also delays its actions.
        pendingActions += scriptTime + delayMs to action
    }

    /**
     * Due entries are taken from a snapshot, and each is removed before it runs, so an action may
     * schedule more. Actions added during the run are checked on the next tick at the earliest.
     */
    private fun runPendingActions(ms: Long) {
        scriptTime += ms
        pendingActions.filter { it.first <= scriptTime }.forEach {
            pendingActions.remove(it)
            it.second()
        }
    }

    // Walking

    /** The offsets set by 12 and 13 for the next walk, handed over and cleared (for a walk that goes by other points first). */
    fun takeOffsets() = (offsetX to offsetZ).also {
        offsetX = 0f
        offsetZ = 0f
    }

    /**
     * Sets the target with any pending offsets, turns toward the target's side when turnsToWalk
     * holds, and starts the gait's animation on track 0.
     */
    private fun walkTo(point: Vector2, withOffsets: Boolean) {
        target = Vector2(point.x + if (withOffsets) offsetX else 0f, point.y + if (withOffsets) offsetZ else 0f)
        offsetX = 0f
        offsetZ = 0f
        actor.isVisible = true
        val dx = target!!.x - actor.worldX
        // A walk that keeps the same x changes depth only and keeps the facing.
        if (dx != 0f && turnsToWalk) {
            val d = if (dx > 0) 2 else 1
            // The skeleton is turned even when only actor.direction has drifted from the script's
            // direction.
            if (d != direction || d != actor.direction) {
                direction = d
                applyDirection()
            }
        }
        // The walk does not restart the animation it would play when that one is on track 0 already (a skier's stride).
        pickAnimation(getSpeed(), true).let { if (it != trackNames[0] || trackEntries[0] == null) playAnimation(0, it, true) }
    }

    /**
     * Moves straight toward the target by speed times dt. A step that would reach or pass the
     * target lands on it and ends the walk in state 3: at 100 px/s and 0.016 s the step is 1.6 px,
     * so a target 1.2 px away is reached this tick.
     */
    private fun stepWalk(dt: Float) {
        // Without a target there is nothing to walk to, so the walk ends at once.
        val to = target ?: return setState(3, 0)
        val dx = to.x - actor.worldX
        val dz = to.y - actor.worldZ
        val distance = hypot(dx, dz)
        // At 16 ms per tick, walkPace 100, moveSpeed 1.2, speed scale 1, speedFactor 0.5 and
        // variation 1.1 give 66 px/s, a step of about 1.06 px.
        val step = getSpeed() * dt
        if (distance <= step || distance < 0.01f) {
            actor.worldX = to.x
            actor.worldZ = to.y
            target = null
            stopMoving()
            setState(3, 0)
        } else {
            actor.worldX += dx / distance * step
            actor.worldZ += dz / distance * step
            // The walking velocity is recorded, divided back by velocityScale. A state entered
            // mid-walk without stopMoving therefore eases down from walking speed instead of
            // stopping dead.
            velocity.values()[0] = dx / distance * getSpeed() / velocityScale
            velocity.values()[2] = dz / distance * getSpeed() / velocityScale
        }
    }

    /** Heads for the waypoint (plus the path offset) in the current gait; false when there is none. */
    fun walkPath(id: Int): Boolean {
        val p = graph.findPoint(id)?.position ?: return false
        target = Vector2(p.x + pathOffset.x, p.y + pathOffset.y)
        // Unlike walkTo, a target at the same x counts as lying to the right, and turnsToWalk is
        // not consulted.
        val d = if (target!!.x >= actor.worldX) 2 else 1
        if (d != direction) {
            direction = d
            applyDirection()
        }
        playAnimation(0, pickAnimation(getSpeed(), true), true)
        return true
    }

    /** Follows the path taken with walkPath; past its end the actor keeps going the way it faces. */
    fun runPath(track: Int, id: Int, dt: Float) {
        val to = target
        if (to == null) {
            actor.worldX += Direction.sign(direction) * getSpeed() * dt
            return
        }
        val dx = to.x - actor.worldX
        val dz = to.y - actor.worldZ
        val distance = hypot(dx, dz)
        val step = getSpeed() * dt
        // Reaching the target only clears it; the state stays as it is, so the caller decides what
        // follows.
        if (distance <= step) {
            actor.worldX = to.x
            actor.worldZ = to.y
            target = null
        } else {
            actor.worldX += dx / distance * step
            actor.worldZ += dz / distance * step
        }
    }

    /** Whether the actor stands more than the margin beyond either side of the screen. */
    fun isOutOfScreen(margin: Float): Boolean {
        // Without a stage, nothing counts as off the screen.
        val width = actor.stage?.width ?: return false
        return actor.x < -margin || actor.x > width + margin
    }

    fun setWandering(value: Boolean) {
        wandering = value
    }
    fun setPathOffset(value: Vector2) {
        // A copy is kept, so later changes to the caller's vector do not move the path.
        pathOffset = value.copy()
    }
    fun setIdleTarget(from: Int, to: Int) {
        // Queues a walk (state 1) to the waypoint to.
        addCommand(1, to)
    }
    fun setTransition(from: Int, to: Int) = setIdleTarget(from, to)
    fun setStartPosition(speed: Float) {
        // Restarts the secondsSinceStart clock and stops any motion.
        startTime = Ticker.main.time
        velocity.values().fill(0f)
    }

    /** Puts the actor at the waypoint's depth and starts the gait's animation there. */
    fun playAnimationAt(id: Int) {
        // Only the depth changes; the actor keeps its x.
        actor.worldZ = graph.requirePoint(id).position.y
        playAnimation(0, pickAnimation(getSpeed(), true), true)
    }

    /** Seconds since the script started, which the animals read to know when to leave. */
    val secondsSinceStart: Float get() = (Ticker.main.time - startTime) * 0.001f

    /** The waypoint the actor stands nearest to. */
    val posIndex: Int get() = graph.closestId(currentPoint())

    /**
     * Zeroes the velocity; turn starts the turn animation itself.
     */
    fun startTurn() = stopMoving()
    fun resetView() {
        actor.isVisible = true
    }
    fun resetPosition() = updatePosition()
    fun animationBase() = gait
    val zoneName: String get() = gait

    /** Script space: the ground plane (x, z) as 2D points, and back to world (x, y, z). */
    fun toScriptSpace(v: Vector2) = v.copy()
    fun fromScriptSpace(v: Vector2) = Transform(v.x, 0f, v.y)
    fun getHeading() = directionSign()

    /**
     * Zeroes the velocity outright, without the ease that doTick applies.
     */
    private fun stopMoving() {
        velocity.values().fill(0f)
        // A hurry (9) runs to the next stop only; a gait the script set itself lasts until it sets another.
        if (hurried && state != 9) {
            gait = "walk"
            hurried = false
        }
    }

    private fun moveByVelocity(dt: Float) {
        val v = velocity.values()
        // A still actor skips the writes, so its position setters are not called.
        if (v[0] == 0f && v[1] == 0f && v[2] == 0f) return
        actor.worldX += v[0] * dt * velocityScale
        actor.worldY += v[1] * dt * velocityScale
        actor.worldZ += v[2] * dt * velocityScale
    }

    /** The animations a script adds to or keeps out of the base's own, under the names the scripts use. */
    open val extraAnimationNames: Set<String> get() = emptySet()
    open val excludedAnimations: Set<String> get() = emptySet()
    open fun getIgnoredAnimations(): Set<String> = emptySet()
    open fun getRandomAnimations(): Set<String> = emptySet()
    fun getIdleAnimations() = getRandomAnimations()
    fun isSpecialAnimation(name: String) =
        name in extraAnimationNames || name in excludedAnimations || name in getIgnoredAnimations() || name in getRandomAnimations()

    /** The heading encoded in an animation name ("walk/45" is 45), 0 where there is none. */
    fun getAnimationAngle(name: String) = Regex("\\d+").findAll(name).lastOrNull()?.value?.toInt() ?: 0

    /** The animations that take the actor from one walk animation to another: a turn, or none. */
    open fun getTurnAnimations(cur: String, next: String): Array<String>? =
        if (getAnimationAngle(cur) != getAnimationAngle(next)) arrayOf("$gait/turn") else null
    open fun getWalkTransitionAnim(walkAnim: String, turning: Boolean): String? = null

    /** The walk or run animation for the speed; scripts may pick others. */
    open fun pickAnimation(speed: Float, isMoving: Boolean): String = if (isMoving) "$gait/0" else "idle"

    fun getGait() = gait
    fun setGait(value: String) {
        gait = value
    }
    fun currentActionName() = gait
    fun getMoveMode() = gait
    /**
     * Switches the gait for all later walks until it is set back; unlike state 9, arriving does
     * not undo it.
     */
    fun startRun() = setGait("run")
    fun stopRun() = setGait("walk")
    fun switchToRun() = startRun()
    fun switchToWalk() = stopRun()

    /** Ground speed: the gait's speed times the speed scale, or what the animation gives when it drives the speed. */
    open fun getSpeed(): Float =
        (if (motionMode == MotionMode.BY_ANIMATION) moveSpeedFactor else baseSpeed * speedScaleValue) * speedFactor * variation

    /** The ground speed of the animation on track 0, under the names the scripts override. */
    open val moveSpeedFactor: Float get() = getAnimationMoveSpeed()
    open fun getAnimationMoveSpeed(): Float = getPlayProgress()
    /** The speed the actor eases to at its deceleration, the way it faces, in a state that does not walk (a stop by default); null leaves its velocity alone. */
    protected open fun getRestSpeed(): Float? = 0f
    /** Whether a walk turns the actor to face its way. */
    protected open val turnsToWalk: Boolean get() = true
    /** Screen pixels a second for one unit of the velocity that the script sets. */
    protected open val velocityScale: Float get() = 1f
    /**
     * With neither walk nor run on track 0 the animation gives no speed, so in BY_ANIMATION mode
     * the actor stands still.
     */
    open fun getPlayProgress(): Float = if (playsWalkOrRun()) baseSpeed * speedScaleValue else 0f
    /** Whether track 0 plays a walk or run animation. */
    fun playsWalkOrRun() = trackNames[0].startsWith("walk") || trackNames[0].startsWith("run")

    fun setSpeedMode(mode: MotionMode) {
        motionMode = mode
    }
    fun setMoveMode(mode: MoveMode) {
        motionMode = if (mode == MoveMode.BY_ANIMATION) MotionMode.BY_ANIMATION else MotionMode.BY_SPEED
    }
    fun getBaseScale() = baseScale
    fun setBaseScale(value: Float) {
        baseScale = value
        // Scales multiply from the cached own scale: own 0.5, base 2 and variation 1.1 give 1.1,
        // however often either one is set.
        actor.scale = actorScale * baseScale * variation
    }
    fun setVariation(value: Float) {
        variation = value
        actor.scale = actorScale * baseScale * variation
    }
    fun setAnimationScale(value: Float) = setAnimationTimeScale(value)
    fun setAcceleration(value: Float) {
        acceleration = value
    }
    fun setDeceleration(value: Float) {
        deceleration = value
    }
    fun setAnimationTimeScale(value: Float) {
        timeScale = value
    }
    fun setTurnMixDuration(value: Float) {
        turnMixDuration = value
    }
    /**
     * Kept per gait prefix. playTrack multiplies the value for the text before '/' of a name into
     * that entry's timeScale.
     */
    fun setWalkTimeScale(value: Float) = gaitTimeScales.set("walk", value)
    fun setRunTimeScale(value: Float) = gaitTimeScales.set("run", value)
    fun setJumpTimeScale(value: Float) = gaitTimeScales.set("jump", value)
    fun setTurnTimeScale(value: Float) {
        turnTimeScale = value
    }
    fun getAnimationSpeed() = timeScale

    /** How fast an animation plays on a track, relative to the actor's time scale. */
    open fun getTrackSpeed(index: Int, name: String): Float = 1f

    // Tuning that scripts set on their actor: distances in pixels, delays in seconds
    var moveSpeed = 1f
    var walkDistance = 0f
    var runDistance = 0f
    var scaleFactor = 1f
    var pivotX = 0f
    var stepDelay = 0f
    var animSpeed = 1f
    var idleScale = 1f
    var walkScale = 1f
    var idleDelay = 0f
    var home = 0
    var startLayerIndex = 0

    fun getVelocity() = velocity
    /**
     * The three components are copied into the existing Transform, so anyone holding getVelocity
     * keeps seeing the live value.
     */
    fun setVelocity(value: Transform) {
        velocity.values()[0] = value.values()[0]
        velocity.values()[1] = value.values()[1]
        velocity.values()[2] = value.values()[2]
    }

    /** Eases the velocity towards v at the given rate (per second). */
    fun approachVelocity3d(v: Transform, rate: Float, dt: Float) {
        // Exponential ease: the fraction 1 - e^(-rate·dt) of the gap closes. At rate 4 over 0.25 s
        // that is about 63%, and the total barely depends on how the time is split into ticks.
        val k = if (inertia == Inertia.NO_INERTIA) 1f else 1f - exp(-rate * dt)
        for (i in 0..2) velocity.values()[i] += (v.values()[i] - velocity.values()[i]) * k
    }

    /**
     * The 2D vector's y goes to the z slot, so the vertical velocity eases toward 0.
     */
    fun approachVelocity(v: Vector2, rate: Float, dt: Float) = approachVelocity3d(Transform(v.x, 0f, v.y), rate, dt)
    fun moveTo(v: Vector2, rate: Float, dt: Float) = approachVelocity(v, rate, dt)
    fun moveBy(v: Vector2, rate: Float, dt: Float) = approachVelocity(v, rate, dt)

    fun speedScale() = speedScaleValue
    fun getSpeedScale() = speedScaleValue
    fun setSpeedScale(value: Float) {
        speedScaleValue = value
    }
    fun walkSpeed() = walkSpeed
    fun random() = random
    protected fun ActorExtensions.getRandom() = random
    fun randomFloat() = random.nextFloat()
    protected fun ActorExtensions.getWalkSpeed() = walkSpeed
    protected fun ActorExtensions.setWalkSpeed(value: Float) {
        walkPace = value
    }
    protected fun ActorExtensions.getRunSpeed() = runSpeed
    protected fun ActorExtensions.setRunSpeed(value: Float) {
        runSpeed = value
    }
    fun setBaseWalkSpeed(value: Float) {
        walkPace = value
    }
    fun setBaseRunSpeed(value: Float) {
        runSpeed = value
    }
    protected fun ActorExtensions.getBaseSpeed() = baseSpeed
    protected fun ActorExtensions.getSpeedFactor() = speedFactor
    protected fun ActorExtensions.getTimeScale() = timeScale
    /**
     * Without the script's own flag, both global debug flags must be on.
     */
    protected fun ActorExtensions.isDebug() = isDebug || DebugFlags.enabled && DebugFlags.verbose
    fun setSpeed(value: Float) {
        // Goes through the baseSpeed setter, so while walking it sets walkPace, not moveSpeed.
        baseSpeed = value
    }
    fun setInertia(value: Inertia) {
        inertia = value
    }

    // Direction: 1 faces left, 2 right

    protected fun ActorExtensions.getDirection() = direction
    protected fun ActorExtensions.setDirection(value: Int) {
        direction = value
    }
    fun setFacing(value: Int) {
        direction = value
    }
    fun getFacing() = direction
    fun directionSign() = Direction.sign(direction)

    /** Turns the skeleton to the script's direction. */
    fun applyDirection() {
        // onChangeDirection runs only when the skeleton's direction actually changed.
        val changed = actor.direction != direction
        actor.direction = direction
        if (changed) onChangeDirection(false)
    }

    fun updateFacing(swapAnimations: Boolean = true) = applyDirection()

    protected open fun onChangeDirection(swapAnimations: Boolean) {}

    fun updatePosition() {
        // Assigns worldX to itself, which runs the actor's setter again with its current value.
        actor.worldX = actor.worldX
    }

    fun currentPoint() = Vector2(actor.worldX, actor.worldZ)
    fun getPosition() = currentPoint()
    fun getWorldPoint() = currentPoint()
    fun getGroundPosition() = currentPoint()

    /** The display position on the ground plane (x, z). */
    fun toGroundCoords(v: Vector2) = v.copy()

    // Tracks: the names the scripts play under hand on, outermost first, to playTrack

    // The animals' fourth argument plays from the start and never queues: their states wait on track 0's own entry
    // (a queued idle behind a looping walk would end its state at once). Grandpa's ActorScript queues with it.
    open fun playAnimation(track: Int, name: String, loop: Boolean, queue: Boolean = false, add: Boolean = false, mix: Float = -1f): SpineTrackEntry? =
        setAnimationTrack(track, name, loop)

    /**
     * Always plays at once and never queues, through playTrack.
     */
    open fun setAnimationTrack(track: Int, name: String, loop: Boolean, forceReplay: Boolean = false, noFade: Boolean = false, alpha: Float = 1f): SpineTrackEntry? =
        playTrack(track, name, loop, false)

    fun setTrackAnimation(track: Int, name: String, loop: Boolean, queue: Boolean) = playTrack(track, name, loop, queue)

    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean) = playTrack(track, name, loop, queue)

    /** Plays (or queues) the animation on a track with the mix the script's rules give. */
    open fun playTrack(track: Int, name: String, loop: Boolean, queue: Boolean, transition: Boolean = false, mixDuration: Float = -1f): SpineTrackEntry? {
        // The track's current entry decides whether to keep it, queue behind it or replace it.
        val state = actor.spineObject.state
        val current = state.getCurrent(track)
        // A looping animation already on the track keeps running instead of restarting, unless the
        // call queues; only its name is recorded.
        if (!queue && current != null && current.getLoop() && loop && current.animationName == name) return current.also { trackNames[track] = name }
        // Queued behind an entry that has already ended, it plays at once.
        val entry = if (queue && current != null && (current.getLoop() || !current.isComplete)) state.addAnimation(track, name, loop, 0f)
        else state.setAnimation(track, name, loop)
        // A negative mix means none was given, so the script's rule from the track's last name to
        // this one decides.
        entry.mixDuration = if (mixDuration >= 0f) mixDuration else getMixDuration(trackNames[track], name)
        // With timeScale 1 and a walk time scale of 1.5, "walk/0" plays at 1.5. A name ending in
        // "turn" whose gait has no scale uses turnTimeScale, and any other name plays at the
        // actor's timeScale.
        entry.timeScale = timeScale * (gaitTimeScales[name.substringBefore('/')] ?: if (name.endsWith("turn")) turnTimeScale else 1f)
        trackNames[track] = name
        return entry
    }

    fun getWalkGroup() = "walk"

    /** The body's heading in an animation, as the angle its name gives. */
    fun getBodyFacing(name: String) = getAnimationAngle(name)

    /** Plays the gait's turn, then runs the callback. */
    fun turn(immediate: Boolean, next: String, callback: () -> Unit) {
        // With immediate the turn replaces track 0; otherwise it is queued behind the running
        // entry.
        val entry = playTrack(0, "$gait/turn", false, !immediate)
        // The callback waits for the turn to complete, and runs at once only when no entry came
        // back.
        if (entry == null) callback() else entry.runOnComplete { callback() }
    }

    fun startTurn(immediate: Boolean, next: String, callback: () -> Unit) = turn(immediate, next, callback)

    // Items and images held in the skeleton's slots

    private val attachedItems = mutableMapOf<String, AttachedItem>()

    fun getAttachedItems() = attachedItems

    fun attachActorToSlot(slot: String, bone: String, scaleX: Float, scaleY: Float, angle: Float, startX: Float, startY: Float,
                          x: Float, y: Float, depth: Float, handItem: Boolean, item: SpineActor) =
        attach(item.name, AttachedItem(slot, bone, scaleX, scaleY, angle, startX, startY, x, y, depth, handItem, item.spineObject))

    fun attachItemToSlot(slot: String, bone: String, scaleX: Float, scaleY: Float, angle: Float, startX: Float, startY: Float,
                         x: Float, y: Float, depth: Float, handItem: Boolean, itemName: String) =
        attach(itemName, AttachedItem(slot, bone, scaleX, scaleY, angle, startX, startY, x, y, depth, handItem, SpineObject(itemName)))

    /**
     * The item is recorded even without a skeleton object; only the attaching is skipped then.
     */
    private fun attach(name: String, item: AttachedItem) {
        attachedItems[name] = item
        val obj = item.getObject() ?: return
        getSpineObject().attachSkeletonToSlot(item.getSlotName(), item.getBoneName(), item.getScaleX(), item.getScaleY(), item.getAngle(),
            item.getStartOffsetX(), item.getStartOffsetY(), item.getOffsetX(), item.getOffsetY(), item.getDepth(), item.isHandItem(), obj)
    }

    /** Shows an image in a slot: the attachment of that name. */
    fun attachSlotImage(slot: String, attachment: String, scaleX: Float, scaleY: Float, angle: Float, startX: Float, startY: Float,
                        x: Float, y: Float, depth: Float, handItem: Boolean, name: String) {
        // The attachment name goes in the bone field, and no skeleton goes with it.
        attachedItems[name] = AttachedItem(slot, attachment, scaleX, scaleY, angle, startX, startY, x, y, depth, handItem, null)
        getSpineObject().setAttachment(slot, attachment)
    }

    fun detachSlotImage(name: String, slot: String) {
        attachedItems.remove(name)
        getSpineObject().setAttachment(slot, null)
    }

    /** A point of the landscape on the screen; the stand-in's ground is seen straight on. */
    fun projectPoint(v: Vector2) = v.copy()

    /**
     * Empties the track at once and forgets its name, so the next playTrack there takes its mix
     * from an empty name.
     */
    fun clearTrack(track: Int, mix: Float = 0f) {
        actor.spineObject.state.clearTrack(track)
        trackNames[track] = ""
    }

    fun fadeOutTrack(track: Int, mix: Float = 0.2f) = clearTrack(track, mix)
    fun fadeTrack(track: Int, mix: Float) = clearTrack(track, mix)
    fun updateWalkStep(track: Int, mix: Float) = clearTrack(track, mix)
    /**
     * Clears all five tracks.
     */
    fun clearTracks() = (0 until trackNames.size).forEach { clearTrack(it) }
    fun resetTracks() = applyDirection()
    /**
     * Plays the idle animation (pickAnimation with isMoving false) on track 0.
     */
    fun resetAnimation() = playAnimation(0, pickAnimation(0f, false), true)

    /** The blend time between two animations, under the names the scripts override. */
    open fun getMixDuration(cur: String, next: String): Float = if (instantMix) 0f else getTransitionTime(cur, next)
    open fun getTransitionTime(from: String, to: String): Float = getTransitionDuration(from, to)
    open fun getTransitionDuration(cur: String, next: String): Float = defaultMix

    fun setMixDuration(value: Float) {
        defaultMix = value
    }
    fun setInstantMix(value: Boolean) {
        instantMix = value
    }
    fun isInstantMix() = instantMix

    /**
     * Built fresh from the animation state on every read, so an array kept across ticks goes
     * stale.
     */
    val trackEntries: Array<SpineTrackEntry?> get() = Array(trackNames.size) { actor.spineObject.state.getCurrent(it) }
    fun trackEntries() = trackEntries
    fun getTracks() = trackEntries
    protected fun ActorExtensions.getTrackEntries() = trackEntries
    /**
     * The live array that playTrack and clearTrack write into.
     */
    val trackAnimationNames: Array<String> get() = trackNames
    fun getTrackNames() = trackNames
    fun trackNames() = trackNames
    protected fun ActorExtensions.getTrackAnimationNames() = trackNames

    /** Ends the state (back to 3) when the track's entry completes, after the callback. */
    fun waitTrackEnd(track: Int, dt: Float, callback: (() -> Unit)? = null) {
        val entry = trackEntries[track]
        // An empty track counts as ended.
        if (entry == null || entry.isComplete) {
            callback?.invoke()
            setState(3, 0)
        }
    }

    fun updateTrack(track: Int, dt: Float) = waitTrackEnd(track, dt)

    /** Ends the state (back to 3) once the test holds. */
    fun waitUntil(dt: Float, test: () -> Boolean) {
        if (test()) setState(3, 0)
    }

    /** Runs the callback, then ends the state, when the track's entry completes. */
    fun updateAction(track: Int, dt: Float, callback: () -> Unit) = waitTrackEnd(track, dt, callback)

    // The skeleton and the landscape

    fun getSpineObject() = actor.spineObject
    fun spineObject() = actor.spineObject
    fun getSkeleton() = actor.spineObject.skeleton
    protected fun ActorExtensions.getSpine() = actor.spineObject
    @get:JvmName("spineValue")
    val spine get() = actor.spineObject
    fun getContext() = actor.landscapeView.landscapeContext()
    /**
     * Falls back to the actor itself when it has no parent.
     */
    fun getContainer() = actor.parent ?: actor
    fun getHost() = ActorHost(getContainer())
    fun getOwner() = getHost()
    fun getAnimationKey() = kind
    fun getParentContainer() = getContainer()
    fun viewContainer() = getContainer()
    protected fun ActorExtensions.getStage() = actor.stage
    val stage get() = actor.stage
    fun stage() = actor.stage
    fun stageView() = getContainer()
    val layer get() = getContainer()
    val camera get() = Vector2(0f)
    fun spine() = actor.spineObject

    /** Loads a vehicle skeleton beside the actor, handing it on once it is ready. */
    fun loadVehicle(name: String, skeleton: String, animation: String, scale: Float, ready: (SpineActor) -> Unit): SpineActor {
        // The vehicle is returned at once, before loading ends; ready receives it once it has
        // loaded.
        val vehicle = SpineActor(actor.landscapeView)
        vehicle.name = name
        vehicle.setSkeletonFiles(arrayOf("$skeleton.skel"))
        vehicle.setDefaultAnimation(animation)
        vehicle.scale = scale
        vehicle.whenLoaded { ready(it) }
        return vehicle
    }

    /**
     * Called from onActivated before doStart; it does nothing by default.
     */
    open fun createVehicle() {}

    // The event bus of the landscape

    fun getEventBus(): EventDispatcher = getContext().events
    fun eventDispatcher() = getEventBus()
    fun dispatcher() = getEventBus()
    fun getEventDispatcher() = getEventBus()
    fun getScene() = getEventBus()

    /** Whether this actor's own request is out: the answers come during its dispatch, and one to another's ask is not its. */
    var isAsking = false
        private set

    /** Sends a request on the bus; the answers heard meanwhile are to it (see [isAsking]). */
    fun ask(request: EventDispatcher.Event) {
        // The flag is up while the dispatch runs, so handlers reached during it see this actor as
        // asking.
        isAsking = true
        getEventBus().dispatch(request)
        isAsking = false
    }

    // Debug and sound

    fun isDebugEnabled() = isDebug || DebugFlags.enabled
    /**
     * Unlike the isDebug extension, DebugFlags.enabled alone is enough here.
     */
    fun isDebugLogging() = isDebugEnabled()

    /**
     * Each call makes a new Sound, so playSound(name) creates a fresh one every time.
     */
    fun loadSound(name: String) = Sound(name)
    fun playSound(sound: Sound) = sound.play()
    fun playSound(name: String) = playSound(loadSound(name))

    /**
     * Shared by all actor scripts, so the first script on an actor fixes its cached scale; the
     * weak keys let actors that are gone drop out of the map.
     */
    private companion object {
        /** Each actor's own scale, before a script's variation (setVariation), so that variations do not compound. */
        val ownScales = java.util.WeakHashMap<SpineActor, Float>()
    }
}
