/*
 * Drives a village horse as a Spine actor. onStarted places it using one of eight start types and
 * queues its first states, and chooseIdleAction queues the states that come after. setState and
 * updateState run the horse's own states, numbered from 1000, and pass lower numbers to
 * ActorExtensions. Two step timers space out idle clips on track 1 (tail) and track 2 (head):
 * playAnimation starts or stops them whenever track 0 changes, and updateState fires them when
 * they are due. Start types 2 to 5 load a cart or sleigh and seat grandpa's skeleton on it;
 * updateState keeps that vehicle on the horse each frame until onDispose releases it.
 */
package app.village.horse

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.characters.ActorExtensions
import app.grandpa.GrandpaScript
import geom.Vector2
import math.MathUtils
import util.WeightedPicker
import rs.core.p
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.Clock
import debug.DebugFlags
import common.Direction
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * startType selects the placement in onStarted: 0 and 1 enter by road from a screen edge, 2 to 5
 * drive a vehicle, and 6 and 7 start on the pasture. Any other value makes onStarted throw.
 */
class HorseActor(actor: SpineActor, private val startType: Int) : ActorExtensions("horse", actor, 0, null) {
    /**
     * One idle timer, holding a duration in seconds and lastTime as a Clock.now() value. A
     * lastTime of 0 marks the timer as stopped. Index 0 serves track 1 and index 1 serves track 2.
     */
    class StepTimer(var duration: Float, var lastTime: Long)

    /**
     * Set through createVehicle for start types 2 to 5 and left null otherwise, so the
     * vehicle-following code in updateState and the cleanup in onDispose run only for driving
     * horses.
     */
    private var vehicle: SpineActor? = null
    /**
     * Types 6 and 7 are the pasture starts. This flag decides which idleOptions list is used and
     * which arg chooseIdleAction gives to the leave state.
     */
    private val isSpecialStart: Boolean = startType in listOf(6, 7)
    private val stepTimers = arrayOf(StepTimer(0f, 0), StepTimer(0f, 0))
    /**
     * Each entry is used as a map point id by map.getPoint and map.findClosestPoint, or passed as
     * a state arg.
     */
    private val idleOptions: Array<Int> =
            if (isSpecialStart)
                arrayOf(15, 29, 30, 31, 37, 38, 39)
            else
                arrayOf(
                        5,
                        0,
                        23,
                        1,
                        21
                )

    /**
     * Entries are referenced by index across the class. 0 and 1 are the step clips alternated by
     * states 1002 and 1003, 2 is the looped head clip played during steps, 3 is the kick of state
     * 1006, and 4 is the mane wave used by state 1007 and the head timer.
     */
    private val animationNames: Array<String> =
            arrayOf(
                    "pasture/default_1_step",
                    "pasture/default_2_step",
                    "pasture/default_head_pinching_grass",
                    "idle/kicks",
                    "idle/waving_mane"
            )

    /**
     * Tuning values read by ActorExtensions; walkDistance also bounds the closest-point search in
     * chooseIdleAction.
     */
    init {
        moveSpeed = 1f
        walkDistance = 220f
        runDistance = 800f
        scaleFactor = 1f
        pivotX = 1f
        speedFactor = 1f
        stepDelay = 4f
    }

    /**
     * Makes a timer due at once. With lastTime one second back and a duration of 0, the next
     * mode-2 pass fires it if the track's current clip is shorter than one second, or immediately
     * if the track is empty.
     */
    private fun resetStepTimer(stepIndex: Int) {
        stepTimers[stepIndex - 1].lastTime = Clock.now() - 1000
        stepTimers[stepIndex - 1].duration = 0f
    }

