/*
 * Plays the well visit. onStart hides the actor at walk point 2 and queues the whole trip at once:
 * walk to point 33, take water, walk back, then leave, so decideNextAction has nothing to add.
 * During TAKE_WATER the well's own skeleton, the child named "well_spn", is kept in step with the
 * actor's track 0. The scene jumps to state 3 once that track ends. Walking uses well-specific
 * animations chosen by angle.
 */
package app.grandpa

import debug.DebugFlags
import rs.core.log
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class WellScene(controller: SceneController, actor: SpineActor, flags: Int = 0) :
    ActorScript("grandpa_well", controller, actor
        , flags) {
    /**
     * Looked up on every access; the cast throws if no child named "well_spn" is a SpineActor.
     */
    private val spineActor: SpineActor
        get() {
            return container.getChildByName("well_spn") as SpineActor
        }
    private val wellSpine: SpineObject
        get() = spineActor.spineObject

    companion object {
        private val ACTION_TAKE_WATER = 2000
    }

    init {
        // Wandering is switched off; the route is fully queued in onStart.
        setWanderChance(0f)
    }

    override fun getEnterSequence(direction: Int): Pair<String, String>? {
        // Returns the same pair for every direction.
        return Pair("well/home_in_45", "open_home_in_well")
    }

    override fun getExitSequence(rightSide: Boolean): Pair<String, String>? {
        setDirection(1)
        stopMoving()
        require(rightSide)
        return Pair(if (rightSide) "well/home_out" else "", "open_home_out")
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
            ACTION_TAKE_WATER -> {
                playAnimation(0, "well/take_water", false)
                // Starts the well's animation together with the actor's; onUpdate then copies the
                // actor's track time to it each frame.
                wellSpine.setAnimation(0,"animation", false, false)
                // Zeroes offset indices 0 and 2 while water is taken.
                offset.values[0] = 0f
                offset.values[2] = 0f
            }
        }
    }

    override fun getFootSpeed(): Float {
        val track = actorSpine.state.getCurrent(0)
        // With no current entry on track 0 the foot speed is 0. A "well/" animation containing
        // "walk" moves at baseWalkSpeed times walkSpeedFactor.
        val animationName = track?.animationName ?: return 0f
        if (animationName.startsWith("well/")
            && animationName.contains("walk")) {
            return baseWalkSpeed * walkSpeedFactor
        }
        return super.getFootSpeed()
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // No blend into a home_out animation, and a quarter second into home_in_45.
        if (next.contains("home_out")) return 0f
        else if (next.contains("home_in_45")) return 0.25f
        return super.getTransitionTime(cur, next)
    }
    override fun decideNextAction() {
        // the whole sequence is queued in onStart
    }

    override fun onStart() {
        var pt = walkPoints.getPoint(2).position
        actor.worldX = pt.values[0]
        actor.worldZ = pt.values[1]+2
        actor.visible = false
        this.addState(1001, 0)
        this.addState(1002, 0)
        // With flag 1 the actor starts at point 33 and skips the walk there; the queue after that
        // is the same in both cases.
        if (hasFlag(1)) {
            pt = walkPoints.getPoint(33).position
            actor.worldX = pt.values[0]
            actor.worldZ = pt.values[1]


        } else {
            appendState(18)
            this.addState(501, 1)
            addWalk(2, 33)
        }
        addState(ACTION_TAKE_WATER, 0)
        addWalk(33, 2)
        appendState(18)
        addState(500, 0)
        addState(5, 0)
        super.onStart()
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            ACTION_TAKE_WATER -> "TAKE_WATER"
            else -> super.getStateName(state)
        }
    }

    override fun getMaxBuckets(): Int {
        return 0
    }

    override fun getMoveAnimation(angle: Float, diag: Boolean): String {
        var anim: String
        val mode = moveMode
        if (mode == "walk") {
            // select variant of well animation

            anim = "well/walk_empty_bucket"
            // In walk mode, a diagonal at angle 30 gives diagonal_walk_45, and a diagonal at angle
            // 10 gives walk_full_bucket unless moveDirection is 1. A non-diagonal at angle 30
            // gives diagonal_walk_from_45; the other cases keep walk_empty_bucket.
            if (diag) {
                if (angle < 20f) {
                    if (moveDirection != 1) anim = "well/walk_full_bucket"
                } else {
                    anim = "well/diagonal_walk_45"
                }
            }
            else {
                if (!(angle < 20f)) {
                    anim = "well/diagonal_walk_from_45"
                }

            }
        } else {
            anim = super.getMoveAnimation(angle, diag)
        }
        return anim

    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (stateId == ACTION_TAKE_WATER) {

            // keep the well animation in step with the actor's track
            val entry = trackEntries[0]
            val trackEntry = wellSpine.state.getCurrent(0)
            if (entry != null && trackEntry != null) {
                trackEntry.trackTime = entry.trackTime
            }
            // A missing or finished actor track both end the take-water state.
            if (entry == null || entry.isComplete) {
                jumpToState(3)
            }
        }
    }

}
