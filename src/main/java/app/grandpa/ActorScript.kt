/*
 * Bridges grandpa's scene scripts to the character controller. Commands queue as (state, argument)
 * pairs. setState sends states 1000 to 1999 to grandpa's own setup, which then switches straight
 * to state 3, and applyState expands state 14 into one waypoint command per step, placed ahead of
 * the rest of the queue. doTick counts scene time, replans every 500 ms while idle with an empty
 * queue, turns dry-to-rain changes into a "rain" event, and ends with the update chain. Teardown
 * removes listeners, stops music, disposes props and restores his scale, skeleton and skin.
 */
package app.grandpa

import app.characters.CharacterScript
import app.characters.HandAndHeadController
import app.characters.House
import audio.Sound
import common.Direction
import events.EventDispatcher
import geom.Transform
import geom.Vector2
import graph.WaypointGraph
import mh.CharacterAnimations
import moods.MoodAnimations
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.pair.PairScript
import sound.Music
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/** Grandpa's scene scripts take their controller under either name. */
typealias GrandpaScript = grandpa.ScriptGrandpaController
/**
 * Both names refer to the same controller class, so scripts may mix them.
 */
typealias SceneController = grandpa.ScriptGrandpaController

/**
 * The base of grandpa's scene scripts. Grandpa's own base states are 18 (the door step), 14 (a walk
 * along the graph), 19 (a short hold), 1001/1002 (the prelude: pose and skin), 1003 to 1005 (the
 * outfit), 1009 (the mood gesture) and 1010/1011 (rain: hurry home, then slow down); the scripts
 * add their own from 2000. [flags] are the start flags the commands pass (flag 1: on the spot at
 * once, with no walk-in). The scripts name one member in many ways: each name hands on to one
 * implementation, and the hooks they override under several names are called through chains,
 * outermost first, so that whichever one a script overrides runs and its super call carries on.
 */
