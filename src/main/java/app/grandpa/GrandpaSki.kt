/*
 * Runs a skiing actor that crosses the scene from one screen edge along the road. onStart queues
 * states, places the actor at the left or right edge with positionActor and starts a chain of ski
 * animations. Each sequence repeats one entry of walkAnimations and, when its last play completes,
 * picks the next. trackIndex, set by the chain, selects the horizontal velocity in applyVelocity.
 * getFootSpeed and getDriftSpeed read the Spine track time so that strides move him only inside
 * set frame windows. A "beware_road" event sets flipped, which changes these speeds until a
 * "disappear" event from the tractor clears it.
 */
package app.grandpa

import common.Direction
import app.mood.Mood
import events.EventDispatcher
import geom.Vector2
import rs.core.p
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class GrandpaSki(controller: SceneController, actor: SpineActor, mood: Mood, priority: Int = 0) : ActorScript("grandpa_ski", controller, actor, priority), EventDispatcher.Listener<EventDispatcher.Event> {

    private var trackIndex = 0
    private var flipped = false
    /**
     * Computed once at construction; a speed factor of 2 gives 0.5. It sets the playback rate of
     * the ski animations and scales every stride speed.
     */
    private val animationSpeed = 1f/getSpeedFactor()
    /**
     * Index order matters: indices 0, 1 and 2 map to velocities 12, 8 and 5 in applyVelocity and
     * to the matching stride windows in getFootSpeed.
     */
    private val walkAnimations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    /**
     * "run_through" limits the chain to index 0 and a start at position 0; any other value allows
     * a random track and a random side.
     */
    var currentAnimation = "run_through"
    init {
        setScale(0.5f)
        setZones((getLandscape().getZones().select(listOf(24, 5, 1, 21, 22))))
        setInteractive(false)
    }

    private fun positionActor(normalizedPos: Float) {
        val contact = Vector2(normalizedPos, 0f)
        // True only for positions past half the renderer width, so 0f counts as the left side and
        // the full width counts as the right side.
        val goingRight = normalizedPos > getView().getStage().renderer.getWidth() * 0.5f
        // Each of the five passes re-reads worldX and worldZ, projects them onto the path map,
        // takes the projected depth and sets screenX from the contact point in parent-local
        // coordinates.
        for (i in 0..4) {
            val pos = Vector2(actor.worldX, actor.worldZ)
            val projected = getPathMap().project(pos)
            actor.worldZ = projected.getData()[1]
            actor.screenX = getParentContainer().globalToLocal(contact).getData()[0]
        }
        // Right-side starts shift worldX by +45 and target the path end id. Left-side starts shift
        // it by -45 and target the start id. State 12 gets -50 or 50.
        if (goingRight) {
            actor.worldX = actor.worldX + 45
            setDirection(1)
            this.addState(12, -50)
            this.addState(15, getPathMap().getEndId())
        } else {
            actor.worldX = actor.worldX - 45
            setDirection(2)
            this.addState(12, 50)
            this.addState(15, getPathMap().getStartId())
        }
        this.refreshPosition()

        // This must run after setDirection, because the velocity sign comes from getDirection.
        applyVelocity()
    }

    private fun applyVelocity() {
        // The factor is multiplied by 0.4, so vx is 4.8, 3.2 or 2.0 times the direction factor for
        // tracks 0, 1 and 2. Any other index gives 0. Component 2 is zeroed so there is no depth
        // motion.
        val moveSpeed = Direction.toFactor(getDirection()) * 0.8f * 0.5f
        getVelocity().getData()[2] = 0f
        val vx = moveSpeed * when (trackIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        }
        getVelocity().getData()[0] = vx
    }

    private fun pickNextTrack() {
        // nextInt(2) gives a count of 0 or 1, and playTrackSequence plays once for either value.
        // The other branch picks any track and 2 to 4 plays.
        if (currentAnimation == "run_through") {
            trackIndex = 0
            playTrackSequence(0, getRandom().nextInt(2))
        } else {
            trackIndex = getRandom().nextInt(walkAnimations.size)
            playTrackSequence(trackIndex, getRandom().nextInt(2, 5))
        }
    }

    /**
     * The parameter shadows the field, so the field is updated explicitly. A count of n gives
     * max(n, 1) plays. Every play after the first passes true as the fourth argument.
     */
    private fun playTrackSequence(trackIndex: Int, count: Int) {
        val anim = walkAnimations[trackIndex]
        this.trackIndex = trackIndex
        for (i in 0..count - 2)
            this.playAnimation(0, anim, false, i > 0)
        val last = playAnimation(0, anim, false, true)

        // Only the last entry continues the chain. The isActive check stops the loop once the
        // script is no longer active.
        last?.runOnComplete {
            if (isActive) {
                pickNextTrack()
            }
        }
    }

    // He skis along the road, and his strides are his walk.
    override fun getPathMap() = graph.getRoute(getStreet().getRoadLine())
    /**
     * Uses the current first track name while it is one of the ski animations; otherwise it falls
     * back to the base move animation.
     */
    override fun getMoveAnimation(angle: Float, diag: Boolean) = getTrackNames()[0].takeIf { it in walkAnimations } ?: super.getMoveAnimation(angle, diag)

    override fun getAnimationSpeed(track: Int, name: String): Float {
        return if (walkAnimations.contains(name)) animationSpeed else super.getAnimationSpeed(track, name)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        if (this.isLogEnabled()) p("===" + actor.name + ".onEvent(" + event.getId() + ")")
        when (event.getId()) {
            "beware_road" -> {
                flipped = true
                // Removes the listener from the current slot-0 entry before forcing four plays of
                // "ski/walk", whose last play then carries the chain on.
                getTrackEntries()[0]?.let {
                    it.removeListener()
                }
                playTrackSequence(2, 4)
            }
            "disappear" -> {
                // checkNotNull throws IllegalStateException if the event has no source.
                val sender = checkNotNull(event.getSource())
                if (sender.actor.name == "tractor") {
                    flipped = false
                }
            }
        }
    }

    // frame ranges are converted to seconds at 30 frames per second
    override fun getFootSpeed(): Float {
        // Returns 0 when nothing is playing on track 0.
        val trackEntry = getSpine().state.getCurrent(0)
            ?: return 0f
        val anim = trackEntry.animationName
        val trackTime = trackEntry.trackTime
        val speed: Float
        if (anim == walkAnimations[0]) {
            // Times are frames divided by 30. For example, "ski/push2" moves at 12 ×
            // animationSpeed between 0.133 s and 0.433 s and between 1.6 s and 2.0 s. At any other
            // time it returns 0.
            if (trackTime in (4 / 30f)..(13 / 30f) ||
                    trackTime in (48 / 30f)..(60 / 30f)) {
                speed = 12 * animationSpeed
            } else {
                speed = 0f
            }
        } else if (anim == walkAnimations[1]) {
            if (trackTime in (4 / 30f)..(14 / 30f) ||
                    trackTime in (33 / 30f)..(44 / 30f)) {
                speed = 8 * animationSpeed
            } else {
                speed = 0f
            }
        } else if (anim == walkAnimations[2]) {
            if (trackTime in (10 / 30f)..(21 / 30f) ||
                    trackTime in (32 / 30f)..(46 / 30f)) {
                // Being flipped halves only the "ski/walk" stride.
                if (flipped)
                    speed = 5f * animationSpeed * 0.5f
                else
                    speed = 5f * animationSpeed
            } else {
                speed = 0f
            }
        } else {
            speed = super.getFootSpeed()
        }

        return speed
    }

    /**
     * The tag is ignored. The script position is synced to the actor's world coordinates and true
     * is returned.
     */
    override fun onShown(tag: Int): Boolean {
        actor.visible = true
        setPosition(Vector2(actor.worldX, actor.worldZ))
        return true
    }

    override fun getDriftSpeed(): Float {
        val trackEntry = getSpine().state.getCurrent(0)
        if (trackEntry == null) {
            return 0f
        }
        val anim = trackEntry.animationName
        val trackTime = trackEntry.trackTime
        val speed: Float
        // Drift applies only to "ski/walk"; other animations use the base drift.
        if (anim == walkAnimations[2]) {
            // run which adjusts to be within the road
            val pos = getPathMap().project(getPosition())
            if (flipped) {
                // This steers toward a point 20 units past the road projection. For example, y =
                // 110 with a projection of 100 gives (110 − 100 − 20) × −0.1 = 1.
                speed = (getPosition().getData()[1] - pos.getData()[1] - 20) * -0.1f
            }
            else {
                // Corrects toward the road. An offset of 10 gives a slopeSpeed of 1, so in the
                // first window the speed is −animationSpeed − 1.
                val slopeSpeed = (getPosition().getData()[1] - pos.getData()[1]) * 0.1f
                if (trackTime in (10 / 30f)..(21 / 30f)) {
                    speed = -1 * animationSpeed - slopeSpeed
                } else if (trackTime in (32 / 30f)..(43 / 30f)) {
                    speed = 1 * animationSpeed - slopeSpeed
                } else {
                    speed = -slopeSpeed
                }
            }
        }
        else {
            speed = super.getDriftSpeed()
        }
        return speed
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the two subscriptions made at the end of onStart.
        getEventDispatcher().unsubscribe(this)
    }

    override fun onStart() {
        // The first state is queued before the branch-specific state, so 1001 comes before 1002 or
        // 1005.
        this.queueState(1001)


        if (currentAnimation == "run_through") {
            this.queueState(1002)
            positionActor(0f)
        } else {
            this.queueState(1005)
            when (getRandom().nextInt(2)) {
                0 -> positionActor(0f)
                1 -> positionActor(getView().getStage().renderer.getWidth())
            }
        }

        super.onStart()

        // positionActor already applied velocity using the earlier trackIndex. Velocity is applied
        // again after pickNextTrack so that it matches the newly chosen track.
        pickNextTrack()

        applyVelocity()
        getEventDispatcher().subscribe("beware_road", this)
        getEventDispatcher().subscribe("disappear", this)
    }

    override fun onDeactivate() {
        // Restores the landscape's default zones in place of the five zones selected in init.
        setZones((getLandscape().getZones().select(getLandscape().getDefaultZoneIds())))

        // put to far left/right
        if (actor.worldX > 0) {
            positionActor(getView().getStage().renderer.getWidth())
        } else {
            positionActor(0f)
        }
        this.queueState(5)
    }

    companion object

}
