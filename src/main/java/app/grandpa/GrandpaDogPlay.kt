/*
 * Runs grandpa's fetch game with the village dog as an actor script. Custom states 2001 to 2005
 * throw a stick into the dog's mouth, throw it over, hand out a sausage, pet the dog and end the
 * game, while lower states go to the base script. prepare starts the fetch on the dog's walker and
 * creates the stick and sausage props. planNextStates picks each round from the distance to the
 * dog, a coin flip and the throw budget; setState starts the round's animation and listeners, and
 * doTick moves the props each frame. progress, stickInMouth and finished are shared by these
 * paths, and setFinished diverts later rounds to the ending.
 */
package app.grandpa

import app.characters.HandAndHeadController
import app.dog.EntranceWalker
import app.dog.VillageSpawner
import kotlin.ranges.IntRange
import debug.DebugFlags
import events.EventDispatcher
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.nextInt
import app.mood.Mood
import math.Constants
import geom.Vector2
import rs.core.p
import color.ColorTransform
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class GrandpaDogPlay(
    controller: GrandpaScript,
    actor: SpineActor,
    private val mood: Mood,
    actorId: Int
) : ActorScript("grandpa_dog_play", controller, actor, actorId) {

    /**
     * Draws a throw budget of 3, 4 or 5; each 2001, 2002 or 2003 round spends one, and
     * planNextStates only checks it when the dog is within 200 units.
     */
    private var throwsLeft = getRandom().nextInt(randomThrowRange)
    private var sausageVisible = true
    var stickActor: SpineActor? = null
        private set
    var sausageActor: SpineActor? = null
        private set
    /**
     * Fraction from 0 to 1 of the current stick flight; it is reset at each throw, and in state
     * 2001 a value above zero after the flight tells doTick the throw is over.
     */
    private var progress = 0f
    /**
     * True from the throw animation's stick event until the flight lands or the walker reports a
     * catch; while true, doTick flies the stick instead of letting it trail grandpa.
     */
    private var stickInMouth = false
    /**
     * Set only through setFinished; once true, throw states jump to state 3 and planNextStates
     * queues only the ending.
     */
    private var finished = false
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")

    private val dogActor: SpineActor
        get() = getController().getDog()

    /**
     * Null when the dog's script is not a VillageSpawner or its walker is not an EntranceWalker;
     * the checkNotNull callers require it to be present.
     */
    private val fetchScript: EntranceWalker?
        get() = (dogActor.script as? VillageSpawner)?.walker as? EntranceWalker

    override fun prepare() {
        super.prepare()
        // Starts the fetch at once when the dog is ready; otherwise waits for the dog's ready
        // callback, which calls spawnDog(3) before announcing the start.
        if (fetchScript != null && isFetchReady()) {
            getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_start", this, getEventParam()))
        } else {
            dogActor.onReady { startFetch(it) }
        }
        // Each prop loops its own animation with no mixing; both are kept so doTick can place them
        // and doFinish can dispose them.
        stickActor = createProp("stick", "animation", 0.78124994f) { playBaseAnimation(it) }
        sausageActor = createProp("sosiska", "animation", 0.78124994f) { playSausageAnimation(it) }
    }

    private fun isFetchReady(): Boolean {
        val fetch = fetchScript
        // Ready needs the walker, a startType other than 4, a dog worldZ of at most 350 and a dog
        // alpha of at least 0.9.
        return fetch != null && fetch.startType != 4 && dogActor.worldZ <= 350f && dogActor.content.alpha >= 0.9f
    }

    private fun startFetch(actor: SpineActor) {
        val spawner = dogActor.script as VillageSpawner
        spawner.spawnDog(3)
        getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_start", this, getEventParam()))
    }

    private fun playBaseAnimation(actor: SpineActor) {
        actor.getSpine().setDefaultMix(0f)
        actor.getSpine().setAnimation(0, "animation", true)
    }

    private fun playSausageAnimation(actor: SpineActor) {
        actor.getSpine().setDefaultMix(0f)
        actor.getSpine().setAnimation(0, "animation", true)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLoggingEnabled()) p("===${actor.name}.setState(${stateToString(state)}, $arg)")
        // States below 2000 belong to the base script; only this class's own states are recorded
        // and handled here.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setCurrentState(state)
        setStateParam(arg)
        when (state) {
            2001, 2002 -> {
                if (finished) {
                    requestState(3)
                } else {
                    throwsLeft -= 1
                    progress = 0f
                    stickInMouth = false
                    // Both throw kinds share this animation; the kind only changes how doTick
                    // flies the stick.
                    val trackEntry = playAnimation(0, animationNames[0], false, true)
                    // The "stick" event of the throw animation releases the stick
                    trackEntry?.setListener { _, animationIndex, _, event ->
                        if (animationIndex == 5 && event == "stick") {
                            // From here doTick drives the stick by progress instead of trailing
                            // the hand.
                            stickInMouth = true
                            stickActor?.isVisible = true
                        }
                    }
                    val fetch = checkNotNull(fetchScript)
                    // Cleared first so repeated throws do not stack listeners. Each catch the fetch
                    // signals on onStickCaught hides the stick.
                    fetch.onStickCaught.clear()
                    fetch.onStickCaught.addListener {
                        stickInMouth = false
                        stickActor?.isVisible = false
                    }
                }
            }
            2003 -> {
                throwsLeft -= 1
                setSausageVisible(true)
                val transform = getTransform()
                transform.getValues()[0] = 0f
                transform.getValues()[1] = 0f
                transform.getValues()[2] = 0f
                playAnimation(0, animationNames[2], false)
            }
            2004 -> {
                setHeadMode(HandAndHeadController.HeadVariation.RANDOM)
                startAnimation(0, animationNames[1], false, false, false, 1f)
            }
            2005 -> {
                setHeadMode(HandAndHeadController.HeadVariation.RANDOM)
                // Hides the stick in case the game ends while it is still shown, then returns to
                // state 3.
                stickActor?.isVisible = false
                getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_finish", this))
                requestState(3)
            }
        }
    }

    override fun doStart() {
        // A fetch that is not ready cancels the play, except when it was started at point 2.
        if (fetchScript != null && !isStartedAt(2)) {
            if (!isFetchReady()) {
                cancel()
                return
            }
        }
        addState(1001)
        addState(1002)
        // Started at point 1, grandpa is placed at location 1 shifted by 30 and no walk-up is
        // queued; otherwise a walk-up sequence comes first, with state 1009 only in a good mood
        // and when not busy.
        if (isStartedAt(1)) {
            val targetPoint = getLocations().getLocation(1)
            val target = targetPoint.getPosition().shifted(30f)
            actor.worldX = target.getData()[0]
            actor.worldZ = target.getData()[1]
        } else {
            addState(18)
            addState(501)
            if (mood.isGood() && !isBusy()) {
                addState(1009)
            }
            addStateWithArg(12, 0)
            addStateWithArg(13, 30)
            addStateWithArg(15, 1)
            addStateWithArg(502, 0)
        }
        // The head tracks the dog until a later state switches it to random.
        setHeadMode(HandAndHeadController.HeadVariation.TARGET, dogActor)
        super.doStart()
    }

    override fun doTick(millis: Long) {
        super.doTick(millis)
        // Frame time in seconds, capped at 0.1 so one long frame cannot jump a flight or easing;
        // 250 ms becomes 0.1.
        val dt = min(millis / 1000f, 0.1f)
        when (getCurrentState()) {
            2001 -> {
                if (finished) {
                    requestState(3)
                    return
                }
                if (stickInMouth) {
                    val fetch = checkNotNull(fetchScript)
                    val dogTrack = checkNotNull(fetch.getTracks()[0])
                    val dogElapsed = dogTrack.trackTime
                    // Seconds left until the dog's track reaches 1 s, divided by its time scale:
                    // trackTime 0.6 at timeScale 1 leaves 0.4.
                    val dogRemaining = (30 / 30f - dogElapsed) / dogTrack.timeScale
                    val startPoint = Vector2(actor.worldX, actor.worldY).plus(grandpaHandOffset)
                    // The target is read from the dog each frame, so the stick follows a moving
                    // dog.
                    val target = Vector2(fetch.actor.worldX, fetch.actor.worldY).minus(dogHandOffset)
                    // Closes the remaining gap by the frame's share of the remaining time, so the
                    // stick lands as the dog's track reaches 1 s: progress 0.5, dt 0.1 and 0.4
                    // remaining give 0.5 + 0.5 * 0.25 = 0.625.
                    progress += (1f - progress) * dt / dogRemaining
                    val position = startPoint.plus(target.minus(startPoint).times(progress))
                    val stick = checkNotNull(stickActor)
                    stick.worldX = position.getData()[0]
                    stick.worldY = position.getData()[1]
                    stick.worldZ = actor.worldZ
                    // scaleRange is 0.75 at both ends, so the scale stays fixed; rotation goes
                    // from -37 to -397 degrees, exactly one full turn over the flight.
                    stick.scale = scaleRange.getData()[0] + (scaleRange.getData()[1] - scaleRange.getData()[0]) * progress
                    // Degrees to radians
                    stick.rotation = (rotationRange.getData()[0] + (rotationRange.getData()[1] - rotationRange.getData()[0]) * progress) * 0.017453292f
                    // Reaching the dog ends the flight and announces the catch; the walker's
                    // onStickCaught listener can also end it early.
                    if (progress >= 1f) {
                        stickInMouth = false
                        stick.isVisible = false
                        getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_catch", this))
                    }
                    return
                }
                // After a flight progress stays above zero, so the round ends here instead of
                // trailing the hand again.
                if (progress > 1e-6f) {
                    requestState(3)
                    return
                }
                val fetch = fetchScript
                // A walker that went idle without a catch also ends the round.
                if (fetch != null && fetch.isIdle()) {
                    requestState(3)
                    return
                }
                // Before the release event the stick trails grandpa's mouth offset.
                updateStickFollow(dt)
            }
            2002 -> {
                if (finished) {
                    requestState(3)
                    return
                }
                if (stickInMouth) {
                    val startPoint = Vector2(actor.worldX, actor.worldY).plus(grandpaHandOffset)
                    // The throw-over target is location 5 moved left by the side offset plus 40,
                    // with y set to 0.
                    val target = getLocations().getLocation(5).getPosition().copy()
                    target.getData()[0] -= getSideOffset() + 40f
                    target.getData()[1] = 0f
                    // A fixed one-second flight: progress grows by dt and is clamped to 0..1, so
                    // ten 0.1 s frames land it.
                    progress += dt / 1f
                    progress = min(max(progress, 0f), 1f)
                    val position = startPoint.plus(target.minus(startPoint).times(progress))
                    val stick = checkNotNull(stickActor)
                    stick.worldX = position.getData()[0]
                    stick.worldY = position.getData()[1]
                    stick.worldZ = actor.worldZ
                    // Same fixed scale; rotation runs from 143 to -540 degrees, a spin of 683
                    // degrees.
                    stick.scale = scaleRange.getData()[0] + (scaleRange.getData()[1] - scaleRange.getData()[0]) * progress
                    // Degrees to radians
                    stick.rotation = (throwOverRotationRange.getData()[0] + (throwOverRotationRange.getData()[1] - throwOverRotationRange.getData()[0]) * progress) * 0.017453292f
                    if (progress >= 1f) {
                        stickInMouth = false
                        // Landing returns to state 3 without a catch event.
                        requestState(3)
                    }
                    return
                }
                updateStickFollow(dt)
            }
            2003 -> tickUntil(dt) { approachSausage(dt) }
            2004 -> tickAnimation(0, dt)
            // In state 3 each tick reapplies the base setState(3, 0).
            3 -> super.setState(3, 0)
        }
    }

    private fun updateStickFollow(dt: Float) {
        val stick = checkNotNull(stickActor)
        val track = checkNotNull(getTracks()[0])
        val elapsed = track.trackTime
        // Once grandpa's track passes 20/30 s, so that the normalized value exceeds 1, the stick
        // is hidden instead of followed.
        if (Constants.normalize(elapsed, 0f, 20 / 30f) > 1f) {
            stick.isVisible = false
            return
        }
        val current = stick.worldPositionXY
        val target = actor.worldPositionXY.plus(stickMouthOffset)
        // Frame-rate independent easing toward the mouth: dt 0.1 gives a blend of about 0.67,
        // closing about a third of the gap.
        val blend = exp(-dt * 4f)
        stick.worldPositionXY = target.plus(current.minus(target).times(blend))
    }

    private fun approachSausage(dt: Float): Boolean {
        val sausageTrack = getTracks()[0]
        val sausage = checkNotNull(sausageActor)
        // The prop only takes over once grandpa's sausage animation is finished or gone; until
        // then the skeleton's own slot shows the sausage.
        if (sausageTrack == null || sausageTrack.isComplete()) {
            val sausageSlot = getBody().getSlotPosition("sosiska")
            // Eases scale toward 0.70312494 and height toward the slot plus offset plus 6; dt 0.1
            // gives a blend of about 0.905, and a scale within 0.01 counts as settled.
            if (sausage.isVisible) {
                val blend = exp(-dt * 1f)
                sausage.scale = 0.70312494f + (sausage.scale - 0.70312494f) * blend
                val targetY = sausageSlot.getData()[1] + sausageOffset.getData()[1] + 6f
                sausage.worldY = targetY + (sausage.worldY - targetY) * blend
                if (abs(sausage.scale - 0.70312494f) < 0.01f) return true
            } else {
                // First pass after the animation: hides the slot by alpha and shows the prop at
                // the slot plus sausageOffset, so the sausage is not drawn twice.
                setSausageVisible(false)
                sausage.isVisible = true
                sausage.worldPositionXY = sausageSlot.plus(sausageOffset)
                sausage.worldZ = actor.worldZ
            }
        }
        return false
    }

    override fun planNextStates() {
        val fetch = fetchScript
        // Once finished, only the ending is queued. Petting is added only if the dog holds the stick.
        if (finished) {
            if (fetch?.holdingStick == true) {
                addState(2004)
            }
            addState(2005)
            addStateWithArg(14, 2)
            addState(18)
            addState(500)
            addState(5)
            return
        }
        // A missing or busy walker queues nothing this round.
        if (fetch == null) return
        if (!fetch.isIdle()) return

        // Dog more than 200 units away horizontally: a coin flip picks a throw to the mouth or a
        // sausage, each followed by state 19.
        if (abs(actor.worldX - fetch.actor.worldX) > 200f) {
            when (getRandom().nextInt(2)) {
                0 -> {
                    addState(2001)
                    addState(19)
                    getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_jump", this))
                }
                1 -> {
                    addState(2003)
                    addState(19)
                    getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_sausage", this))
                }
            }
        } else if (throwsLeft > 0) {
            // Dog close with throws left: half the time the dog is only sent back to its start and
            // nothing is queued; otherwise a throw-over is queued.
            when (getRandom().nextInt(2)) {
                0 -> getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_go_to_initial", this))
                1 -> {
                    // The direction, between -120 and 120, goes both to the state argument and to
                    // the event.
                    val direction = getRandom().nextIntInRange(-120, 120)
                    addStateWithArg(2002, direction)
                    addState(19)
                    getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_throwover_start", this, direction))
                }
            }
        } else {
            // No throws left: the same ending as the finished path, but petting is queued whatever
            // the dog holds.
            getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_pet", this))
            addState(2004)
            addState(2005)
            addStateWithArg(14, 2)
            addState(18)
            addState(500)
            addState(5)
        }
    }

    override fun doFinish() {
        super.doFinish()
        getDispatcher().dispatch(EventDispatcher.Event("dog_fetch_finish", this))
        // Drops the listener that refers to this script's stick before both props are disposed.
        fetchScript?.onStickCaught?.clear()
        stickActor?.dispose()
        sausageActor?.dispose()
    }

    /**
     * Takes effect at the next setState, tick or planning pass.
     */
    fun setFinished(finished: Boolean) {
        this.finished = finished
    }

    private fun setSausageVisible(visible: Boolean) {
        sausageVisible = visible
        // Only the sosiska slot's alpha changes; the separate prop is shown through its own
        // isVisible.
        getSpineObject().setSlotColorTransform("sosiska", ColorTransform.fromAlpha(if (visible) 1f else 0f))
    }

    override fun stateToString(state: Int): String = when (state) {
        2001 -> "THROW_IN_MOUTH"
        2002 -> "THROW_OVER"
        2003 -> "SAUSAGE"
        2004 -> "PET_HEAD"
        2005 -> "END_GAME"
        else -> super.stateToString(state)
    }

    companion object {
        private val randomThrowRange = IntRange(3, 5)
        private val stickMouthOffset = Vector2(-45f, 0f)
        val throwOffset = Vector2(45f, 5f)
        /**
         * Added to grandpa's position for the flight start; dogHandOffset is subtracted from the
         * dog's position for the target.
         */
        private val grandpaHandOffset = Vector2(-95f, -83f)
        private val dogHandOffset = Vector2(-36f, 70f)
        val idleOffset = Vector2(-45f, -0f)
        private val rotationRange = Vector2(-37f, -397f)
        val scaleRange = Vector2(0.75f, 0.75f)
        private val sausageOffset = Vector2(-9f, 5f)
        /**
         * -9 - 90 gives -99.
         */
        val targetAngle = sausageOffset.getData()[0].toInt() - 90
        private val throwOverRotationRange = Vector2(143f, -540f)
    }
}
