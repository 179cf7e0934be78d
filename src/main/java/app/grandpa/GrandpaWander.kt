/*
 * Lets an actor walk between waypoints from one of two fixed sets and play short mini-scene clips,
 * then leave after 90 seconds or when rain arrives. initialize picks the set and registers for
 * rain. scheduleActions queues a walk plus 2 to 4 clips as local state 2000, which setState starts
 * and onUpdate steps at a mood-driven speed. Rain clears the queue and queues the exit states 18,
 * 500 and 5 also used after the time-out, unless state 500 or 5 is already current.
 */
package app.grandpa

import debug.DebugFlags
import events.EventDispatcher.Event
import events.EventDispatcher.EventListener
import app.mood.Mood
import app.random.RandomSequence
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.core.log

class GrandpaWander(controller: GrandpaScript, actor: SpineActor, private val mood: Mood, priority: Int = 0)
    : ActorScript("grandpa_wander", controller, actor, priority), events.EventDispatcher.Listener<Event> {

    /**
     * Chosen once in initialize; every walk target and the flag-1 start spot come from this list.
     */
    private lateinit var points: List<Int>
    private val picker = RandomSequence(2)
    /**
     * Set every frame to 0.7 - 0.2 × intensity, so intensity 1 gives 0.5. Only the clips in
     * animations use it.
     */
    private var actionSpeed = 1.0f
    /**
     * State 2000's parameter indexes this array. Index 7 (sweat) is queued directly only when the
     * mood is hot.
     */
    private val animations = arrayOf("mini_scene/forgot_something", "mini_scene/it_seemed", "mini_scene/look_in_the_sky", "mini_scene/scratch_beard", "mini_scene/scratch_head", "mini_scene/pluck_a_flower", "mini_scene/thinkig_like_steve", "mini_scene/sweat")
    init { setSpeedFactor(0.65f) }

    override fun getAnimationSpeed(animationLayer: Int, name: String): Float {
        if (animations.contains(name)) {
            return actionSpeed
        }
        return super.getAnimationSpeed(animationLayer, name)
    }

    fun onRain(event: Event) {
        if (event.getType() == "rain") {
            // Being in state 500 or 5 means the exit is already running, so it is not queued a
            // second time.
            if (listOf(500, 5).contains(getStateId())) {
                return
            }
            // Pending entries are dropped first so the exit runs next.
            clearSchedule()
            schedule(1010, 0)
            schedule(14, 2)
            schedule(1011, 0)
            scheduleState(18)
            schedule(500, 0)
            schedule(5, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        resumeMovement()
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
        // Plays animations[param] once, so param must be in 0..7. Other ids from 2000 up are only
        // stored.
        if (stateId == 2000) {
            playAnimation(0, animations[getStateParam()], false)
        }
    }

    override fun getWalkAnimation(walkAnim: String, rotate: Boolean): String? {
        // Turning during any mini-scene uses rotation/0; every other case defers to the base.
        if (animations.contains(walkAnim) && rotate) {
            return "rotation/0"
        }
        return super.getWalkAnimation(walkAnim, rotate)
    }

    override fun onDestroy() {
        super.onDestroy()
        getEventDispatcher().removeListener(this)
    }

    override fun initialize() {
        // nextBoolean makes either point list equally likely.
        if (getRandom().nextBoolean()) {
            points = listOf(8, 9, 34, 2, 3, 18)
        } else {
            points = listOf(1, 23, 0, 5)
        }
        schedule(1001, 0)
        schedule(1002, 0)
        // Flag 1 puts the actor on a random point of the list at once. Otherwise states 18 and 501
        // are queued, plus 1009 when the mood is active and the actor is not busy.
        if (hasFlag(1)) {
            val position = getWaypoints().getPoint(points.random()).getCoordinates()
            actor.worldX = position.getValues()[0]
            actor.worldZ = position.getValues()[1]
        } else {
            scheduleState(18)
            scheduleState(501)
            if (mood.isActive() && !isBusy()) {
                schedule(1009, 0)
            }
        }
        super.initialize()
        getEventDispatcher().addListener("rain", this)
    }

    override fun onUpdate(deltaTime: Long) {
        super.onUpdate(deltaTime)
        // Example: intensity 0 gives 0.7 and intensity 0.5 gives 0.6.
        actionSpeed = -0.19999999f * mood.getIntensity() + 0.7f
        val timeSpan = 0.001f * deltaTime.toFloat()
        if (getStateId() == 2000) {
            advanceAnimation(0, timeSpan)
        }
    }

    override fun scheduleActions() {
        val elapsed = getElapsedSeconds()
        // Past 90 s the actor walks to waypoint 2 and then gets the same exit states as on rain.
        if (elapsed > 90.0f) {
            walkToPoint(2)
            scheduleState(18)
            schedule(500, 0)
            schedule(5, 0)
        } else {
            // Retry with another random point until a walk gets scheduled
            do {
                val pointIndex = points.random()
                val scheduled = walkToPoint(pointIndex)
            } while (scheduled == 0)
            // A hot mood can add a sweat clip before and after the random ones, each with a 30%
            // chance (nextFloat() > 0.7).
            if (mood.isHot() && getRandom().nextFloat() > 0.7f) {
                schedule(2000, 7)
            }
            // nextInt(2, 5) yields 2, 3 or 4 clips, each with an index taken from picker.next(7).
            var i = getRandom().nextInt(2, 5)
            while (i > 0) {
                schedule(2000, picker.next(7))
                i--
            }
            if (mood.isHot() && getRandom().nextFloat() > 0.7f) {
                schedule(2000, 7)
            }
        }
    }

    override fun getStateName(stateId: Int): String {
        return if (stateId == 2000) "ACTION" else super.getStateName(stateId)
    }

    override fun onEvent(event: Event) {
        onRain(event)
    }

    companion object {
	}


}
