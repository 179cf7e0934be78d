/*
 * Runs a dog actor's scripted entrance into the scene, then plans its random walk between
 * waypoints. doStart settles a start type and queues either script states (2000–2005) or plain
 * path actions. setState handles states 2000 and up here and passes lower ones to DogActor. doTick
 * moves the actor for whichever script state is current. The fields elapsedTime and runTime link
 * the two: setState sums the durations of the clips it queues into elapsedTime, and doTick
 * measures runTime against that total to find when a step ends. The actor listens for the scene's
 * "beware_road" event from doInit until doDispose.
 */
package app.dog

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import debug.DebugFlags
import common.Direction
import events.EventDispatcher.Event
import geom.Transform
import geom.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import script.ScriptBase
import util.WeightedPicker
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * A startType of -1 means doStart picks one. Other values must be 0–5, or doStart throws
 * IllegalArgumentException.
 */
class EntranceWalker(actor: SpineActor, startType: Int) : DogActor(actor) {
    var startType: Int = startType
        private set
    /**
     * Holds the summed duration of the clips queued by playAnimation since the last reset. It is
     * the time base for the velocities set in setState and for the progress values computed in
     * doTick.
     */
    private var elapsedTime = 0f
    private var runTime = 0f
    /**
     * Selects the second waypoint list. Only start type 4 sets it, and it is never cleared.
     */
    private var mirrored = false
    /**
     * These are the world points that the run-ins of states 2000 (leftTarget) and 2003
     * (rightTarget) head toward.
     */
    private val leftTarget = Vector2(-407.81247f, 410f)
    private val rightTarget = Vector2(312.49997f, 410f)

    private fun playAnimation(s: String) {
        // When no entry comes back, 0 is added, so the clip takes no time in elapsedTime.
        val entry = setTrackAnimation(0, s, false, true)
        elapsedTime += entry?.trackDuration ?: 0f
    }

    /**
     * Returns five path-map point indices. chooseNextStep treats a higher position in this array
     * as direction 2 and a lower one as direction 1. Each call builds a new array.
     */
    private fun getWaypointIndices(): Array<Int> {
        val wayPoints = if (mirrored) {
            arrayOf(15, 11, 29, 30, 31)
        } else {
            arrayOf(5, 0, 23, 1, 21)
        }
        return wayPoints
    }