    // 0 starts the tail/head idle timers, 1 stops them, 2 plays the idles that are due
    private fun updateStepTimers(mode: Int) {
        when (mode) {
            0 -> {
                // Only a stopped timer is started, so repeated gait changes leave a running
                // countdown alone instead of restarting it.
                if (stepTimers[0].lastTime == 0L) {
                    stepTimers[0].lastTime = Clock.now()
                    // A Float start plus a truncated Int, for example 8 + (4 * 0.6).toInt() = 8 +
                    // 2 = 10 s. Results are whole seconds from 8 to 11, since nextFloat stays
                    // below 1.
                    stepTimers[0].duration = DELAY_RANGE.start + ((DELAY_RANGE.endInclusive - DELAY_RANGE.start) * random.nextFloat()).toInt()
                }
                if (stepTimers[1].lastTime == 0L) {
                    stepTimers[1].lastTime = Clock.now()
                    // The head timer's first wait lies between 1 and 3 seconds.
                    stepTimers[1].duration = Random.nextFloat() * 2f + 1f
                }
            }
            1 -> {
                // Each track is passed to updateWalkStep with 0.2, then lastTime is zeroed, which
                // both mode 0 and mode 2 treat as stopped.
                stepTimers.forEachIndexed { index, timer ->
                    updateWalkStep(index + 1, 0.2f)
                    timer.lastTime = 0L
                }
            }
            2 -> {
                val time = Clock.now()
                stepTimers.forEachIndexed { index, timer ->
                    if (timer.lastTime == 0L) return@forEachIndexed
                    val trackIndex = index + 1
                    val trackEntry = trackEntries[trackIndex]
                    val clipLength = trackEntry?.let { it.animationEnd - it.animationStart } ?: 0f
                    // Elapsed seconds minus the current clip's length must exceed the duration.
                    // With a 2 s tail clip and a 9 s duration, the next tail idle fires 11 s after
                    // the last one. An empty track counts as length 0.
                    if (((time - timer.lastTime) * 0.001f - clipLength) <= timer.duration) {
                        return@forEachIndexed
                    }
                    when (trackIndex) {
                        1 -> {
                            // Weights 3, 1, 1, 1, 3 give "idle/tail" and "idle/tail_4" a 3 in 9
                            // chance each, and the other three clips 1 in 9 each.
                            playAnimation(trackIndex, WeightedPicker(
                                    arrayOf(
                                            Pair(3f, "idle/tail"),
                                            Pair(1f, "idle/tail_1"),
                                            Pair(1f, "idle/tail_2"),
                                            Pair(1f, "idle/tail_3"),
                                            Pair(3f, "idle/tail_4")
                                    )
                            ).pick(), false, false)
                            timer.duration = DELAY_RANGE.start + ((DELAY_RANGE.endInclusive - DELAY_RANGE.start) * random.nextFloat()).toInt()

                        }
                        2 -> {
                            // For driving horses only the head timer's delay is renewed below, so
                            // the timer keeps cycling without playing anything.
                            if (isDriving) {
                                // do not pick random idles for driving
                            } else {
                                // The head clip follows the gait on track 0: the mane wave while
                                // running, the looped head clip during step clips, and otherwise a
                                // random choice between the mane wave and a neigh.
                                val curAnim = trackAnimationNames[0]
                                if (curAnim == "run/default") {
                                    playAnimation(trackIndex, listOf(animationNames[4]).random(), false, false)
                                } else if (curAnim == animationNames[0] || curAnim == animationNames[1]) {
                                    playAnimation(trackIndex, animationNames[2], true, false)
                                } else {
                                    playAnimation(trackIndex, listOf(animationNames[4], "idle/head_neighs").random(), false, false)
                                }
                            }
                            // Repeat waits on the head track last 2 to 4 seconds, longer than the
                            // first 1 to 3 second wait set in mode 0.
                            timer.duration = Random.nextFloat() * 2f + 2f
                        }
                    }
                    // The wait restarts from now rather than from when the timer became due, so a
                    // late update does not shorten the next wait.
                    timer.lastTime = Clock.now()
                }
            }
        }
    }

