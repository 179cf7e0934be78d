/*
 * Puts a villager beside a cow, runs start, milking and end clips for a bucket, and adds its own
 * states 2000 to 2002 to the base state machine. onEnter picks a milking spot from the usage, the
 * milk mode and the cow's position. It then queues placement states, WAIT_COW, TURN_TO_COW and an
 * ACTION clip. chooseIdle keeps queueing milking loops until rain or more than ten seconds of
 * milking, then queues the end clip and a fixed tail of base states. update advances the ACTION
 * track, adds up milkTime, eases the actor toward the cow and limits its depth relative to the
 * cow.
 */
package app.village.grandma

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import events.EventDispatcher
import geom.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineObject
import debug.DebugFlags
import common.Direction
import village.cow.CowActor
import village.cow.CowSpawner
import kotlin.math.exp
import kotlin.math.min

class GrandmaMilkCow(controller: VillageController, actor: SpineActor, usage: Int) : VillageActorScript("grandma_milk_cow", controller, actor, usage), EventDispatcher.EventListener {
    init {
        setFlipped(true)
    }

    private var bucketLeft = false
    private var bucketRight = false

    /**
     * Both bucket setters share the "bucket" slot and detach it first, so switching sides never
     * leaves two attachments; this one also binds the slot to the "bucket" bone and uses offset
     * (0, 30).
     */
    private fun setBucketRight(value: Boolean) {
        bucketRight = value
        val slot = "bucket"
        val bone = "bucket"
        when {
            value -> {
                detachItem(slot)
                setItemSlotAndBone(slot, bone)
                attachItem(0, 3, slot, null, 0f, 1f, Vector2(0f, 30f))
            }

            else -> detachItem(slot)
        }
    }

    /**
     * Unlike setBucketRight this does not call setItemSlotAndBone, and it uses offset (0, -30).
     */
    private fun setBucketLeft(value: Boolean) {
        bucketLeft = value
        val slot = "bucket"
        when {
            value -> {
                detachItem(slot)
                attachItem(0, 1, slot, null, 0f, 1f, Vector2(0f, -30f))
            }

            else -> detachItem(slot)
        }
    }

    /**
     * Assigned in made(); update and onExit use it, so made must run before them.
     */
    private lateinit var bucketActor: SpineActor
    private val bucketSpine: SpineObject get() = bucketActor.getSpineObject()

    companion object

    /**
     * ACTION's arg indexes this array in start, milk and end pairs, so startState plus 2 or 4
     * picks the matching variant; startState 1 gives start2, then milk2, then end2.
     */
    private val milkAnims = arrayOf("milk/start", "milk/start2", "milk/milk", "milk/milk2", "milk/end", "milk/end2")

    /**
     * Fixed once per script instance as 0 or 1.
     */
    private val startState = getRandom().nextInt(2)

    /**
     * End clips report no rotation anim while the turn runs and "rotation/0" once it is done.
     */
    override fun getRotationAnim(walkAnim: String, done: Boolean): String? {
        if (walkAnim == milkAnims[4] || walkAnim == milkAnims[5]) {
            return if (done) {
                "rotation/0"
            } else null
        }
        return super.getRotationAnim(walkAnim, done)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Start clips cut in with zero blend time.
        if (listOf(milkAnims[0], milkAnims[1]).contains(next)) return 0f
        return super.getTransitionTime(cur, next)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===" + actor.name + ".setState(${getStateName(state)}, $arg)")
        // Base states go straight to the superclass; own states are recorded first, and 2001 has
        // no setup here because update polls it.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setCurrentState(state)
        setCurrentArg(arg)
        when (state) {
            2002 -> {
                // On a direction mismatch the actor flips and plays a turn, and base state 3 is
                // posted to the thread controller only from the turn's completion callback.
                if (cowActor.direction != getFacing()) {
                    setFacing(Direction.opposite(getFacing()))

                    startTurn(true, "walk/0") {
                        updateFacing()
                        getContext().getThreadController().post {
                            super.setState(3, 0)
                        }
                    }
                } else {
                    super.setState(3, 0)
                }
            }

            2000 -> {
                // The returned track may be null, in which case no clip listener is set.
                val startedTrack = playAnimation(0, milkAnims[getCurrentArg()], false)
                when (getCurrentArg()) {
                    0, 1 -> {
                        setBucketLeft(false)
                        // Start clip: the left bucket is cleared at once, and the bucket reappears
                        // on the right at the clip's "on" event.
                        startedTrack?.setListener { _, _, _, eventName ->
                            when (eventName) {
                                "on" -> setBucketRight(true)
                            }
                        }
                    }

                    2, 3 -> {
                        // Milking loop: each "milk" event of type 5 plays one of milking_1 to
                        // milking_3 at random.
                        startedTrack?.setListener { _, eventType, _, eventName ->
                            if (eventType == 5 && eventName == "milk") {
                                val thisIndex = getRandom().nextInt(3)
                                playSound(createSound("milking_${thisIndex + 1}.ogg"))
                            }
                        }
                    }

                    4, 5 -> {
                        // End clip: the bucket is detached at "off", and update puts it back on
                        // the left when the track finishes.
                        startedTrack?.setListener { _, _, _, eventName ->
                            when (eventName) {
                                "off" -> setBucketRight(false)
                            }
                        }
                    }
                }

            }
        }
    }