abstract class ActorScript(id: String, private val controller: GrandpaScript, actor: SpineActor, private val flags: Int) :
    CharacterScript(id, actor, 0) {

    /**
     * Milliseconds summed in doTick before its isRunning check.
     */
    private var elapsedMs = 0L
    /**
     * Milliseconds idle with an empty queue since the last replanning; it resets on reaching 500.
     */
    private var replanMs = 0L
    /**
     * Set by state 9 and by rain start 1010 and cleared by 1011. applyState keeps it through walk
     * states, through 3, 12 and 13, and while rain was seen at the last tick, and clears it on any
     * other state.
     */
    private var hurrying = false
    /**
     * Whether it was raining at the last running tick; only a change from dry to rain delivers the
     * event.
     */
    private var rainSeen = false
    /**
     * Set on every attach, even when no actor was found; hasItemInHand also asks the base's items.
     */
    private var holdingItem = false
    /**
     * Set by move() and applyDrift() and cleared by the next getRestSpeed(), so it lasts one read.
     */
    private var steered = false
    /**
     * Makes isBusy true without any item in hand.
     */
    private var holdsTool = false
    private var mirrored = false
    /**
     * When false, doTick leaves the last animation playing after a walk instead of resetting to
     * idle.
     */
    private var autoIdle = true
    private var autoFlip = true
    private var autoDirection = true
    private var interactive = true
    private var inertiaControl = false
    /**
     * Backs the flipped property; isMirrored also reads it.
     */
    private var flippedValue = false
    private var trackIndexValue = 0
    private var trackCount = 5
    // In the water: 2 heading out (from the jump on), 1 heading back to the shore.
    private var swimStageValue = 2
    private var idleTimeMs = 0L
    /**
     * Starts over every village waypoint id in ascending order, until a script calls setZones.
     */
    private var zones = Zones(WaypointGraph.village.nodes.keys.sorted())
    /**
     * Started by setPairScript before it is stored here.
     */
    private var pairScript: PairScript? = null
    /**
     * Set by setPath. State 14 follows it only when the target id is on it, and walkPoints narrows
     * to its ids.
     */
    private var path: WalkPath? = null
    /**
     * Props by name that doFinish disposes; createSpineActor and attachItem fill it.
     */
    private val props = mutableMapOf<String, SpineActor>()
    private val linkedObjects = mutableListOf<Any?>()
    /**
     * Music started through startSound, stopped in doFinish.
     */
    private val sounds = mutableListOf<Sound>()
    /**
     * Listeners recorded through ScriptEvents; doFinish removes each one from the bus.
     */
    private val scriptListeners = mutableListOf<EventDispatcher.EventListener>()
    /**
     * Built on first use, around the velocity object current at that moment.
     */
    private val velocityPose by lazy { Pose3d(getVelocity()) }
    private val sceneSkeleton by lazy { SceneSkeleton() }
    /** His own skeleton, which a scene may swap (the fisherman's) until it ends; read at the start, once the scene it replaces has ended. */
    private var ownSkeleton = ""
    /**
     * Built on first use; its lambdas read the controller's mood and isFinished when they are
     * called, not at construction.
     */
    private val villageView by lazy { Village(actor.landscapeView, getContainer(), { controller.mood }, getAnimationKey()) { isFinished } }

    init {
        // The scripts give his ground speeds in walks: 1 is his walk, which the stage shows at WALK_SPEED.
        setSpeed(1f)
        // The run as a multiple of the walk: 100 / 40 = 2.5.
        runSpeed = RUN_SPEED / WALK_SPEED
        // Every scene starts with a random head variation.
        setHeadVariation(HandAndHeadController.HeadVariation.RANDOM)
    }

    fun getController() = controller

    // The start flags

    override fun hasFlag(flag: Int) = flags and flag != 0
    /**
     * These aliases all test the start flags through hasFlag, which is true when the two values
     * share any bit; flags 5 has 1 and 4 but not 2, and hasFlag(3) is then true through bit 1.
     */
    fun hasState(flag: Int) = hasFlag(flag)
    fun hasOption(flag: Int) = hasFlag(flag)
    fun hasStatus(flag: Int) = hasFlag(flag)
    fun isStartMode(flag: Int) = hasFlag(flag)
    fun isStartedAt(flag: Int) = hasFlag(flag)
    /**
     * Open, so a script may report its own priority; by default it is the start flags themselves.
     */
    open fun getPriority() = flags
    fun getEventParam() = flags
    val eventTarget: Int get() = flags

    // The queue, under the names the scripts use

    fun addState(state: Int, arg: Int = 0) = addCommand(state, arg)
    /**
     * Every queue alias appends one (state, arg) command, with arg 0 where none is given.
     */
    fun addStateWithArg(state: Int, arg: Int) = addCommand(state, arg)
    fun schedule(state: Int, arg: Int) = addCommand(state, arg)
    fun scheduleState(state: Int, arg: Int = 0) = addCommand(state, arg)
    fun pushCommand(state: Int, arg: Int) = addCommand(state, arg)
    fun queueEvent(state: Int, arg: Int) = addCommand(state, arg)
    fun setParam(state: Int, arg: Int) = addCommand(state, arg)
    fun addStep(state: Int) = addCommand(state)
    fun queueCommand(state: Int) = addCommand(state)
    fun enqueue(state: Int) = addCommand(state)
    fun postEvent(state: Int) = addCommand(state)
    fun post(state: Int) = addCommand(state)
    fun sendCommand(state: Int) = addCommand(state)
    fun appendState(state: Int) = addCommand(state)
    fun setStateAfter(state: Int) = addCommand(state)

    /** Queues a walk from waypoint a to waypoint b, one waypoint at a time along the graph. */
    fun addWalk(a: Int, b: Int) = graph.findPath(a, b).drop(1).forEach { addCommand(1, it) }

    /** Queues the walk to waypoint n from the nearest waypoint; 0 when he is there already. */
    fun walkToPoint(n: Int): Int {
        // The nearest waypoint id to where he stands now.
        val here = graph.closestId(currentPoint())
        // Only when that nearest waypoint is n and he is within 1 unit of it: at 0.5 units away
        // this returns 0 and queues nothing, while at 1.5 units he walks the last stretch.
        if (here == n && WaypointGraph.distance(graph.requirePoint(n).position, currentPoint()) < 1f) return 0
        // A single state 14 command; applyState expands it into the steps when it runs.
        addCommand(14, n)
        return 1
    }

    fun clearSchedule() = clearCommands()
    fun clearQueue() = clearCommands()
    fun clearActions() = clearCommands()
    /**
     * Removes every queued (state, arg) pair the test accepts and reports whether any was removed.
     */
    fun removeCommands(test: (Pair<Int, Int>) -> Boolean) = getCommands().removeAll(test)
    fun removeActions(test: (Pair<Int, Int>) -> Boolean) = removeCommands(test)
    fun removeStates(test: (Pair<Int, Int>) -> Boolean) = removeCommands(test)

    /** Ends the running state: the next queued one starts. */
    fun finishState(state: Int) = setState(state, 0)
    /**
     * Every alias here calls setState with arg 0, so states 1000 to 1999 still pass through
     * enterOwnState.
     */
    fun finishTrack(state: Int) = setState(state, 0)
    fun requestState(state: Int) = setState(state, 0)
    fun nextState(state: Int) = setState(state, 0)
    fun postState(state: Int) = setState(state, 0)
    fun jumpToState(state: Int) = setState(state, 0)
    fun play(state: Int) = setState(state, 0)
    fun startState(state: Int) = setState(state, 0)

    // The running state and its argument, under the names the scripts read and write

    protected fun ActorScript.getStateParam() = stateParam
    fun getSubState() = stateParam
    /**
     * Writes only the argument; the running state stays.
     */
    fun setSubState(value: Int) = setStateArg(value)
    fun getCurrentAction() = state
    /**
     * Goes through setCurrentState, not setState, so the 1000 to 1999 routing is skipped.
     */
    fun setCurrentAction(value: Int) = setCurrentState(value)
    fun currentAction() = state
    fun getActionIndex() = stateParam
    fun setActionIndex(value: Int) = setStateArg(value)
    fun setNextState(value: Int) = setStateArg(value)
    fun stateIndex() = stateParam
    fun setStateIndex(value: Int) = setStateArg(value)
    fun stateId() = state
    fun getCurrentStateParam() = stateParam
    fun setCurrentStateParam(value: Int) = setStateArg(value)
    fun getStateCode() = state
    fun setStateCode(value: Int) = setCurrentState(value)
    fun getStateValue() = stateParam
    fun setStateValue(value: Int) = setStateArg(value)
    /**
     * A snapshot of the two ints; later state changes do not show in it.
     */
    fun getStateTrack() = StateTrack(state, stateParam)
    /**
     * Member extensions: visible only inside this class and its subclasses, and only with an
     * ActorScript receiver.
     */
    protected var ActorScript.stateIndex: Int
        get() = state
        set(value) = setCurrentState(value)
    protected var ActorScript.stateId: Int
        get() = state
        set(value) = setCurrentState(value)
    protected var ActorScript.stateArg: Int
        get() = stateParam
        set(value) = setStateArg(value)
    protected val ActorScript.animIndex: Int get() = stateParam

    // Time: the scene's elapsed time in seconds under its names

    fun getElapsedSeconds() = elapsedMs * 0.001f
    /**
     * Milliseconds times 0.001: 2500 ms reads as 2.5.
     */
    fun getElapsedTime() = getElapsedSeconds()
    /**
     * The JVM name keeps this getter apart from the function getElapsedTime() above, which would
     * otherwise have the same signature.
     */
    @get:JvmName("elapsedTimeValue")
    val elapsedTime: Float get() = getElapsedSeconds()
    var idleTime: Long
        get() = idleTimeMs
        set(value) {
            idleTimeMs = value
        }

    // State names: getStateName (the base's, outermost), getActionName, stateToString, then grandpa's own

    override fun getStateName(state: Int): String = getActionName(state)
    /**
     * A script that overrides any link changes the names; unknown states fall through to grandpa's
     * names and then to the base's.
     */
    open fun getActionName(state: Int): String = stateToString(state)
    open fun stateToString(state: Int): String = ownStateName(state)

    /**
     * Unknown states call super.getStateName, not getStateName, which would loop back into this
     * chain.
     */
    private fun ownStateName(state: Int): String = when (state) {
        18 -> "DOOR_STEP"
        1001 -> "PRELUDE"
        1002 -> "OUTFIT"
        1003 -> "OUTFIT_NAKED"
        1004 -> "OUTFIT_HEADBAND"
        1005 -> "OUTFIT_WINTER_HAT"
        1009 -> "MOOD_GESTURE"
        1010 -> "RAIN_START"
        1011 -> "RAIN_END"
        else -> super.getStateName(state)
    }

    fun isLogEnabled() = isDebugEnabled()
    fun isLogging() = isDebugEnabled()
    fun isLoggingEnabled() = isDebugEnabled()
    /**
     * Each renamed getter would otherwise clash with the function of the same JVM name.
     */
    @get:JvmName("isLoggingValue")
    val isLogging: Boolean get() = isDebugEnabled()
    @get:JvmName("isLoggingEnabledValue")
    val isLoggingEnabled: Boolean get() = isDebugEnabled()
    @get:JvmName("isDebugEnabledValue")
    val isDebugEnabled: Boolean get() = isDebugEnabled()
    /**
     * The same as isRunning.
     */
    val isActive: Boolean get() = isRunning

    // Grandpa's base states

    override fun setState(state: Int, arg: Int) {
        // Only 1000 to 1999 are grandpa's own: 1010 starts the rain run here, while 14 or 2002 go
        // to the base's setState.
        if (state in 1000 until 2000) enterOwnState(state, arg) else super.setState(state, arg)
    }

    /**
     * Records state and argument, does the state's setup, then switches to 3 in the same call.
     * Only 1009 stays, until doTick sees its animation end.
     */
    private fun enterOwnState(state: Int, arg: Int) {
        setCurrentState(state)
        setStateArg(arg)
        when (state) {
            1001 -> {
                // The prelude: grandpa stands and faces his way; the outfit state after it (1002 to 1005) dresses
                // him, or the script itself does (the autumn workout's skin is set before this runs).
                clearTrack(1)
                clearTrack(2)
                setSpeedScale(1f)
                applyDirection()
                // setToSetupPose returns bones and slots to the skeleton's setup values, undoing
                // the pose of the scene before.
                getSkeleton().setToSetupPose()
            }
            // The controller picks the skin from the current mood.
            1002 -> getSkeleton().setSkin(controller.skinFor(controller.mood))
            1003 -> getSkeleton().setSkin("naked_gray")
            1004 -> getSkeleton().setSkin("naked_strip")
            1005 -> getSkeleton().setSkin("winter")
            1009 -> {
                // Variant 0, 1 or 2 for the current mood, played once on track 0.
                playAnimation(0, MoodAnimations.gesture(controller.mood, random.nextInt(3)), false)
                // Returning before the switch to 3 lets the gesture play out; doTick ends it.
                return
            }
            1010 -> {
                hurrying = true
                // Run is switched on at once, before the next walk is applied.
                startRun()
            }
            1011 -> {
                hurrying = false
                stopRun()
            }
        }
        // Every other own state hands over to state 3 here, so it takes no time.
        switchState(3, 0)
    }

    override fun applyState(state: Int, arg: Int) {
        when (state) {
            14 -> {
                // Along the graph: the walk is queued one waypoint at a time, from the nearest one.
                val here = graph.closestId(currentPoint())
                // A set path counts only when the target id is one of its ids.
                val runner = path?.takeIf { arg in it.ids }
                val way = (if (runner != null) {
                    // A runner follows its own path, from its point nearest to him towards the target.
                    val from = runner.ids.indices.minBy { WaypointGraph.distance(runner.points[it], currentPoint()) }
                    val to = runner.ids.indexOf(arg)
                    (if (from <= to) from..to else from downTo to).map { runner.ids[it] }
                } else graph.findPath(here, arg)).toMutableList()
                // Drops the first waypoint when he is already at least as close to the second as
                // the first one is: with the two waypoints 100 apart and him 30 from the second,
                // he heads straight for the second.
                if (way.size > 1 && WaypointGraph.distance(currentPoint(), graph.requirePoint(way[1]).position) <=
                    WaypointGraph.distance(graph.requirePoint(way[0]).position, graph.requirePoint(way[1]).position)) way.removeAt(0)
                // The commands already queued are set aside here and added back after the steps,
                // so the walk runs first.
                val rest = getCommands().toList()
                getCommands().clear()
                way.forEach {
                    // A runner's path keeps its offset from the waypoints.
                    if (runner != null) addCommand(13, pathOffsetValue.y.toInt())
                    addCommand(1, it)
                }
                getCommands().addAll(rest)
                // The base is given state 3, never 14 itself.
                super.applyState(3, 0)
            }
            18 -> {
                // The door step: outside, he steps onto the door's waypoint; inside, he is at the door already.
                val door = graph.requirePoint(2).position
                // Visible and more than 1 unit away on the ground: 3 across and 4 in depth is 5
                // away, so the base walks him to waypoint 2 (state 1) first.
                if (actor.isVisible && hypot(actor.worldX - door.x, actor.worldZ - door.y) > 1f) super.applyState(1, 2)
                else super.applyState(state, arg)
            }
            19 -> {
                // Zeroes the velocity, so the hold starts from a standstill.
                stopMovingNow()
                super.applyState(state, arg)
            }
            else -> {
                // The track 0 animation before the change, compared with the walk after it.
                val from = getTrackNames()[0]
                val facing = direction
                // A hurry (9) runs through the walks it starts, and on in the rain.
                if (state == 9) hurrying = true
                else if (state !in walkStates && state !in listOf(3, 12, 13) && !rainSeen) hurrying = false
                // Run is switched on before the base applies the walk state.
                if (hurrying && state in walkStates) startRun()
                super.applyState(state, arg)
                // this.state is the state the base actually entered, which may differ from the
                // argument.
                if (this.state in walkStates && from.isNotEmpty()) {
                    // From a scene's animation into the walk: the scene gives the turn to play first, if any.
                    val walk = getTrackNames()[0]
                    // The chain's empty string counts as no turn.
                    val turn = resolveAnimName(from, direction != facing).ifEmpty { null }
                    if (turn != null && turn != walk) {
                        // The turn plays once, and the walk is queued behind it to loop.
                        playTrack(0, turn, false, false)
                        playTrack(0, walk, true, true)
                    }
                }
            }
        }
    }

    override fun doTick(elapsed: Long) {
        super.doTick(elapsed)
        // Counted before the running check, so time keeps accruing after the script stops.
        elapsedMs += elapsed
        if (!isRunning) return
        when (state) {
            // State 19 ends as soon as its track 0 entry loops, or when the entry is done; 1009
            // ends only on completion or when no entry is left.
            1009, 19 -> {
                val entry = trackEntries[0]
                if (entry == null || entry.isComplete || state == 19 && entry.getLoop()) switchState(3, 0)
            }
            3 -> if (getCommands().isEmpty()) {
                // Idle with nothing queued: the script is asked again now and then.
                replanMs += elapsed
                // At frames of about 16 ms, replanning comes on every 32nd frame (512 ms).
                if (replanMs >= 500) {
                    replanMs = 0
                    runBehaviour()
                    // Commands the script just queued are started by entering 3 again.
                    if (getCommands().isNotEmpty()) switchState(3, 0)
                    // Nothing more to do, off the stage: the scene is deactivated, and ends there.
                    else if (isOutOfScreen(0f)) {
                        // With margin 0, any position the base counts as off screen ends the scene
                        // here.
                        onDeactivate()
                        finish()
                    }
                    // Nothing more to do after a walk: he stands idle, unless the script keeps its own pose (setAutoIdle(false)).
                    else if (autoIdle && getTrackNames()[0] == pickAnimation(getSpeed(), true)) resetAnimation()
                }
            }
        }
        // A sideways speed that the script reports moves him in depth while he walks (the skier off the road).
        if (state in walkStates) actor.worldZ += getDriftSpeed() * WALK_SPEED * elapsed * 0.001f
        // Checked only while running, since a stopped script has already returned above.
        val raining = getContext().getWeather().current.precipitation.isRain()
        // Only the change from dry to rain delivers; steady rain does not repeat the event.
        if (raining && !rainSeen) deliver(EventDispatcher.Event("rain", this))
        // Updated on every running tick, so rain that stops and later starts again fires once
        // more.
        rainSeen = raining
        // The update chain runs last, after the state handling and the rain check.
        onUpdate(elapsed)
    }

    /** Rain reaches the script itself, through whichever listener form it implements. */
    @Suppress("UNCHECKED_CAST")
    private fun deliver(e: EventDispatcher.Event) {
        // Tests the script's own type at run time; a script that implements neither listener form
        // gets no event.
        when (val l: Any = this) {
            is EventDispatcher.EventListener -> l.onEvent(e)
            is EventDispatcher.Listener<*> -> (l as EventDispatcher.Listener<EventDispatcher.Event>).onEvent(e)
        }
    }

    /**
     * Zeroes every component of the velocity in place.
     */
    private fun stopMovingNow() = getVelocity().values().fill(0f)

    // Lifecycle chains. Start: props, events, then the queue hooks. Tick: after the base's frame.
    // Queue ran dry: the plan hooks. Teardown: after dispose and onDispose.

    override fun onStarted() {
        // The scene it replaces has ended by now, and given back his skeleton and size: this scene's size holds from here.
        ownSkeleton = getSpineObject().skeletonFile
        setBaseScale(getBaseScale())
        // The base starts first, then the asset and event hooks, and the init chain last.
        super.onStarted()
        loadAssets()
        registerEvents()
        initialize()
    }

    /**
     * Each default link forwards to the next and ends in prepare(); an override that does not call
     * super cuts off the links after it. The same holds for the chains below.
     */
    open fun loadAssets() = setupActor()
    open fun setupActor() = setupBubenActor()
    open fun setupBubenActor() = initSplashActors()
    open fun initSplashActors() = loadAnimations()
    open fun loadAnimations() = loadResources()
    open fun loadResources() = prepare()
    open fun prepare() {}
    open fun registerEvents() {}

    open fun initialize() = buildScene()
    open fun buildScene() = onStart()
    open fun onStart() = setupTracks()
    open fun setupTracks() = setUpScene()
    open fun setUpScene() = applyAppearance()
    open fun applyAppearance() = initState()
    open fun initState() = onInit()
    open fun onInit() {}

    /**
     * Runs when the base finds nothing to do, through the chain that ends in startFading().
     */
    override fun performIdleAction() = scheduleActions()
    open fun scheduleActions() = playStartSequence()
    open fun playStartSequence() = decideNextAction()
    /**
     * Not part of a chain: doTick calls it just before finish() when he is off screen with nothing
     * queued.
     */
    open fun onDeactivate() {}
    open fun decideNextAction() = pickNextState()
    open fun pickNextState() = pickIdleAction()
    open fun pickIdleAction() = planNextStates()
    open fun planNextStates() = chooseNextAction()
    open fun chooseNextAction() = onActivate()
    open fun onActivate() = startFading()
    open fun startFading() {}

    /**
     * Called at the end of every running tick, with the elapsed milliseconds.
     */
    open fun onUpdate(deltaTime: Long) = updateAnimation(deltaTime)
    open fun updateAnimation(delta: Long) = updateScene(delta)
    open fun updateScene(dt: Long) = updateFrame(dt)
    open fun updateFrame(deltaMs: Long) {}

    /**
     * The base's dispose comes first, then the teardown chain that ends in doFinish().
     */
    override fun doDispose() {
        super.doDispose()
        onDestroy()
    }

    open fun onDestroy() = detach()
    open fun detach() = doFinish()

    open fun doFinish() {
        scriptListeners.forEach { getEventBus().removeListener(it) }
        scriptListeners.clear()
        sounds.forEach { it.stop() }
        // His props go, and so do those the scene loaded into the layer and never took in hand (it ended first);
        // the snowman handed to the controller stays in the village.
        val loaded = getContainer().children.filterIsInstance<SpineActor>().filter { it.spineObject.skeletonFile?.startsWith("grandpa/") == true }
        (props.values + loaded).forEach { if (!it.isDisposed && it.spineObject !== controller.getSnowman()) it.dispose() }
        // Emptied after the disposals, so a later attachItem cannot find a disposed prop by name.
        props.clear()
        // His size and skeleton, if the scene changed them (the skier's, the fisherman's).
        setBaseScale(1f)
        // Compared with the file recorded at start; an unchanged skeleton keeps its tracks and
        // skin.
        if (getSpineObject().skeletonFile != ownSkeleton) {
            getSpineObject().setSkeleton(ownSkeleton)
            getSkeleton().setSkin(controller.skinFor(controller.mood))
            // The old scene's tracks are cleared once his own skeleton and skin are back.
            clearTracks()
        }
    }

    open fun onResume() {}
    /**
     * Only applies his facing again.
     */
    fun resumeMovement() = applyDirection()

    // The event bus under its names, and listeners the script registers for removal at the end

    fun getDispatcher() = getEventBus()
    fun getEvents() = getEventBus()
    @get:JvmName("eventDispatcherValue")
    val eventDispatcher: EventDispatcher get() = getEventBus()

    /**
     * Listeners pass through here so that doFinish can remove them: listen adds to the bus and
     * records, register only records.
     */
    inner class ScriptEvents {
        fun register(l: EventDispatcher.EventListener) {
            // A listener already recorded is not added twice.
            if (l !in scriptListeners) scriptListeners += l
        }

        fun listen(type: String, l: EventDispatcher.EventListener) {
            register(l)
            // addListener runs even for a listener already recorded, so one listener can be added
            // for a second type.
            getEventBus().addListener(type, l)
        }
    }

    private val scriptEvents = ScriptEvents()
    /**
     * Renamed so its getter does not clash with getEvents() above.
     */
    @get:JvmName("eventsValue")
    val events: ScriptEvents get() = scriptEvents

    // The village, the landscape and the places

    fun getLandscape() = villageView
    fun getVillage() = villageView
    fun getSceneActor() = villageView
    fun getView() = actor.landscapeView
    fun getWaypoints() = graph
    fun getLocations() = graph
    fun getPath() = graph
    protected fun ActorScript.getGraph() = graph
    /**
     * A new PathFinder over the whole graph on each call.
     */
    fun getPathFinder() = PathFinder(graph)
    fun points() = Points(graph)
    fun getBoneTransform() = BoneTransform(graph)
    /**
     * The id of the waypoint nearest to his current point.
     */
    fun getCurrentNode() = graph.closestId(currentPoint())
    @get:JvmName("sceneValue")
    val scene: Village get() = villageView
    /**
     * Renamed so these getters do not clash with getContext() and getContainer().
     */
    @get:JvmName("contextValue")
    val context get() = getContext()
    @get:JvmName("containerValue")
    val container get() = getContainer()
    /** The points he walks by: those of the path he runs (the pig chase) once one is set, else the whole graph. */
    val walkPoints: WaypointGraph get() = path?.let { graph.subGraph(it.ids) } ?: graph
    /**
     * Always 2, the door's waypoint.
     */
    val startIndex: Int get() = 2
    /**
     * Member extensions on WaypointGraph: inside a script the graph reads like the village, each
     * one forwarding to villageView.
     */
    protected val WaypointGraph.pigActor: SpineActor get() = villageView.pigActor
    protected val WaypointGraph.fishIndices: List<Int> get() = villageView.fishIndices
    protected val WaypointGraph.pigRoute: List<Int> get() = villageView.pigRoute
    /**
     * A new PathBuilder over the receiver graph on every read.
     */
    protected val WaypointGraph.landscapeHelper: PathBuilder get() = PathBuilder(this)
    protected val WaypointGraph.actorLayer get() = villageView.actorLayer
    protected val WaypointGraph.isDisposed: Boolean get() = villageView.isDisposed

    /** The scene's layout and grandpa's own skeleton, under the one name "skeleton" the scripts give both. */
    inner class SceneSkeleton {
        inner class Bone(private val id: Int) {
            /**
             * The position of waypoint id, read on each call.
             */
            fun position(): Vector2 = graph.requirePoint(id).position()
        }

        fun bone(id: Int) = Bone(id)
        fun findPath(from: Int, to: Int) = graph.findPath(from, to)
        /**
         * The animation state of his current skeleton object, read on each access.
         */
        val state get() = getSpineObject().state
        var useCulling: Boolean
            get() = getSpineObject().useCulling
            set(value) {
                getSpineObject().useCulling = value
            }
    }

    /**
     * Renamed so this getter does not clash with getSkeleton().
     */
    @get:JvmName("skeletonValue")
    val skeleton: SceneSkeleton get() = sceneSkeleton

    fun setZones(value: Zones) {
        zones = value
    }

    fun getZones() = zones
    fun getLinkedObjects() = linkedObjects
    fun getRepelActors() = targets

    // The path a runner follows (the pig chase), and its offset from the waypoints

    private val pathOffsetValue = Vector2(0f)
    val pathOffset: Vector2 get() = pathOffsetValue

    /**
     * Takes effect at the next state 14 and in walkPoints.
     */
    fun setPath(value: WalkPath) {
        path = value
    }

    // Motion

    /** Ground speed on the stage: the chain of the scripts' speed hooks (in walks), outermost first, then the base's. */
    override fun getAnimationMoveSpeed(): Float = getCurrentSpeed() * WALK_SPEED
    /**
     * By default the base's own animation speed, which the override above multiplies by 40: a run
     * of 2.5 walks moves at 100.
     */
    open fun getCurrentSpeed(): Float = getFootSpeed()
    /** His walk or run, in walks, while a walk or run animation plays; none for other animations. */
    open fun getFootSpeed(): Float = super.getAnimationMoveSpeed()

    /** Outside walks, an animation with a ground speed of its own (the cartwheel) moves him, unless the script steers him itself. */
    override fun getRestSpeed(): Float? {
        // Reads and clears the steer flag: the frame after a move() gets null once, and the next
        // frame without one goes back to the animation's speed.
        val own = steered
        steered = false
        return if (own || playsWalkOrRun()) null else getCurrentSpeed()
    }

    /**
     * The velocity is scaled by the walk speed of 40.
     */
    override val velocityScale: Float get() = WALK_SPEED
    /** A sideways (z) speed a script may report while it moves (the skier keeping to the road); the base takes none. */
    open fun getDriftSpeed(): Float = 0f
    protected fun ActorScript.getSpeedValue() = walkSpeed * speedScale()
    /**
     * Twice the scaled walk: walkSpeed 1 at speedScale 1.5 gives 3.
     */
    fun getMaxSpeed() = walkSpeed * speedScale() * 2f
    fun getStretch() = scaleFactor
    fun speedMultiplier() = speedScale() * scaleFactor
    fun runSpeed() = runSpeed
    /**
     * 0 degrees when he faces 2, otherwise 180.
     */
    fun getWalkDirection() = if (direction == 2) 0 else 180
    fun currentPosition() = currentPoint()
    val currentPosition: Vector2 get() = currentPoint()
    val moveDirection: Int get() = direction
    @get:JvmName("moveModeValue")
    val moveMode: String get() = getGait()
    fun getMoveType() = getGait()
    val baseWalkSpeed: Float get() = walkSpeed
    val walkSpeedFactor: Float get() = speedScale()
    protected fun ActorScript.setSpeedFactor(value: Float) {
        speedFactor = value
    }

    protected fun ActorScript.setMoveSpeed(value: Float) {
        moveSpeed = value
    }

    protected fun ActorScript.setScaleFactor(value: Float) {
        scaleFactor = value
    }

    /** Eases the velocity towards v, its length held to maxSpeed; the base moves him by it. */
    fun move(v: Vector2, maxSpeed: Float, dt: Float) {
        // Clamps v to maxSpeed: (30, 40) has length 50, so with maxSpeed 25, k is 0.5 and gives
        // (15, 20). A zero vector keeps k at 1 and never divides.
        val len = hypot(v.x, v.y)
        val k = if (len > maxSpeed && len > 0f) maxSpeed / len else 1f
        // Eases toward the clamped velocity at rate 8.
        approachVelocity(Vector2(v.x * k, v.y * k), 8f, dt)
        steered = true
    }

    /**
     * The speed argument is the cap passed on to move().
     */
    fun walkTo(v: Vector2, speed: Float, dt: Float) = move(v, speed, dt)
    fun applyDrift(v: Vector2, rate: Float, dt: Float) {
        // No clamp: the rate comes from the caller.
        approachVelocity(v, rate, dt)
        steered = true
    }
    /**
     * The same velocity object that stopMovingNow zeroes.
     */
    fun getTransform(): Transform = getVelocity()
    fun transform(): Transform = getVelocity()
    fun clearTransform() = stopMovingNow()
    open fun clearMotion() = stopMovingNow()
    fun stopMoving() = stopMovingNow()
    val pose3d: Pose3d get() = velocityPose
    val offset: Transform get() = getVelocity()
    fun getActorPosition() = currentPoint()

    /**
     * Sets his ground position directly, with x to worldX and y to the depth worldZ, and leaves
     * the velocity untouched.
     */
    fun setPosition(p: Vector2) {
        actor.worldX = p.x
        actor.worldZ = p.y
    }

    fun refreshPosition() = updatePosition()
    /**
     * True for every tag by default.
     */
    open fun onShown(tag: Int): Boolean = true

    fun runMode() = startRun()
    fun walkMode() = stopRun()
    /**
     * 2 heading out, 1 heading back, as the field notes.
     */
    fun setSwimStage(value: Int) {
        swimStageValue = value
    }

    fun swimStage() = swimStageValue
    /** Rain at the pond: he stops, and the laps still queued are dropped for the way out. */
    fun resetWater() {
        stopMovingNow()
        // Clears every queued command, not only the laps.
        clearCommands()
    }
    /**
     * Hidden counts as being at home.
     */
    fun isHome() = !actor.isVisible
    open fun getBottomOffset(): Int = 0

    /**
     * doFinish sets it back to 1.
     */
    fun setScale(value: Float) = setBaseScale(value)
    fun getScale() = getBaseScale()
    /**
     * Every one of these returns the same timeScale.
     */
    fun getDuration() = timeScale
    fun duration() = timeScale
    fun defaultDuration() = timeScale
    fun baseSpeed() = timeScale
    val sceneScale: Float get() = timeScale
    val animationScale: Float get() = timeScale
    protected var ActorScript.speedScale: Float
        get() = speedScale()
        set(value) = setSpeedScale(value)

    fun setAutoIdle(value: Boolean) {
        autoIdle = value
    }

    fun setAutoFlip(value: Boolean) {
        autoFlip = value
    }

    fun setAutoDirection(value: Boolean) {
        autoDirection = value
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    fun setInertiaControlEnabled(value: Boolean) {
        inertiaControl = value
    }

    fun setTrackCount(value: Int) {
        trackCount = value
    }

    /** After a change of skeleton: the tracks start afresh, and the scene goes on once the new skeleton is up (next frame). */
    fun onSkeletonChanged() {
        // Forgets the recorded track names from the old skeleton.
        getTrackNames().fill("")
        applyDirection()
        val changedIn = state
        // The state at the change is captured: if by the next main-thread run the state has moved
        // on or the script has stopped, nothing is switched.
        getContext().getMainThread().post { if (isRunning && state == changedIn) switchState(3, 0) }
    }

    // Mode and layer (the painter's easel, the snowman)

    /** The way he faces, as Direction's mode (1 left, 2 right); refresh() shows it. */
    fun setMode(value: Int) = setFacing(value)

    fun getMode() = getFacing()
    /**
     * Returns the start flags, the same value as getPriority().
     */
    fun getLayer() = flags
    protected fun ActorScript.getStage(): Int = flags

    /** Turns him the way his mode says and plays the idle again, after a change of mode or skin. */
    fun refresh() {
        applyDirection()
        // During a walk the walk animation is kept.
        if (state !in walkStates) resetAnimation()
    }

    /**
     * 1 unless a script overrides it.
     */
    open fun getSortOrder(): Int = 1

    /** How many buckets he carries (the well scene carries none); and how likely he strays on a walk. */
    open fun getMaxBuckets(): Int = 1
    private var wanderChance = 0.3f
    fun setWanderChance(value: Float) {
        wanderChance = value
    }

    // Per-animation time scale: the scripts' hooks, outermost first

    override fun playTrack(track: Int, name: String, loop: Boolean, queue: Boolean, transition: Boolean, mixDuration: Float): SpineTrackEntry? {
        val entry = super.playTrack(track, name, loop, queue, transition, mixDuration)
        // Only track 0 is scaled: timeScale 1.2 times a hook factor of 0.5 gives 0.6; other tracks
        // keep what the base set.
        if (entry != null && track == 0) entry.timeScale = timeScale * getAnimationSpeed(track, name)
        return entry
    }

    /**
     * By default the chain ends in 1, leaving only timeScale.
     */
    open fun getAnimationSpeed(track: Int, animation: String): Float = getAnimationParam(track, animation)
    open fun getAnimationParam(track: Int, animationName: String): Float = getAnimationScale(track, animationName)
    open fun getAnimationScale(index: Int, name: String): Float = getSpeedFor(index, name)
    open fun getSpeedFor(track: Int, name: String): Float = getTrackTimeScale(track, name)
    open fun getTrackTimeScale(track: Int, name: String): Float = getAnimSpeed(track, name)
    open fun getAnimSpeed(track: Int, name: String): Float = getSpeedScale(track, name)
    open fun getSpeedScale(track: Int, name: String): Float = 1f

    // The animation to turn with before a walk, from the one playing: the scripts' hooks, outermost first ("" or null: none)

    open fun resolveAnimName(walkAnim: String, turning: Boolean): String = getWalkAnimation(walkAnim, turning) ?: ""
    /**
     * A null anywhere in the chain becomes "" at resolveAnimName.
     */
    open fun getWalkAnimation(walkAnim: String, rotate: Boolean): String? = resolveWalkAnim(walkAnim, rotate)
    open fun resolveWalkAnim(walkAnim: String, reverse: Boolean): String? = getWalkAnimationOverride(walkAnim, reverse)
    open fun getWalkAnimationOverride(animation: String, backward: Boolean): String? = getWalkAnimName(animation, backward)
    open fun getWalkAnimName(walkAnim: String, withRotation: Boolean): String? = getWalkTransitionAnim(walkAnim, withRotation)

    /**
     * Turn animations go through the chain and back to the base's at its end.
     */
    override fun getTurnAnimations(cur: String, next: String): Array<String>? = getAnimationsForTransition(cur, next)
    open fun getAnimationsForTransition(cur: String, next: String): Array<String>? = super.getTurnAnimations(cur, next)

    // The walk animation: the scripts' hooks, outermost first, given the walk's angle off the horizontal (degrees; under 20 is
    // a plain walk, 20 and more the 45-degree ones) and whether it goes in depth too (the artist's forward, the well's diag)

    override fun pickAnimation(speed: Float, isMoving: Boolean): String {
        // Standing still skips the angle chain.
        if (!isMoving) return super.pickAnimation(speed, false)
        // Distances to the target on each axis, 0 when there is no target.
        val dx = abs((target?.x ?: actor.worldX) - actor.worldX)
        val dz = abs((target?.y ?: actor.worldZ) - actor.worldZ)
        // dx 40 and dz 40 give 45 degrees and count as in depth, since dz is at least 1; dx 40 and
        // dz 0.5 give about 0.7 degrees, not in depth.
        return getCurrentAnimation(Math.toDegrees(atan2(dz, dx).toDouble()).toFloat(), dz >= 1f)
    }

    /**
     * A null from the next link falls back to the base's pick.
     */
    open fun getCurrentAnimation(angle: Float, inDepth: Boolean): String = getMoveAnimationName(angle, inDepth) ?: super.pickAnimation(angle, true)
    open fun getMoveAnimationName(angle: Float, forward: Boolean): String? = getMoveAnimation(angle, forward)
    open fun getMoveAnimation(angle: Float, diag: Boolean): String = super.pickAnimation(angle, true)

    // The head

    override fun canTrackHead(baseAnim: String) = canPlayAnim(baseAnim)
    /**
     * The chain ends in the base's own canTrackHead.
     */
    open fun canPlayAnim(baseAnim: String): Boolean = allowsBaseAnim(baseAnim)
    open fun allowsBaseAnim(baseAnim: String): Boolean = super.canTrackHead(baseAnim)

    /** When he turns, his held items change hands with him, unless the script keeps them (setAutoFlip(false)). */
    override fun onChangeDirection(swapAnimations: Boolean) {
        // With autoFlip off the base's direction change is skipped entirely, so his held items
        // stay in their hands.
        if (autoFlip) super.onChangeDirection(swapAnimations)
    }

    /** A walk turns him its way, unless the script keeps his facing (setAutoDirection(false)). */
    override val turnsToWalk: Boolean get() = autoDirection

    override fun getHeadBlendTime(headAnim: String) = getHeadRotationSpeed(headAnim)
    /**
     * The chain ends in the base's blend time.
     */
    open fun getHeadRotationSpeed(animation: String): Float = super.getHeadBlendTime(animation)

    /**
     * The target is optional and defaults to null.
     */
    fun setHeadTarget(type: HandAndHeadController.HeadVariation, target: Actor? = null) = setHeadVariation(type, target)
    fun setHeadMode(type: HandAndHeadController.HeadVariation, target: Actor? = null) = setHeadVariation(type, target)
    fun playHeadVariation(type: HandAndHeadController.HeadVariation) = setHeadVariation(type)
    protected fun ActorScript.getTargetActor() = targetActor

    // Home in and out: the door animations, under the scripts' names

    override fun getHomeInAnimation(index: Int): Pair<String, String> = getHomeInAnimations(index)
    /**
     * A script's enter sequence wins. Otherwise the body animation comes from the shared home-in
     * list, with the index clamped to 0..2 (5 takes 2), and the door plays "open_home_in".
     */
    open fun getHomeInAnimations(index: Int): Pair<String, String> =
        getEnterSequence(direction) ?: Pair(CharacterAnimations.getHomeInAnimations()[index.coerceIn(0, 2)], "open_home_in")

    override fun getHomeOutAnimation(swap: Boolean): Pair<String, String> = getHomeOutAnimations(swap)
    /**
     * isRunning here is the caller's swap flag, which shadows the script's own isRunning inside
     * this function.
     */
    open fun getHomeOutAnimations(isRunning: Boolean): Pair<String, String> =
        getExitSequence(isRunning) ?: if (isRunning) Pair("home_out/home_out_run", "open_home_out_run") else Pair("home_out/default", "open_home_out")

    /**
     * Both hooks return null unless a script overrides them.
     */
    open fun getEnterSequence(direction: Int): Pair<String, String>? = null
    open fun getExitSequence(rightSide: Boolean): Pair<String, String>? = null

    override fun onHomeIn(swap: Boolean) {
        // Swap picks index 1, otherwise 0.
        val (body, door) = getHomeInAnimation(if (swap) 1 else 0)
        playTrack(0, body, false, false)
        // The door plays on this character's own track, chosen by getAnimationKey(), and then
        // loops idle on it.
        getOwner().getAnimator().play(door, getAnimationKey())
        getOwner().getAnimator().addAnimation("idle", getAnimationKey(), true)
    }

    /**
     * The Int overload converts to Float for the base.
     */
    fun setHomeOutTime(time: Int) = setHomeOutTime(time.toFloat())

    // Tracks, under the scripts' names

    @get:JvmName("tracksValue")
    val tracks: Array<SpineTrackEntry?> get() = trackEntries
    val currentAnims: Array<String> get() = getTrackNames()
    fun getAnimationNames() = getTrackNames()
    fun getStateAnimations() = getTrackNames()
    fun getTrackAnimNames() = getTrackNames()
    val actorSpine: SpineObject get() = getSpineObject()
    fun getBody(): SpineActor = actor
    protected var ActorScript.trackIndex: Int
        get() = trackIndexValue
        set(value) {
            trackIndexValue = value
        }
    protected var ActorScript.flipped: Boolean
        get() = flippedValue
        set(value) {
            // Stores the value that isMirrored reads, then passes it on to setFlipped.
            flippedValue = value
            setFlipped(value)
        }

    /**
     * Without queue, add or mix the call goes to the base's playAnimation with mix -1.
     */
    fun startAnimation(track: Int, name: String, loop: Boolean, queue: Boolean = false, add: Boolean = false, mix: Float = -1f) =
        playAnimation(track, name, loop, queue, add, mix)

    /** The scripts' fourth argument queues the animation after the one playing (e.g. the throw, the climb out and the hole). */
    override fun playAnimation(track: Int, name: String, loop: Boolean, queue: Boolean, add: Boolean, mix: Float): SpineTrackEntry? =
        if (queue) playTrack(track, name, loop, true) else super.playAnimation(track, name, loop, queue, add, mix)

    /** Plays an animation on a held prop's own skeleton. */
    fun playSlotAnimation(prop: String, name: String, timeScale: Float) {
        // Nothing happens for an unknown prop; otherwise the animation loops on track 0 at the
        // given time scale.
        props[prop]?.spineObject?.state?.setAnimation(0, name, true)?.setTimeScale(timeScale)
    }

    // Stepping a state's track: when it completes, the callback runs and the next state starts

    fun advanceAnimation(track: Int, dt: Float) = updateTrack(track, dt)
    fun advanceTrack(track: Int, dt: Float) = updateTrack(track, dt)
    fun advanceTrack(track: Int, dt: Float, callback: () -> Unit) = waitTrackEnd(track, dt, callback)
    fun advanceTimer(track: Int, dt: Float) = updateTrack(track, dt)
    fun tickAnimation(track: Int, dt: Float) = updateTrack(track, dt)
    fun updateTrack(track: Int, dt: Float, callback: () -> Unit) = waitTrackEnd(track, dt, callback)
    fun updateTrackWithCallback(track: Int, dt: Float, callback: () -> Unit) = waitTrackEnd(track, dt, callback)
    fun runAfter(track: Int, dt: Float, callback: () -> Unit) = waitTrackEnd(track, dt, callback)
    fun scheduleAfter(track: Int, dt: Float, callback: () -> Unit) = waitTrackEnd(track, dt, callback)
    fun tickUntil(dt: Float, test: () -> Boolean) = waitUntil(dt, test)

    /** Keeps the held props facing with him. */
    fun updateItems(dt: Float) = props.values.forEach { it.direction = actor.direction }

    // Held items and props

    fun attachItem(hand: Int, mode: Int, name: String, item: Actor?, scaleX: Float, scaleY: Float,
                   offset: Vector2 = Vector2(0f), startOffset: Vector2 = Vector2(0f), depth: Float = 0f, angle: Float = 0f) {
        // With no actor given: his prop of that name, or the one the script loaded into the layer, which then ends with the script.
        val held = item ?: props[name] ?: (getContainer().getChildByName(name) as? SpineActor)?.also { props[name] = it }
        // A null item or name falls through to the prop map, then to a container child of that
        // name, which is recorded so doFinish disposes it.
        attachItemToHand(hand, mode, name, held, scaleX, scaleY, offset, startOffset, depth, angle)
        // Set whether or not an actor was found.
        holdingItem = true
    }

    fun attach(hand: Int, mode: Int, name: String, item: Actor?, scaleX: Float, scaleY: Float,
               offset: Vector2 = Vector2(0f), startOffset: Vector2 = Vector2(0f), depth: Float = 0f, angle: Float = 0f) =
        attachItem(hand, mode, name, item, scaleX, scaleY, offset, startOffset, depth, angle)

    fun attachProp(hand: Int, mode: Int, name: String, item: Actor?, scaleX: Float, scaleY: Float,
                   offset: Vector2 = Vector2(0f), startOffset: Vector2 = Vector2(0f), depth: Float = 0f, angle: Float = 0f) =
        attachItem(hand, mode, name, item, scaleX, scaleY, offset, startOffset, depth, angle)


    fun removeProp(name: String) {
        detachItem(name)
        // Recomputed from the base's items after the detach.
        holdingItem = hasItems()
    }

    fun resetHands() {
        // The keys are copied first, since each detach changes the map.
        getAttachedItems().keys.toList().forEach { detachItem(it) }
        holdingItem = false
    }

    fun setHoldingItem(value: Boolean) {
        holdingItem = value
    }

    fun setHoldsTool(value: Boolean) {
        holdsTool = value
    }

    /**
     * True when either this flag or the base's items say so.
     */
    fun hasItemInHand() = holdingItem || hasItems()
    val hasItemInHand: Boolean get() = hasItemInHand()
    fun isBusy() = hasItemInHand() || holdsTool
    /**
     * Also true while the gait is "run", whatever the flag says.
     */
    fun isInHurry() = hurrying || getGait() == "run"
    fun isMirrored() = mirrored || flippedValue
    /**
     * The same as isBusy().
     */
    val isMoodLocked: Boolean get() = isBusy()

    /**
     * A prop of the scene: a skeleton actor of that name in grandpa's container, hidden until the
     * script shows or holds it; onLoad runs once it is loaded. It is disposed with the script.
     */
    fun createSpineActor(name: String, animation: String, scale: Float, onLoad: ((SpineActor) -> Unit)? = null): SpineActor {
        val prop = SpineActor(actor.landscapeView)
        prop.name = name
        prop.isVisible = false
        prop.setAtlasName("grandpa")
        prop.setSkeletonFolder("grandpa")
        prop.setSkeletonFiles(arrayOf("$name.skel"))
        prop.defaultAnimation = animation
        prop.scale = scale
        // Starts at his current ground position.
        prop.worldX = actor.worldX
        prop.worldZ = actor.worldZ
        getContainer().addChild(prop)
        // A prop of the same name is replaced in the map, and the old one is disposed unless it
        // already is.
        props.put(name, prop)?.let { if (!it.isDisposed) it.dispose() }
        // onLoad receives the loaded actor, not at creation.
        if (onLoad != null) prop.whenLoaded { onLoad(it) }
        return prop
    }

    /**
     * These aliases never return null, though their type allows it.
     */
    fun createProp(name: String, animation: String, scale: Float, onLoad: (SpineActor) -> Unit): SpineActor? =
        createSpineActor(name, animation, scale, onLoad)

    fun loadChildActor(name: String, animation: String, scale: Float, onLoad: (SpineActor) -> Unit): SpineActor? =
        createSpineActor(name, animation, scale, onLoad)

    fun addSpineActor(name: String, animation: String, scale: Float): SpineActor? = createSpineActor(name, animation, scale)
    fun attachSpineActor(name: String, animation: String, scale: Float): SpineActor? = createSpineActor(name, animation, scale)
    fun loadProp(name: String, animation: String, scale: Float): SpineActor? = createSpineActor(name, animation, scale)

    // Sounds

    fun createSound(name: String) = loadSound(name)

    /**
     * The sound plays after delayMs through runLater.
     */
    fun playSoundAfter(delayMs: Long, sound: Sound) = runLater(delayMs) { sound.play() }
    /**
     * The sound is loaded now and played later.
     */
    fun playSoundDelayed(delayMs: Long, name: String) = playSoundAfter(delayMs, loadSound(name))

    /** Starts a sound that plays until the script stops it or ends. */
    fun startSound(name: String, loop: Boolean): Music {
        val music = Music(name, loop)
        // Recorded before it plays, so doFinish always reaches it.
        sounds += music
        music.play()
        return music
    }

    /** Keeps a music's volume with grandpa's distance. */
    fun updateSound(music: Music) {
        // Volume 1000 / (1000 + |worldZ|): 1 at depth 0, 0.5 at ±1000, 0.25 at 3000; set only
        // while the music plays.
        if (music.isPlaying) music.volume = (1000f / (1000f + abs(actor.worldZ))).coerceIn(0f, 1f)
    }

    // Pairs

    fun setPairScript(value: PairScript?) {
        // The new pair script starts first and is then stored; null only clears the reference.
        value?.start()
        pairScript = value
    }

    fun getPairScript() = pairScript

    // What the controller's mood and game give the scripts

    inner class Game {
        /**
         * Mood level times 3, truncated: 0.5 gives 1, 0.99 gives 2, 1.0 gives 3.
         */
        fun level() = (controller.mood.getLevel() * 3f).toInt()
        /**
         * Busy when he is busy or the mood is active.
         */
        fun isBusy() = this@ActorScript.isBusy() || controller.mood.isActive()
    }

    /**
     * A new Game on every read; it holds no state of its own.
     */
    val grandpaGame: Game get() = Game()
    val randomSource get() = random
    /**
     * 20 toward the side he faces when that is 2, otherwise -20.
     */
    fun getSideOffset() = if (direction == 2) 20f else -20f

    companion object {
        /**
         * The states in which he walks, used for the hurry, the run start, the drift, the turn
         * into a walk and refresh().
         */
        private val walkStates = setOf(1, 11, 14, 15, 22)

        /** His ground speeds on the stage (screen pixels a second), walking and running. */
        const val WALK_SPEED = 40f
        /**
         * The ratio of the two sets runSpeed to 2.5 in init.
         */
        const val RUN_SPEED = 100f
    }
}

/** The landscape model behind the context: the clock and the season, as the scripts ask for them. */
class LandscapeModel(private val context: yo.lib.mp.gl.landscape.core.LandscapeContext) {
    inner class Clock {
        /**
         * The moment's time in milliseconds, read on each call.
         */
        fun getTime() = context.getMoment().getTimeMs()
    }

    inner class SeasonModel {
        /**
         * The season's value string, read on each call.
         */
        fun getSeasonId(): String = context.getSeason().value
    }

    val clock = Clock()
    /**
     * A new SeasonModel on each call.
     */
    fun getSeasonModel() = SeasonModel()
}

/**
 * A new model wrapping this context on each call; it keeps no state of its own.
 */
fun yo.lib.mp.gl.landscape.core.LandscapeContext.getModel() = LandscapeModel(this)