    /**
     * The cast to GrandpaScript throws if grandpa's script has another type. Grandpa is switched
     * to driving, reset and put into "sleigh/idle" before his skeleton is attached to the cart's
     * "Grandpa" slot, with one argument derived from grandpa's scale divided by the cart's.
     */
    private fun initCart(cart: SpineActor) {
        cart.visible = true
        scene.actorManager.add(cart)
        // Each cart gets one of three skins at random.
        cart.spineObject.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random())
        cart.spineObject.setAnimation(0, "default", true, false)
        layer.addChild(cart)
        val grandpaScript = hostActor.script as GrandpaScript
        grandpaScript.setDriving(true)
        grandpaScript.reset()
        grandpaScript.playAnimation("sleigh/idle")
        cart.spineObject.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -hostActor.scale / cart.scale, 180f, 0f, 0f, -150f, -500f, 0f, true, hostSkeleton)
    }


    /**
     * Same setup as initCart, except there is no skin choice and the sleigh is also stored in
     * vehicle. Its scale-derived attach argument is 0.75 of the cart's.
     */
    private fun initSleigh(sleigh: SpineActor) {
        sleigh.visible = true
        scene.actorManager.add(sleigh)
        sleigh.spineObject.setAnimation(0, "default", true, false)
        layer.addChild(sleigh)
        vehicle = sleigh

        val grandpaScript = hostActor.script as GrandpaScript

        grandpaScript.setDriving(true)
        grandpaScript.reset()
        grandpaScript.playAnimation("sleigh/idle")

        sleigh.spineObject.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, hostActor.scale * -0.75f / sleigh.scale, 180f, 0f, 0f, -200f, -500f, 0f, true, hostSkeleton)
    }

    /**
     * Queues 29 states: seven rounds of step 1, state 4, step 2 and state 4 again, where each
     * state 4 gets an arg from 2000 to 9999. A final 1005 raises the head.
     */
    private fun playWalkSteps() {
        repeat(7) {
            queueState(1002, 0)
            queueState(4, random.nextInt(2000, 10000))
            queueState(1003, 0)
            queueState(4, random.nextInt(2000, 10000))
        }
        queueState(1005, 0)
    }

    /**
     * Adds the step clips, the kick and the mane wave to the parent's set.
     */
    override val excludedAnimations: Set<String>
        get() {
            return super.excludedAnimations + setOf(animationNames[0], animationNames[1], animationNames[3], animationNames[4])
        }

    private val hostActor: SpineActor
        get() = scene.grandpa

    private val hostSkeleton: SpineObject
        get() = scene.grandpa.spineObject

    /**
     * Start types 2 to 5 are the vehicle starts. While this is true, chooseIdleAction does nothing
     * and the head timer plays no clips.
     */
    private val isDriving: Boolean
        get() = startType in 2 until 6

    /**
     * Types 2 and 3 load a cart and types 4 and 5 a sleigh, and the callback runs initCart or
     * initSleigh on the loaded actor. Other types get no vehicle.
     */
    override fun createVehicle() {
        super.createVehicle()
        when (startType) {
            in 2 until 4 -> {
                vehicle = loadVehicle("cart", "cart", "default", actor.scale) {
                    initCart(it)
                }
            }
            in 4 until 6 -> {
                vehicle = loadVehicle("sleigh", "sleigh", "default", actor.scale) {
                    initSleigh(it)
                }
            }
        }
    }

    /**
     * Numbers below 1000 go to the parent. From 1000 up, this class records state and stateParam
     * itself; a value it has no case for, such as 1001, is recorded with no further action.
     */
    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            p("===${actor.name}.setState(${getStateName(state)}, ${arg})")
        }
        if (state < 1000) {
            super.setState(state, arg)
            return
        }
        this.state = state
        stateParam = arg
        when (state) {
            1000 -> {
                actor.visible = true
                startTurn()
                // updateState reverses direction once this turn clip completes.
                playAnimation(0, "$zoneName/turn", false)
            }
            1002 -> {
                actor.visible = true
                playAnimation(0, animationNames[0], false)
                // Runs after playAnimation, which can start the timers. Resetting the head timer
                // afterwards makes it due on the next update, so the head track can switch to the
                // looped head clip on the first step.
                resetStepTimer(2)
            }
            1003 -> {
                actor.visible = true
                playAnimation(0, animationNames[1], false)
            }
            1005 -> {
                // Plays on the head track only and leaves track 0 as it was.
                playAnimation(2, "idle/head_up", false)
            }
            1006 -> {
                actor.visible = true
                playAnimation(0, animationNames[3], false)
                // The kick is played once and then queued arg more times. chooseIdleAction
                // passes 1..3, so 2 to 4 kicks in total.
                for (i in 1..arg) {
                    setAnimation(0, animationNames[3], false, true)
                }
            }
            1007 -> {
                actor.visible = true
                playAnimation(0, animationNames[4], false)
            }
        }
    }

    // The horse's gaits are "walk/default" and "run/default", which its timers, speeds and mixes name.
    override fun pickAnimation(speed: Float, isMoving: Boolean) = if (isMoving) "$zoneName/default" else super.pickAnimation(speed, isMoving)

    // Out of walks the step clips (1002, 1003) move the horse as getSpeed gives.
    override fun getRestSpeed() = if (state == 1002 || state == 1003) getSpeed() else null

    /**
     * Speed comes from how far the track-0 clip has run, as p = trackTime / trackDuration. It is 0
     * when there is no current entry or the entry has no name.
     */
    override fun getSpeed(): Float {
        var speed = 0f
        val entry = spine.state.getCurrent(0)
        if (entry != null) {
            val name = entry.animationName
            if (name != null) {
                val p = entry.trackTime / entry.trackDuration
                when (name) {
                    "run/end" -> {
                        // For "run/end", p = 0.1 gives runSpeed and p = 0.5 gives walkSpeed; from
                        // p = 0.79268295 on, the horse stands still.
                        speed = if (p < 0.20731707f) {
                            runSpeed
                        } else if (p < 0.79268295f) {
                            walkSpeed
                        } else {
                            0f
                        }
                    }
                    in setOf(animationNames[0], animationNames[1]) -> {
                        // Step clips move at half walk speed for their first 80% and at 0 after
                        // that, so p = 0.9 gives 0.
                        if (p < 0.8f) {
                            speed = walkSpeed * 0.5f
                        }
                    }
                    else -> {
                        speed = super.getSpeed()
                    }
                }
            }
        }
        return speed
    }

    /**
     * Compares track 0's entry before and after the call, so the timers react only when track 0
     * gets a new entry. Changes on other tracks never touch the timers.
     */
    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean, add: Boolean, mix: Float): SpineTrackEntry? {
        val before = trackEntries[0]
        val entry = super.playAnimation(trackIndex, name, loop, queue, add, mix)
        if (trackIndex == 0 && before != trackEntries[0]) {
            // Gaits and step clips start the idle timers, and any other track-0 clip, such as a
            // turn or a kick, stops them.
            if (trackAnimationNames[0] in setOf("walk/default", "run/default", "walk/stay", animationNames[0], animationNames[1])) {
                updateStepTimers(0)
            } else {
                updateStepTimers(1)
            }
        }
        return entry
    }

    /**
     * The first matching rule wins, so order matters. "walk/default" to "walk/turn" gives 0.2
     * rather than the later generic 0.35, and "run/end" to step 1 gives 0.4 rather than 0.2.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        // Any change into or out of the looped head clip blends over 0.8 s.
        if (cur == animationNames[2] || next == animationNames[2]) return 0.8f
        if (cur == "walk/default" && next.startsWith("idle/")) return 0.25f
        if (cur == "run/default" && next == "run/turn") return 0.5f
        if (cur == "run/default" && next == "run/end") return 0.25f
        if (cur == "run/end" && next == animationNames[0]) return 0.4f
        if (next == animationNames[0]) return 0.2f
        if (next == animationNames[3]) return 0.2f
        if (next == "walk/turn") return 0.35f
        return super.getTransitionDuration(cur, next)
    }

    /**
     * Stops the timers first. For a vehicle it then releases grandpa from driving, detaches his
     * skeleton and disposes the vehicle; the safe cast skips the driving reset if grandpa's script
     * is not a GrandpaScript.
     */
    override fun onDispose() {
        super.onDispose()
        updateStepTimers(1)
        vehicle?.let {
            (hostActor.script as? GrandpaScript)?.setDriving(false)
            it.spineObject.removeSkeletonFromSlot("Grandpa")
            it.dispose()
        }
    }

    override fun onStarted() {
        if (DebugFlags.enabled && isDebug) {
            p("===${actor.name}.doStart($startType)")
        }
        // The horse stays hidden until a state shows it: states 1000, 1002, 1003, 1006 and 1007
        // each set it visible.
        actor.visible = false
        setStartPosition(walkSpeed)
        when (startType) {
            0,
            1 -> {
                startLayerIndex = scene.layerFinder.findLayer(scene.roadPointIds)
                // Type 0 gives +1 and type 1 gives -1: (1 - 0) * 2 - 1 = 1 and (1 - 1) * 2 - 1 =
                // -1.
                val dirValue = (1 - startType) * 2 - 1

                // +1 starts at the screen's left edge, x = 0, and -1 starts at its right edge.
                val globalPoint = Vector2(if (dirValue > 0) 0f else stage.crossSize().rect.fullXDpi(), 0f)

                // Each of the five passes reprojects from the position the previous pass left, so
                // Z and screen X are recomputed from each other's latest values.
                repeat(5) {
                    val pos = map.project(actor.getWorldPositionXZ())
                    actor.setWorldZ(pos.coords().get(1) + camera.coords().get(1))
                    val localPoint = layer.globalToLocal(globalPoint)
                    actor.setScreenX(localPoint.coords().get(0))
                }

                // Moves 100 units further off screen, against the travel sign; type 0, for
                // example, ends 100 left of the left edge.
                actor.setWorldX(actor.getWorldX() - (dirValue * 100f))
                direction = Direction.fromSign(dirValue)


                queueState(9, 0)
                // With the five-entry list, type 0 gets idleOptions[3], which is 1, and type 1
                // gets idleOptions[1], which is 0.
                queueState(1, if (dirValue > 0) idleOptions[idleOptions.size - 2] else idleOptions[1])
                queueState(7)
                queueState(8)
            }

            // The horse starts 80 units left of the left edge, facing direction 2, at the first
            // road point, then queues 12 with 150, 11 with 22, and 5. Types 3 and 5 mirror this
            // from the right edge, with +80, -150, 24 and the last road point.
            2, 4 -> {
                startLayerIndex = scene.layerFinder.findLayer(scene.roadPointIds)
                val globalPoint = Vector2(0f, 0f)
                repeat(5) {
                    val point = Vector2(actor.getWorldX(), actor.getWorldZ())
                    val pos = map.project(point)
                    actor.setWorldZ(pos.coords().get(1))
                    val localPoint = layer.globalToLocal(globalPoint)
                    actor.setScreenX(localPoint.coords().get(0))
                }

                actor.setWorldX(actor.getWorldX() - 80f)
                direction = 2
                playAnimationAt(scene.roadPointIds.first())
                queueState(12, 150)
                queueState(11, 22)
                queueState(5, 0)
            }

            3, 5 -> {
                startLayerIndex = scene.layerFinder.findLayer(scene.roadPointIds)
                val globalPoint = Vector2(stage.crossSize().rect.fullXDpi(), 0f)
                repeat(5) {
                    val point = Vector2(actor.getWorldX(), actor.getWorldZ())
                    val pos = map.project(point)
                    actor.setWorldZ(pos.coords().get(1))
                    val localPoint = layer.globalToLocal(globalPoint)
                    actor.setScreenX(localPoint.coords().get(0))
                }

                actor.setWorldX(actor.getWorldX() + 80f)
                direction = 1
                playAnimationAt(scene.roadPointIds.last())
                queueState(12, -150)
                queueState(11, 24)
                queueState(5, 0)
            }

            6 -> {
                startLayerIndex = scene.layerFinder.findLayer(scene.pasturePointIds)
                val globalPoint = Vector2(stage.crossSize().rect.fullXDpi(), 0f)

                // Here the pasture list applies, so Z comes from point 15 and the X floor from
                // point 29.
                val firstCheckpoint = map.getPoint(idleOptions[1]).position
                actor.setWorldZ(map.getPoint(idleOptions.first()).position.coords().get(1))
                actor.setScreenX(layer.globalToLocal(globalPoint, globalPoint).coords().get(0))
                actor.setWorldX(actor.getWorldX() + 100f)

                // Clamps X so the horse never starts left of point 29's X.
                actor.setWorldX(max(actor.getWorldX(), firstCheckpoint.coords().get(0)))


                direction = 1
                // One start in ten queues state 9 first.
                if (random.nextInt(10) == 0) {
                    queueState(9, 0)
                }
                queueState(1, 43)
                queueState(7, 0)
                queueState(8, 0)
                queueState(6, 0)
            }

            7 -> {
                startLayerIndex = scene.layerFinder.findLayer(scene.pasturePointIds)
                actor.setWorldZ(map.getPoint(idleOptions.first()).position.coords().get(1))
                // Type 7 appears at a random screen X across the stage, faces either way, and goes
                // straight into the step routine.
                actor.setScreenX(MathUtils.randomFloat(0f, stage.width))
                direction = listOf(1, 2).random()
                playWalkSteps()
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }


        // Runs after the placement and queue above, then applyDirection applies the direction
        // chosen there.
        super.onStarted()
        applyDirection()
    }

    override fun updateState(deltaMs: Long) {
        super.updateState(deltaMs)
        // Milliseconds to seconds, so 16 ms gives 0.016.
        val t = deltaMs * 0.001f
        when (state) {
            1 -> {
                updateStepTimers(2)
            }
            4 -> {
                moveBy(Vector2(0f), 6f, t)
                updateStepTimers(2)
            }
            1000 -> {
                moveBy(Vector2(0f), 4f, t)
                val entry = trackEntries[0]
                // A missing or finished turn entry ends the turn: direction flips and state 3
                // follows.
                if (entry == null || entry.isComplete) {
                    direction = Direction.reverse(direction)
                    applyDirection()
                    setState(3)
                }
            }
            1002, 1003 -> {
                // Step, kick and wave states advance track 0 here, and 1005 advances only the head
                // track.
                updateTrack(0, t)
                updateStepTimers(2)
            }
            1005 -> {
                updateTrack(2, t)
            }
            1006, 1007 -> {
                updateTrack(0, t)
            }
        }
        // Each frame the vehicle takes the horse's direction, X and Y, is placed 1 unit lower in
        // Z, and copies the horse's track-0 time so both clips stay at the same point.
        vehicle?.let {
            it.direction = actor.direction
            it.setWorldX(actor.getWorldX())
            it.setWorldY(actor.getWorldY())
            it.setWorldZ(actor.getWorldZ() - 1f)
            it.spineObject.let { vehicleSpine ->
                val vehicleEntry = vehicleSpine.state.getCurrent(0)
                val entry = trackEntries[0]
                if (entry != null && vehicleEntry != null) {
                    vehicleEntry.trackTime = entry.trackTime
                }
            }
        }
    }

    override fun chooseIdleAction() {
        // Driving horses get no idle actions.
        if (isDriving) {
            return
        }
        // After 120 s the horse leaves. A horse facing direction 1 turns first.
        if (secondsSinceStart > 120f) {
            if (direction == 1) {
                queueState(1000, 1)
            }
            queueState(9, 0)
            if (isSpecialStart) {
                // The leave state 14 gets 32 for pasture starts and 22 otherwise.
                queueState(14, 32)
            } else {
                queueState(14, 22)
            }
            queueState(5, 0)
        } else {

            // Weights 2:1:1 pick a walk to another idle point half the time, and the step routine
            // or the kicks a quarter of the time each.
            val option = WeightedPicker(arrayOf(
                    Pair(2f, 0),
                    Pair(1f, 1),
                    Pair(1f, 2)

            )).pick()
            when (option) {
                0 -> {
                    val current = map.findClosestPoint(walkDistance, idleOptions.toList())
                    var next = current
                    // Redraws until next differs from current. Both lists hold several distinct
                    // ids, so the loop ends.
                    while (next == current) {
                        next = idleOptions.random()
                    }
                    setIdleTarget(current, next)
                    queueState(7, 0)
                }
                1 -> {
                    playWalkSteps()

                }
                2 -> {
                    // nextInt(1..3) includes 3.
                    queueState(1006, random.nextInt(1..3))
                }
            }
        }
    }

    /**
     * These names appear in setState's debug log.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1002 -> "WALK_STEP1"
            1003 -> "WALK_STEP2"
            1005 -> "WALK_PASTURE_STOP"
            1006 -> "KICKS"
            1007 -> "WAVING"
            else -> super.getStateName(state)
        }
    }

    companion object {
        /**
         * Tail idle delay in seconds, sampled as whole seconds from 8 to 11.
         */
        private val DELAY_RANGE = 8f..12f
    }
}