    private val cowActor: SpineActor get() = getController().getCowActor()
    /**
     * Null when the spawner's scene is not a CowActor.
     */
    private val cowScript: CowActor? get() = (cowActor.script as CowSpawner).getScene() as? CowActor
    private val isCowReady get() = cowActor.getSpineObject().isLoaded && cowScript != null
    /**
     * Point index picked in onEnter; updateOffset maps 42, 37 and 18 to x offsets.
     */
    var milkingSpot = 42
        private set
    /**
     * Set from outside; "instant_milk" starts at the milk2 loop with the bucket already on the
     * right.
     */
    var milkMode: String? = null

    private var rained = false
    /**
     * Seconds spent in milk clips, summed in update; past 10 the next chooseIdle ends the milking.
     */
    private var milkTime = 0f

    fun onRainEvent(ev: EventDispatcher.Event) {
        when (ev.getType()) {
            "rain" -> rained = true
        }
    }

    /**
     * Creates the bucket item actor on its "empty" clip with a 0.25 default mix. Once the cow is
     * loaded, it gives the cow a CowSpawner if it has none and calls spawnCowAt(2) when usage is 2
     * or no cow is ready. Then it dispatches cow_init_milk.
     */
    override fun made() {
        super.made()
        bucketActor = createItemActor("bucket", "empty", 1f) {
            val spine = it.getSpineObject()
            spine.defaultMix = 0.25f
            spine.setAnimation(0, "empty", false)
        }

        cowActor.doWhenLoaded {
            var cowSpawner = cowActor.script as CowSpawner?
            if (cowSpawner == null) {
                cowSpawner = CowSpawner(cowActor)
                cowActor.runScript(cowSpawner)
            }
            if (isUsage(2) || !isCowReady) {
                cowSpawner.spawnCowAt(2)
            }
            getEventDispatcher().dispatch(EventDispatcher.Event("cow_init_milk", this, getEventArg()))
        }
    }

    /**
     * Usage 1 places the actor at the spot's point directly, 60 less in x plus the x offset, so
     * spot 42 gives -10. Usage 2 or no ready cow uses spot 25 with y offset 10. Otherwise the spot
     * is 37 when the cow is left of the midpoint of points 15 and 11, else 42.
     */
    override fun onEnter() {
        addState(1000)

        milkingSpot = 42
        if (isUsage(1)) {
            if (milkMode == "instant_milk") {
                milkingSpot = 18
            }
            updateOffset().y = 0f
            val point = getPoints().getPoint(milkingSpot).getPosition()
            actor.worldX = point.x + updateOffset().x - 60f
            actor.worldZ = point.y + updateOffset().y
        } else if (isUsage(2) || !isCowReady) {
            milkingSpot = 25
            updateOffset().y = 10f
        } else {
            milkingSpot = 42
            val xCenter = (getPoints().getPoint(15).getPosition().x +
                    getPoints().getPoint(11).getPosition().x) / 2
            if (cowActor.worldX < xCenter) {
                milkingSpot = 37
            }
            updateOffset().y = 0f
        }
        if (!isUsage(1)) {
            addState(18)
            // The arg is 1 only for spot 37.
            addStateWithArg(501, if (milkingSpot == 37) 1 else 0)
            addStateWithArg(12, updateOffset().x.toInt())
            addStateWithArg(15, milkingSpot)
            addState(7)
        }
        // Instant mode skips the start clip, so the bucket is put on the right here instead of by
        // the "on" event.
        if (milkMode == "instant_milk") {
            addState(2001)
            addState(2002)
            addStateWithArg(2000, 3)

            setBucketLeft(false)
            setBucketRight(true)
        } else {
            addState(2001)
            addState(2002)
            addStateWithArg(2000, startState)

            setBucketLeft(true)
        }

        super.onEnter()

        // Subscribed after super.onEnter and removed again in onExit.
        getEventDispatcher().subscribe("rain", this)
    }

