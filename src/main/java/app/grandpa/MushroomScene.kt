/*
 * Runs a scene where the grandpa carries a basket to walk point 36 and, between short walks, may
 * play one of two mushroom animations. onStart queues the opening states and listens for "rain".
 * Whenever decideNextAction runs, it queues either another random round or, after rain or two
 * minutes, the way out. States from 2000 up are handled here and lower ones by ActorScript, and
 * onUpdate advances track 0 only during the local states.
 */
package app.grandpa

import app.mood.Mood
import util.WeightedPicker
import debug.DebugFlags
import events.EventDispatcher
import geom.Vector2
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class MushroomScene(controller: SceneController, actor: SpineActor, private val mood: Mood, flags: Int = 0) :
    ActorScript("grandpa_mushrooms", controller, actor, flags), EventDispatcher.Listener<EventDispatcher.Event> {
    private var rainStarted = false
    companion object {
        /**
         * Local state ids start at 2000 so setState can tell them from inherited ones; subtracting
         * 2000 gives the index into animations.
         */
        private val ACTION_IS_IT_SEEMS = 2000
        private val ACTION_PLUCK = 2000 + 1

    }
    private val animations = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    private var targetPoint = Vector2(0f, 0f)
    /**
     * Cancels animationScale for the two local animations only: with animationScale 2 they play at
     * speed 0.5.
     */
    private var speedScale = 1f/animationScale

    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (animations.contains(name)) return speedScale
        return super.getAnimationSpeed(track, name)
    }

    override fun onEvent(e: EventDispatcher.Event) {
        when (e.type) {
            "rain" -> {
                rainStarted = true
                // Setting rainStarted makes decideNextAction queue the exit instead of another
                // round.
                addState(9, 0)
            }
        }
    }

    override fun loadAssets() {
        super.loadAssets()
        loadProp("basket", "animation", 1f)
    }


    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) log("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        this.stateId = state
        this.stateArg = arg
        when (state) {
            // Plays once on track 0; for example, state 2001 plays animations[1].
            ACTION_IS_IT_SEEMS, ACTION_PLUCK -> playAnimation(0, animations[state-2000], false)
        }
    }

    override fun getWalkAnimation(walkAnim: String, reverse: Boolean): String? {
        if (walkAnim == animations[0] || walkAnim == animations[1]){
            // the pluck animations get no walk animation, only a turn when reversed
            return if (reverse) "rotation/0" else null
        }
        return super.getWalkAnimation(walkAnim, reverse)

    }

    override fun onDispose() {
        super.onDispose()
        removeProp("basket")
        eventDispatcher.removeListener(this)
    }

    override fun onStart() {
        targetPoint = walkPoints.getPoint(36).position
        addState(1001, 0)
        addState(1002, 0)
        // With flag 1 the actor is placed straight at the target. Otherwise the queue ends in
        // state 14 with 36, the same walk point index as targetPoint.
        if (hasFlag(1)) {
            this.actor.worldX = targetPoint.values[0]
            this.actor.worldZ = targetPoint.values[1]
        } else {
            appendState(18)
            appendState(501)
            if (this.mood.isHappy() && !isMoodLocked) addState(1009, 0)
            addState(14, 36)
        }
        setHoldingItem(true)
        attachProp(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))
        super.onStart()
        eventDispatcher.addListener("rain", this)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val dts = dt / 1000f
        val action = stateId
        when (action) {
            ACTION_IS_IT_SEEMS, ACTION_PLUCK ->  updateTrack(0, dts)
        }

    }

    override fun decideNextAction() {
        // 2f * 60f is 120 seconds of elapsed time.
        if (rainStarted || elapsedTime > 2f * 60f){
            addState(14, 2)
            appendState(18)
            addState(500, 0)
            addState(5, 0)
            this.setSpeedScale(1f)
            return
        }
        // 0 means no pluck animation this time
        val action = WeightedPicker(arrayOf(Pair(1f, 0),
            Pair(1f, 1),
            Pair(1f, 2)
        )).pick()

        when (action) {
            1 -> {
                addState(ACTION_IS_IT_SEEMS, 0)
            }
            2 ->{
                addState(ACTION_PLUCK, 0)
            }
        }
        val dx = targetPoint.values[0] - currentPosition.values[0]
        val leftDirection = actor.direction == 2
        // dx is target x minus current x. With direction 2 and dx above 700, or another direction
        // and dx below 0, state 502 is queued instead of a walk. Example: target 900, current 100
        // and direction 2 give dx 800 and state 502 with argument 1.
        if (dx > 7F*100F && leftDirection || dx < 0f && !leftDirection ){
            addState(502, if (leftDirection) 1 else 0)
        }
        else {
            // The argument is -dx plus 50, or minus 50 for direction 2. For dx 300 and a direction
            // other than 2 it is -250. State 11 with 36 follows at speed scale 0.6.
            addState(12, - dx.toInt() + if (leftDirection) -50 else 50)
            addState(11, 36)
            setSpeedScale(0.6f)
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            ACTION_IS_IT_SEEMS -> "IT_SEEMS"
            ACTION_PLUCK -> "PLUCK"
            else -> super.getStateName(state)
        }
    }
}
