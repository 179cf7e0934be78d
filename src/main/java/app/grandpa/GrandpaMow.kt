/*
 * Drives an actor through a mowing routine: straight passes along x with a mower attached,
 * sometimes a sweat pause, and a wrap-up on rain or after 180 seconds. Script-local states 2000
 * and up are set in setState, stepped each frame in onUpdate, and queued by scheduleActions and
 * initialize, while lower ids go to the base script. mowPoint and linePoint record where the
 * current pass and the current line began, and both onUpdate and scheduleActions measure x
 * distance from them. Rain reaches rainSeen through the dispatcher listener added in initialize
 * and removed in onDestroy.
 */
package app.grandpa

import common.Direction
import debug.DebugFlags
import events.EventDispatcher.Event
import events.EventDispatcher.EventListener
import geom.Vector2
import app.mood.Mood
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.core.log

class GrandpaMow(controller: GrandpaScript, actor: SpineActor, private val mood: Mood, priority: Int = 0)
    : ActorScript("grandpa_mow", controller, actor, priority), events.EventDispatcher.Listener<Event> {

    /**
     * Entries are used by position. setState, getWalkAnimation and getFootSpeed index this array,
     * and the argument given to state 2003 does too. For example, 2003 with 4 plays mow/mow_sweat
     * and 2003 with 5 plays mini_scene/forgot_something.
     */
    private val animations = arrayOf("mow/mow", "mow/mow_start2", "mow/mow_finish2", "mow/rotation", "mow/mow_sweat", "mini_scene/forgot_something")
    /**
     * Set only by onRain and never reset here. Once it is true, onUpdate ends any pass and
     * scheduleActions takes the wrap-up branch.
     */
    private var rainSeen: Boolean = false
    private var mowerVisible: Boolean = false
    /**
     * Position where the current pass (state 2000) started. onUpdate ends the pass once the
     * actor's x is at least the state parameter away from it.
     */
    private var mowPoint = Vector2(0.0f, 0.0f)
    /**
     * Position stored by state 2004 at the start of a line. scheduleActions checks the actor's x
     * against it with a 125 unit margin.
     */
    private var linePoint = Vector2(0.0f, 0.0f)
    /**
     * Recomputed every frame in onUpdate as 1 / time scale, so a time scale of 2 plays the listed
     * clips at 0.5.
     */
    private var speedScale = 1.0f
    init { setHoldsTool(true) }

    /**
     * Queues the lead-in before mowing, in this order: 501, then 1009 only when the mood is active
     * and the actor is not busy, then 7, the forgot_something clip (2003 with 5), 502 with 0, 18,
     * 500 with 0 and 4 with 1000.
     */
    private fun scheduleMowSetup() {
        scheduleState(501)
        if (mood.isActive() && !isBusy()) {
            scheduleState(1009)
        }
        scheduleState(7)
        schedule(2003, 5)
        schedule(502, 0)
        scheduleState(18)
        schedule(500, 0)
        schedule(4, 1000)
    }

    /**
     * Attaches or detaches the item named "mower". The attach offset (-7, 90) is rotated by -162
     * degrees, and the same angle is also passed as the last argument.
     */
    private fun setMowerVisible(isVisible: Boolean) {
        mowerVisible = isVisible
        if (isVisible) {
            attachItem(0, 0, "mower", null, 0.0f, -1.0f, Vector2(-7.0f, 90.0f).rotate(-162.0f), Vector2(0.0f), 0.0f, -162.0f)
            return
        }
        detachItem("mower")
    }

    /**
     * Only the clips listed in animations take speedScale; every other clip keeps the base speed.
     */
    override fun getAnimationSpeed(animationLayer: Int, name: String): Float {
        if (animations.contains(name)) {
            return speedScale
        }
        return super.getAnimationSpeed(animationLayer, name)
    }

    fun onRain(event: Event) {
        if (event.getType() == "rain") {
            rainSeen = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the "animation" clip on the mower slot at normal speed each time the script
        // resumes.
        playSlotAnimation("mower", "animation", 1.0f)
    }

    override fun setState(stateId: Int, arg: Int) {
        if (DebugFlags.enabled) {
            if (isLogEnabled()) {
                log("===${actor.name}" + ".setState(" + getStateName(stateId) + ", " + arg + ")")
            }
        }
        // States from 2000 on belong to this script
        if (stateId < 2000) {
            super.setState(stateId, arg)
            return
        }
        setStateId(stateId)
        setStateParam(arg)
        when (stateId) {
            // Plays animations[param] once, so param must be in 0..5. onUpdate steps this clip by
            // hand.
            2003 -> playAnimation(0, animations[getStateParam()], false)
            2004 -> {
                // Instant state: it stores the line start for scheduleActions and finishes at
                // once.
                linePoint = getPosition()
                finishState(3)
            }
            2005 -> {
                // A param of 1 shows the mower; any other value hides it.
                setMowerVisible(getStateParam() == 1)
                finishState(3)
            }
            2000 -> {
                // Here stateId - 2000 is 0, so "mow/mow" loops. The start x is kept so onUpdate
                // can measure how long the pass has been.
                mowPoint = getPosition()
                playAnimation(0, animations[stateId - 2000], true)
            }
        }
    }

    /**
     * Picks the turn clip from the current clip. mow/mow and mow/mow_sweat turn with mow/rotation,
     * while mow/mow_finish2 and forgot_something turn with rotation/0. For those four clips the
     * result is null when no rotation is needed, and all other clips defer to the base.
     */
    override fun getWalkAnimation(walkAnim: String, rotate: Boolean): String? {
        var animationName: String? = null
        if (walkAnim == animations[0] || walkAnim == animations[4]) {
            if (rotate) {
                animationName = animations[3]
            }
            return animationName
        } else if (walkAnim != animations[2] && walkAnim != animations[5]) {
            return super.getWalkAnimation(walkAnim, rotate)
        } else {
            if (rotate) {
                animationName = "rotation/0"
            }
            return animationName
        }
    }

    /**
     * Ties forward speed to the mowing stride. During mow/mow the actor moves only while the loop
     * fraction lies between about 0.596 and 0.851, at 0.4 × walk speed. For example, trackTime 5.5
     * on a 2 s clip gives 0.75, inside the window, while 0.3 gives 0. Other clips use the base
     * speed, and the result is 0 when track 0 is empty or has no animation name.
     */
    override fun getFootSpeed(): Float {
        val entry = getSpine().state.getCurrent(0)
        var speed = 0.0f
        if (entry != null) {
            val animationName = entry.animationName
            if (animationName != null) {
                // After the first loop trackTime is larger than trackDuration, so the modulo maps
                // every loop back onto 0..1.
                val loopFraction = (entry.trackTime / entry.trackDuration) % 1.0f
                val mowing = animations[0] == animationName
                speed = if (mowing) {
                    if (0.59574467f <= loopFraction && loopFraction <= 0.85106385f) {
                        getWalkSpeed() * 0.4f
                    } else {
                        0.0f
                    }
                } else {
                    super.getFootSpeed()
                }
            }
        }
        return speed
    }

    /**
     * Leaving mow/mow_finish2 blends over 0.1 s, and entering mow/mow_start2 has no blend. If both
     * apply, the first check wins.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (listOf(animations[2]).contains(cur)) {
            return 0.1f
        } else if (listOf(animations[1]).contains(next)) {
            return 0.0f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun onDestroy() {
        super.onDestroy()
        getEventDispatcher().removeListener(this)
        setMowerVisible(false)
    }

    /**
     * Picks a spot between waypoints 0 and 2. position is (p0 - p2) × lerp with lerp in [0.4,
     * 0.6), so p0 - position lies 40 to 60% of the way from p0 to p2.
     */
    override fun initialize() {
        val lerp = 0.4f + 0.2f * getRandom().nextFloat()
        val position = getWaypoints().getPoint(0).getCoordinates().sub(getWaypoints().getPoint(2).getCoordinates()).mul(lerp)
        scheduleState(1001)
        scheduleState(1002)
        // With flag 1 the actor is set on that spot at once, facing 2, and only states 1001 and
        // 1002 are queued.
        if (hasFlag(1)) {
            val spot = getWaypoints().getPoint(0).getCoordinates().sub(position)
            actor.worldX = spot.getValues()[0]
            actor.worldZ = spot.getValues()[1]
            setFacing(2)
        } else {
            // In one case out of five the lead-in is queued first. The negated components of
            // position, which are the offset from waypoint 0 to the spot, go to states 12 and 13
            // truncated to Int.
            if (getRandom().nextInt(5) == 0) {
                scheduleMowSetup()
            }
            schedule(2005, 1)
            scheduleState(18)
            scheduleState(501)
            if (mood.isActive() && !isBusy()) {
                scheduleState(1009)
            }
            schedule(12, -(position.getValues()[0]).toInt())
            schedule(13, -(position.getValues()[1]).toInt())
            schedule(11, 0)
            schedule(502, 1)
        }
        // The base initialize runs after the queue is built, and the rain listener is added last.
        super.initialize()
        getEventDispatcher().addListener("rain", this)
    }

    override fun onUpdate(deltaTime: Long) {
        super.onUpdate(deltaTime)
        // Converts deltaTime from milliseconds to seconds and drives whichever local state is
        // active.
        speedScale = 1.0f / getTimeScale()
        val timeSpan = deltaTime / 1000.0f
        val currentState = getStateId()
        when (currentState) {
            2000 -> {
                val sign = Direction.sign(getDirection())
                val footSpeed = getFootSpeed()
                // While the stride is in its still phase footSpeed is 0, so the cap falls back to
                // 6.
                val maxSpeed = if (footSpeed > 0.0f) getMaxSpeed() else 6.0f
                move(Vector2(footSpeed * sign, 0.0f), maxSpeed, timeSpan)
                val distX = Math.abs(actor.worldX - mowPoint.getValues()[0])
                // A pass ends on rain, after 180 s elapsed, or once x has moved at least the
                // parameter from mowPoint, for example 150 units for schedule(2000, 150).
                if (rainSeen || getElapsedSeconds() > 180.0f || distX >= getStateParam()) {
                    finishState(3)
                }
            }
            2003 -> {
                // The one-shot clip of state 2003 is stepped here by the frame's seconds.
                advanceAnimation(0, timeSpan)
            }
            else -> {}
        }
    }

    override fun scheduleActions() {
        // True only when the first current animation is mow/mow. Otherwise mowing is started fresh
        // with a mower change, the start clip and a new line.
        val isMow = listOf(animations[0]).contains(getAnimationNames()[0])
        if (rainSeen || getElapsedSeconds() > 180.0f) {
            // Wrap-up: the finish clip (2003 with 2), state 2005 with 1, then states 14, 18, 500
            // and 5.
            schedule(2003, 2)
            schedule(2005, 1)
            schedule(14, 2)
            scheduleState(18)
            schedule(500, 0)
            schedule(5, 0)
        } else {
            // At level 0.75 this is 0.5. A level above 1 gives NaN, so sweat is then false.
            val threshold = Math.sqrt((1.0f - mood.getLevel()).toDouble()).toFloat()
            val sweat = getRandom().nextFloat() < threshold
            if (isMow) {
                // Example: with linePoint x at 100 and the actor at 240 the offset is 140, past
                // the margin, so a new line starts with 502 given 0. At x -40 the offset is -140
                // and 502 gets 1.
                val xOffset = actor.worldX - linePoint.getValues()[0]
                if (xOffset > 0.0f && Math.abs(xOffset) > 125.0f) {
                    if (sweat) {
                        schedule(2003, 4)
                    }
                    schedule(502, 0)
                    scheduleState(2004)
                    schedule(2000, 150)
                } else if (xOffset < 0.0f && Math.abs(xOffset) > 125.0f) {
                    if (sweat) {
                        schedule(2003, 4)
                    }
                    schedule(502, 1)
                    scheduleState(2004)
                    schedule(2000, 150)
                } else if (sweat) {
                    schedule(2000, 75)
                    schedule(2003, 4)
                    schedule(2000, 75)
                } else {
                    schedule(2000, 150)
                }
            } else {
                // Not yet mowing: state 2005 gets 0, mow/mow_start2 plays, the line start is
                // recorded, and then the pass begins.
                schedule(2005, 0)
                schedule(2003, 1)
                scheduleState(2004)
                if (sweat) {
                    schedule(2000, 75)
                    schedule(2003, 4)
                    schedule(2000, 75)
                } else {
                    schedule(2000, 150)
                }
            }
        }
    }

    override fun getStateName(stateId: Int): String {
        when (stateId) {
            2000 -> return "MOWS"
            2003 -> return "ACTION"
            2004 -> return "BEGIN_LINE"
            2005 -> return "SHOW_MOWER"
            else -> return super.getStateName(stateId)
        }
    }

    override fun onEvent(event: Event) {
        onRain(event)
    }

    /**
     * Going from mow/mow_finish2 into either diagonal walk inserts a turn clip. Any other target
     * from that clip gets null, and other source clips defer to the base.
     */
    override fun getAnimationsForTransition(cur: String, next: String): Array<String>? {
        if (cur == animations[2]) {
            if (next == "walk/diagonal_walk_45") {
                return arrayOf("rotation_walk/0_to_45")
            } else if (next == "walk/diagonal_walk_from_45") {
                return arrayOf("rotation_walk/0_to_back45")
            }
            return null
        }
        return super.getAnimationsForTransition(cur, next)
    }

    companion object {
	}
}