    /**
     * Clears the bucket slot, disposes the bucket item actor and drops the rain subscription.
     */
    override fun onExit() {
        super.onExit()
        setBucketLeft(false)
        bucketActor.dispose()
        getEventDispatcher().unsubscribe(this)
    }

    override fun chooseIdle() {
        // Rain seen at any time since entry, or over 10 s of milking, dispatches cow_finish_milk
        // and queues the end clip of the same variant; otherwise another loop is queued, always
        // milk2 in instant mode.
        if (rained || milkTime > 10) {
            getEventDispatcher().dispatch(EventDispatcher.Event("cow_finish_milk", this))
            addStateWithArg(2000, startState + 4)
            addStateWithArg(14, 2)
            addState(18)
            addState(500)
            addState(5)
            return
        }

        if (milkMode == "instant_milk") {
            addStateWithArg(2000, 3)
        } else {
            addStateWithArg(2000, startState + 2)
        }
    }

    override fun update(dt: Long) {
        super.update(dt)
        // dt is in milliseconds and is capped at 0.05 s, so a 200 ms hitch counts as 0.05.
        val dtf = min(dt / 1000f, 0.05f)
        when (getCurrentState()) {
            2000 -> {
                if (getCurrentArg() == 2 || getCurrentArg() == 3) milkTime += dtf
                // When the ACTION track ends after an end clip, the actor turns around and the
                // bucket shows "full" on the left; after a start clip the bucket plays "filling".
                updateTrack(0, dtf) {
                    if (getCurrentArg() >= 4) {
                        setFacing(Direction.opposite(getFacing()))
                        updateFacing()
                        setBucketLeft(true)
                        bucketSpine.setAnimation(0, "full", false)
                    } else if (getCurrentArg() <= 1) {
                        // For example, a 2 s clip gets time scale 0.2.
                        val filling = bucketSpine.setAnimation(0, "filling", false)
                        // stretch the animation to 10 seconds
                        filling.timeScale = filling.trackDuration / 10
                    }
                }
                // During start clips the target is 60 to the cow's left when its direction is 2
                // and 60 to its right otherwise. The gap shrinks by exp(-dtf) per frame, about 5%
                // at 0.05 s.
                if (getCurrentArg() < 2) {
                    val targetDistance = when (cowActor.direction) {
                        2 -> -60f
                        else -> 60f
                    }
                    val target = cowActor.worldX + targetDistance
                    actor.worldX = target + (actor.worldX - target) * exp(-dtf)
                }
            }
            2001 -> {
                val cowScript = cowScript
                // WAIT_COW polls until the cow script reaches state 19, then switches to base
                // state 3.
                if (cowActor.getSpineObject().isLoaded && cowScript != null) {
                    if (cowScript.getCurrentState() == 19) {
                        switchState(3)
                    }
                }
            }
        }

        // Any worldZ past one less than the cow's has its z velocity zeroed, and the excess decays
        // by exp(-10·dtf), leaving about 61% after a 0.05 s frame.
        val limit = cowActor.worldZ - 1f
        if (actor.worldZ > limit) {
            getMotion().getVelocity()[2] = 0f
            actor.worldZ = limit + (actor.worldZ - limit) * exp(-dtf * 10f)
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "ACTION"
            2001 -> "WAIT_COW"
            2002 -> "TURN_TO_COW"
            else -> super.getStateName(state)
        }
    }

    override fun onEvent(event: Any?) {
        // Only "rain" is subscribed, and it sets rained for the next chooseIdle.
        onRainEvent(event as EventDispatcher.Event)
    }

    private val offset = Vector2(0f)

    /**
     * Recomputes x from milkingSpot on each call but keeps y, so callers set y through the shared
     * vector; spot 25 gets x 0.
     */
    fun updateOffset(): Vector2 {
        offset.x = when (milkingSpot) {
            42 -> 50f
            37 -> 100f
            18 -> -100f
            else -> 0f
        }
        return offset
    }
}