    /**
     * Picks a new array position other than index by drawing at random until a condition holds,
     * and queues the actions for that leg. It returns the new position and the direction taken, 2
     * for a higher position and 1 for a lower one. For example, at index 4 with lastDirection 2 no
     * higher position exists, so the else branch accepts any of 0–3, the direction becomes 1, and
     * turn actions are queued.
     */
    private fun chooseNextStep(index: Int, lastDirection: Int, random: Random): Pair<Int, Int> {
        var i = index
        // Prefer a waypoint that keeps the current direction while one is left in that direction
        if (lastDirection == 2 && index < getWaypointIndices().size - 1) {
            // i starts equal to index, so each loop below draws at least once. Each loop ends
            // because its guard ensures a position exists on the required side.
            while (i <= index) {
                i = random.nextInt(getWaypointIndices().size)
            }
        } else if (lastDirection == 1 && index > 0) {
            while (i >= index) {
                i = random.nextInt(getWaypointIndices().size)
            }
        } else {
            // This branch also covers direction 1 at position 0, direction 2 at the last position,
            // and any other lastDirection value.
            while (i == index) {
                i = random.nextInt(getWaypointIndices().size)
            }
        }
        val direction = if (i > index) 2 else 1
        // A turn is queued before the move only when the direction changes.
        if (direction != lastDirection) {
            queueAction(1030)
            queueAction(1031)
            addAction(1000, (Direction.sign(direction) + 1) / 2)
        }
        // The weights total 9.75. Outcome 0 has no branch in the when below, so it adds no extra
        // actions before the move.
        val rt = WeightedPicker(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),
                Pair(0.5f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(1.5f, 8)
            )
        ).pick()
        // This is an inclusive range of 10000..30000. The draws from it use Kotlin's default
        // Random, not the random parameter, so they don't follow that generator's sequence.
        val runDuration = IntRange(10000, 30000)
        when (rt) {
            1 -> {
                queueAction(1031)
                addAction(1009, 0)
                addAction(4, Random.nextInt(runDuration))
                addAction(1010, 0)
                addAction(4, Random.nextInt(runDuration))
            }
            2 -> {
                queueAction(1031)
                addAction(1009, 0)
                addAction(4, Random.nextInt(runDuration))
                addAction(1018, 0)
                addAction(4, Random.nextInt(runDuration))
            }
            3 -> {
                queueAction(1031)
                // nextInt(3) yields 0, 1 or 2. Case 2 queues both actions.
                when (random.nextInt(3)) {
                    0 -> addAction(1015, 0)
                    1 -> addAction(1016, 0)
                    2 -> {
                        addAction(1015, 0)
                        addAction(1016, 0)
                    }
                }
            }
            4 -> {
                queueAction(1031)
                addAction(1009, 0)
                addAction(4, Random.nextInt(runDuration))
                addAction(1017, 0)
                addAction(4, Random.nextInt(runDuration))
            }
            5 -> {
                queueAction(1031)
                addAction(1022, 0)
            }
            6 -> {
                queueAction(1031)
                queueAction(1024)
            }
            7 -> {
                queueAction(1031)
                addAction(1023, 0)
            }
            8 -> {
                queueAction(1031)
                addAction(1009, 0)
                addAction(4, Random.nextInt(runDuration))
            }
        }
        // The move itself always comes last, to the path-map point stored at the chosen position.
        addAction(1, getWaypointIndices()[i])
        return Pair(i, direction)
    }

    /**
     * The superclass handles the event first. Then, for "beware_road", the dog is pushed to 20
     * units off the road line on its own side. Example: dis = -5 gives s = -20, and the target Z
     * becomes worldZ + (-20 + 5) = worldZ - 15.
     */
    override fun handleFetchEvent(event: Event) {
        if (isDebugEnabled()) p("===" + displayActor.name + ".onEvent(" + event.getId() + ")")
        getContext().getRenderer().getThreadController().checkThread()
        super.handleFetchEvent(event)
        if (event.getId() == "beware_road") {
            // A dog holding a stick ignores the road warning.
            if (getHoldingStick()) return
            val roadPoint = getPathMap().getRoute(getStreet().getRoadLine()).project(getWorldPoint())
            // dis compares the second component of the world point with that of its projection
            // onto the road route.
            val dis = getWorldPoint().getValues()[1] - roadPoint.getValues()[1]
            val s = if (dis < 0.0f) -20 else 20
            // If the dog is already more than 20 units from the road, nothing changes.
            if (Math.abs(dis) > Math.abs(s)) return
            setTargetWorldZ(displayActor.worldZ + (s - dis))
            returnTimer = 2.0f
            val crossing = getStreet().findCrossing(getWorldPoint(), getHeading(), 250.0f)
            // With no crossing within 250 units, the dog only eases to the new target Z for 2 s,
            // and the queued actions are kept.
            if (crossing < 0) return
            // All queued actions are dropped and replaced by a crossing sequence. Action 13
            // carries the side offset s, and action 11 carries the crossing index.
            cancelActions()
            queueAction(1006)
            addAction(12, 0)
            addAction(13, s)
            addAction(11, crossing)
            queueAction(1005)
            switchState(3)
        }
    }

    /**
     * Sets the current state and its parameter before the when. getSpeed, getRestSpeed and doTick
     * read the current state, so they see the new one from the next call on.
     */
    override fun setState(state: Int, value: Int) {
        if (isDebugEnabled() && DebugFlags.verbose) p("===" + displayActor.name + ".setState(" + stateName(state) + ", " + value + ")")
        if (state < 2000) {
            super.setState(state, value)
            // The actor's scale must stay unchanged while this script runs
            check(Math.abs(displayActor.scale - 0.09374999f) < 1.0E-6f)
            return
        }
        setCurrentState(state)
        setStateParam(value)
        when (getCurrentState()) {
            // This is the run-in from point 10 in direction 2. elapsedTime sums start_run, four
            // run clips, end_run, eight walking clips and turn_walking_start. The velocity is the
            // offset to leftTarget divided by elapsedTime / getAnimationSpeed(). For example, 6 s
            // of clips at speed 1.5 gives a 4 s divisor, so a 400-unit offset gives 100 units per
            // second.
            2000 -> {
                val pair = getPathMap().getPoint(10).getLocation()
                displayActor.worldX = pair.getValues()[0]
                displayActor.worldZ = pair.getValues()[1]
                setDirection(2)
                updateFacing()
                setGait("run")
                setSpeed(getRunSpeed())
                displayActor.visible = true
                elapsedTime = 0.0f
                runTime = 0.0f
                playAnimation("entrance_script/start_run")
                for (i in 0..3) {
                    playAnimation("entrance_script/run")
                }
                playAnimation("entrance_script/end_run")
                for (i2 in 0..7) {
                    playAnimation("entrance_script/walking")
                }
                playAnimation("entrance_script/turn_walking_start")
                setJumpStartPoint(toScriptSpace(getPathMap().getPoint(10).getLocation()))
                val targetPoint = toScriptSpace(leftTarget)
                val velocity = getVelocity()
                val n = targetPoint.sub(getJumpStartPoint()).div(this.elapsedTime / getAnimationSpeed())
                // The two script-space components go into the velocity's first and third slots.
                velocity.getValues()[0] = n.getValues()[0]
                velocity.getValues()[2] = n.getValues()[1]
            }
            // Resets both timers and queues one clip. doTick leaves this state once runTime times
            // the animation speed reaches that clip's duration.
            2001 -> {
                this.elapsedTime = 0.0f
                this.runTime = 0.0f
                playAnimation("entrance_script/turn_walking_passive_movement")
            }
            // Records the current position in script space as the start of the curve that doTick
            // follows toward point 0.
            2002 -> {
                this.elapsedTime = 0.0f
                this.runTime = 0.0f
                setJumpStartPoint(toScriptSpace(Vector2(displayActor.worldX, displayActor.worldZ)))
                playAnimation("entrance_script/turn_walking_end")
                playAnimation("entrance_script/turn_start_run_profile")
            }
            2003 -> {
                // Starts 62.499996 units left of point 11 in x and runs in direction 1. It uses
                // five run clips where state 2000 uses four.
                var startPoint: Vector2 = getPathMap().getPoint(11).getLocation()
                startPoint = startPoint.sub(Vector2(62.499996f, 0.0f))
                displayActor.worldX = startPoint.getValues()[0]
                displayActor.worldZ = startPoint.getValues()[1]
                setDirection(1)
                updateFacing()
                setGait("run")
                setSpeed(getRunSpeed())
                displayActor.visible = true
                elapsedTime = 0.0f
                runTime = 0.0f
                playAnimation("entrance_script/start_run")
                for (i in 0..4) {
                    playAnimation("entrance_script/run")
                }
                playAnimation("entrance_script/end_run")
                for (i2 in 0..7) {
                    playAnimation("entrance_script/walking")
                }
                playAnimation("entrance_script/turn_walking_start")
                setJumpStartPoint(toScriptSpace(startPoint))
                val targetPoint = toScriptSpace(rightTarget)
                val velocity = getVelocity()
                val n = targetPoint.sub(getJumpStartPoint()).div(this.elapsedTime / getAnimationSpeed())
                velocity.getValues()[0] = n.getValues()[0]
                velocity.getValues()[2] = n.getValues()[1]
            }
            2004 -> {
                elapsedTime = 0.0f
                runTime = 0.0f
                setJumpStartPoint(toScriptSpace(Vector2(displayActor.worldX, displayActor.worldZ)))
                playAnimation("entrance_script/turn_walking_end")
                playAnimation("entrance_script/turn_start_run_profile")
            }
            // Runs a non-repeating BenchBehavior. When it finishes, onEntranceScriptEnd decides
            // what happens next.
            2005 -> {
                val script = BenchBehavior(getHost())
                script.setRepeat(false)
                script.setOnFinish { script: ScriptBase -> EntranceWalker.onEntranceScriptEnd(this, script) }
                runScript(script)
            }
        }
        check(Math.abs(displayActor.scale - 0.09374999f) < 1.0E-6f)
    }

    override fun doInit() {
        // The listener is added after the superclass init and removed after the superclass
        // dispose.
        super.doInit()
        getScene().addListener("beware_road", this)
    }

    override fun doDispose() {
        super.doDispose()
        getScene().removeListener("beware_road", this)
    }

    /**
     * If startType is -1, it becomes 5 when any of the three scene flags is active, and otherwise
     * 0–4 from nextInt(5). The chosen value is kept in startType. super.doStart runs only after
     * the queue is filled.
     */
    override fun doStart() {
        check(Math.abs(displayActor.scale - 0.09374999f) < 1.0E-6f)
        if (this.startType == -1) {
            this.startType = if (getScene().isActive("music_play") || getScene().isActive("grandpa_bench") || getScene().isActive("grandma_bench")) {
                5
            } else {
                getRandom().nextInt(5)
            }
        }
        when (this.startType) {
            // Queues the left run-in as three script states that run in order: 2000, then 2001,
            // then 2002.
            0 -> {
                addAction(2000, 0)
                addAction(2001, 0)
                addAction(2002, 0)
            }
            1 -> {
                addAction(2003, 0)
                addAction(2001, 0)
                addAction(2004, 0)
                addAction(1, 5)
                addAction(1000, 1)
            }
            // Places the dog at the stage's right edge. It converts the point (stage width, 0)
            // into container coordinates, then moves 100 units further right, but never left of
            // point 0's x.
            2 -> {
                var p = Vector2(getContext().getView().stage.getWidth(), 0.0f)
                val l = getPathMap().getPoint(0).getLocation()
                displayActor.worldZ = getPathMap().getPoint(24).getLocation().getValues()[1]
                p = getContainer().globalToLocal(p, p)
                displayActor.screenX = p.getValues()[0]
                displayActor.worldX += 100.0f
                displayActor.worldX = Math.max(displayActor.worldX, l.getValues()[0])
                setDirection(1)
                updateFacing()
                setGait("run")
                setSpeed(getRunSpeed())
                addAction(1, 5)
                addAction(1000, 1)
            }
            // Places the dog at the left edge and 100 units further left, but never right of point
            // 1's x.
            3 -> {
                var p = Vector2(0.0f, 0.0f)
                val l = getPathMap().getPoint(1).getLocation()
                displayActor.worldZ = getPathMap().getPoint(24).getLocation().getValues()[1]
                p = getContainer().globalToLocal(p, p)
                displayActor.screenX = p.getValues()[0]
                displayActor.worldX -= 100.0f
                displayActor.worldX = Math.min(displayActor.worldX, l.getValues()[0])
                setDirection(2)
                updateFacing()
                setGait("run")
                setSpeed(getRunSpeed())
                // Runs to the last waypoint of the list, turns, then runs back to the first
                // waypoint.
                addAction(1, getWaypointIndices().last())
                addAction(1000, 0)
                addAction(1, getWaypointIndices().first())
                addAction(1000, 1)
            }
            4 -> {
                // This must be set before getWaypointIndices is called below, so that the indices
                // resolve against the mirrored list.
                this.mirrored = true
                var p = Vector2(getContext().getView().stage.getWidth(), 0.0f)
                val l = getPathMap().getPoint(getWaypointIndices()[1]).getLocation()
                displayActor.worldZ = getPathMap().getPoint(getWaypointIndices()[4]).getLocation().getValues()[1]
                p = getContainer().globalToLocal(p, p)
                displayActor.screenX = p.getValues()[0]
                displayActor.worldX += 100.0f
                displayActor.worldX = Math.max(displayActor.worldX, l.getValues()[0])
                setDirection(1)
                updateFacing()
                setGait("run")
                setSpeed(getRunSpeed())
                addAction(1, getWaypointIndices()[0])
                addAction(1000, 1)
            }
            // The queued steps end with script state 2005, the bench script.
            5 -> {
                addAction(1032, 0)
                addAction(1035, 34)
                addAction(12, -200)
                addAction(13, 0)
                addAction(22, 34)
                queueAction(1005)
                queueAction(2005)
            }
            else -> throw IllegalArgumentException("Unknown start type " + this.startType)
        }
        super.doStart()
    }

    // The run-ins (2000, 2003) move the dog at their clips' speed (getAnimationMoveSpeed), by doTick's steps alone: the
    // velocity they set is not added on top.
    override fun getSpeed() = if (getCurrentState() == 2000 || getCurrentState() == 2003) getAnimationMoveSpeed() else super.getSpeed()
    /**
     * In the run-ins the rest speed is 0, as getSpeed is tied to the clips there.
     */
    override fun getRestSpeed() = if (getCurrentState() == 2000 || getCurrentState() == 2003) 0f else super.getRestSpeed()

    override fun doTick(ms: Long) {
        super.doTick(ms)
        // dt is clamped to 0.1 s. For example, a 250 ms frame moves as if 100 ms had passed, while
        // a 16 ms frame gives 0.016.
        val dt = min(ms * 0.001f, 0.1f)
        when (getCurrentState()) {
            2000 -> {
                val n = this.leftTarget.sub(getWorldPoint())
                // The direction is scaled to unit length, so each tick moves dt × getSpeed() units
                // toward leftTarget. The state ends when the clip on track 0 is missing or
                // complete, not when the target is reached.
                n.setLength(1.0f)
                val factor = n.mul(dt * getSpeed())
                displayActor.worldX += factor.getValues()[0]
                displayActor.worldZ += factor.getValues()[1]
                val entry: SpineTrackEntry? = getTrackEntries()[0]
                if (entry == null || entry.isComplete) switchState(3)
            }
            2001 -> {
                this.runTime += dt
                // progress is the share of the queued clips already played, clamped to 0..1. For
                // example, elapsedTime 2 s at animation speed 1 gives 0.75 after 1.5 s.
                val progress = min(max(this.runTime * getAnimationSpeed() / this.elapsedTime, 0.0f), 1.0f)
                if (progress >= 1.0f) switchState(3)
            }
            2002 -> {
                this.runTime += dt
                val progress = min(max(this.runTime * getAnimationSpeed() / this.elapsedTime, 0.0f), 1.0f)
                val waypoint = toScriptSpace(getPathMap().getPoint(0).getLocation())
                // Eased curve from the start point towards the waypoint
                val startX = getJumpStartPoint().getValues()[0]
                // x eases by progress^1.9 and y by progress². At progress 0.5, x has covered about
                // 0.268 of its span and y 0.25.
                val x = startX + (waypoint.getValues()[0] - startX) * progress.pow(1.9f)
                val startY = getJumpStartPoint().getValues()[1]
                val y = startY + (waypoint.getValues()[1] - startY) * (progress * progress)
                // fromScriptSpace gives a three-component point. Its first and third components
                // become world X and Z.
                val world = fromScriptSpace(Vector2(x, y))
                val translation = Vector2(world.getValues()[0], world.getValues()[2])
                displayActor.worldX = translation.getValues()[0]
                displayActor.worldZ = translation.getValues()[1]
                // When the curve ends, the dog leaves the state and moves off along +x at 140.
                // State 2004 mirrors this with direction 1 and -140.
                if (progress >= 1.0f) {
                    switchState(3)
                    setDirection(2)
                    setVelocity(Transform(140.0f, 0.0f, 0.0f))
                }
            }
            2003 -> {
                val n = this.rightTarget.sub(getWorldPoint())
                n.setLength(1.0f)
                val factor = n.mul(dt * getSpeed())
                displayActor.worldX += factor.getValues()[0]
                displayActor.worldZ += factor.getValues()[1]
                val entry: SpineTrackEntry? = getTrackEntries()[0]
                if (entry == null || entry.isComplete) switchState(3)
            }
            2004 -> {
                this.runTime += dt
                val progress = min(max(this.runTime * getAnimationSpeed() / this.elapsedTime, 0.0f), 1.0f)
                // This is the same eased curve as in state 2002, aimed at point 23.
                val waypoint = toScriptSpace(getPathMap().getPoint(23).getLocation())
                val startX = getJumpStartPoint().getValues()[0]
                val x = startX + (waypoint.getValues()[0] - startX) * progress.pow(1.9f)
                val startY = getJumpStartPoint().getValues()[1]
                val y = startY + (waypoint.getValues()[1] - startY) * (progress * progress)
                val world = fromScriptSpace(Vector2(x, y))
                val translation = Vector2(world.getValues()[0], world.getValues()[2])
                displayActor.worldX = translation.getValues()[0]
                displayActor.worldZ = translation.getValues()[1]
                if (progress >= 1.0f) {
                    switchState(3)
                    setDirection(1)
                    setVelocity(Transform(-140.0f, 0.0f, 0.0f))
                }
            }
        }
        check(Math.abs(displayActor.scale - 0.09374999f) < 1.0E-6f)
    }

    /**
     * Builds a walk of 5–9 legs, since nextInt(5, 10) excludes 10. It starts from position 1
     * heading in direction 2 and chains chooseNextStep, so that each leg continues from the last.
     * It then appends an exit and ends with action 5. A dog holding a stick gets no new plan.
     */
    override fun planRoute() {
        if (getHoldingStick()) return
        if (getGait() == "run") addAction(1005, 0)
        var index = 1
        var direction = 2
        val count = getRandom().nextInt(5, 10)
        for (i in 0 until count) {
            val entry = chooseNextStep(index, direction, getRandom())
            index = entry.first
            direction = entry.second
        }
        // In the mirrored list the dog exits via point 32, turning first if its last leg went in
        // direction 1. Otherwise it first finishes at the end of the list in its current
        // direction, then goes to point 22 or 24.
        if (this.mirrored) {
            if (direction == 1) addAction(1000, 1)
            addAction(1006, 0)
            addAction(1, 32)
        } else {
            addAction(1006, 0)
            if (direction == 2) {
                // index < 4 means the walk did not already end at the last position.
                if (index < 4) addAction(1, getWaypointIndices()[4])
                addAction(1, 22)
            } else {
                if (index > 0) addAction(1, getWaypointIndices()[0])
                addAction(1, 24)
            }
        }
        addAction(5, 0)
    }

    override fun onEvent(o: Any?) {
        // The cast throws if a non-Event object arrives.
        handleFetchEvent(o as Event)
    }

    companion object {
        /**
         * A cancelled bench script leaves the queue untouched. Otherwise two follow-up actions are
         * queued and the walker switches to state 3.
         */
        private fun onEntranceScriptEnd(walker: EntranceWalker, script: ScriptBase) {
            if (!script.isCancelled) {
                walker.queueAction(1034)
                walker.addAction(1035, 21)
                walker.switchState(3)
            }
        }
    }
}
