/*
 * Runs the grandpa's coffee-on-the-bench routine: walking to the bench, sitting, playing sip and
 * sniff idles, then getting up and leaving. States 2000 to 2002 are handled here, and all lower
 * state ids go to ActorScript. setupTracks builds the opening command queue and subscribes to
 * "rain". Each pickNextState call then either adds another 2002 idle or, on rain or after 180 s,
 * queues the get-up-and-leave sequence. A child coffee actor is loaded in loadAssets, and update
 * fades its track 1 by walking speed. The cup attachment is tracked by hasCoffee so that attach
 * and detach calls stay paired.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import debug.DebugFlags
import events.EventDispatcher
import geom.Vector2
import app.mood.Mood
import rs.core.log
import rs.lib.mp.spine.SpineObject

class GrandpaCoffee(
    controller: GrandpaScript,
    actor: SpineActor,
    private val mood: Mood,
    startState: Int = 0
) : ActorScript("grandpa_coffee", controller, actor, startState), EventDispatcher.EventListener {
    /**
     * Inverse of the actor scale, returned as the parameter for every coffeeAnims entry; a scale
     * of 0.5 gives 2.
     */
    private val speedScale = 1f / getScale()
    private var isRaining = false
    /**
     * Indexed by sub state in setState(2002, n): 1 to 3 are the idle variants, and index 0 is the
     * sit animation used by states 2000 and 2001.
     */
    private val coffeeAnims = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff"
    )
    private var coffeeActor: SpineActor? = null
    private var hasCoffee = false

    init {
        setAutoFlip(false)
        setMoveSpeed(0.65f)

        // Links the landscape bench to this script.
        getLinkedObjects().add(getLandscape().getBench())
    }

    private fun getCoffeeSpine(): SpineObject? = coffeeActor?.getSpineObject()

    private fun setupCoffeeSpine(actor: SpineActor) {
        getCoffeeSpine()?.setDefaultMix(0.5f)
        getCoffeeSpine()?.setAnimation(0, "idle", true)
        // Track 1 loops the walk pose at zero alpha; update raises that alpha with the actor's
        // speed.
        getCoffeeSpine()?.setAnimation(1, "idle_walk", true)?.setAlpha(0f)
    }

    private fun setHoldingCup(value: Boolean) {
        // Repeated calls with the same value do nothing, so the cup is never attached twice or
        // detached when absent.
        if (value == hasCoffee) return
        hasCoffee = value
        if (value) {
            attachItem(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            detachItem("cup_of_coffee")
        }
    }

    override fun getAnimationParam(track: Int, animationName: String): Float {
        return if (animationName in coffeeAnims) {
            speedScale
        } else {
            super.getAnimationParam(track, animationName)
        }
    }

    override fun loadAssets() {
        super.loadAssets()
        coffeeActor = loadChildActor("cup_of_coffee", "idle", 1f) { setupCoffeeSpine(it) }
    }

    fun onRainEvent(e: EventDispatcher.Event) {
        if (e.getType() == "rain") {
            isRaining = true
            // Drops pending idle commands so the rain reaction runs without waiting for them.
            removeCommands { it.first == 2002 }
            this.queueCommand(9)
        }
    }

    override fun setState(newState: Int, subState: Int) {
        if (DebugFlags.isDebug && isLogging()) {
            log("===" + actor.getName() + ".setState(" + getStateName(newState) + ", " + subState + ")")
        }

        if (newState < 2000) {
            super.setState(newState, subState)
            return
        }
        // Stores the id and sub state before the switch, because state 2002 reads getSubState() to
        // pick its animation.
        setStateId(newState)
        setSubState(subState)

        when (newState) {
            2000 -> {
                playAnimation(0, coffeeAnims[0], false)
            }

            2001 -> {
                setHoldingCup(true)
                // Getting up reuses the sit animation with extra flags, after the cup is put back
                // in hand.
                playAnimation(0, coffeeAnims[0], false, false, true)
            }

            2002 -> {
                setHoldingCup(false)
                playAnimation(0, coffeeAnims[getSubState()], false)
            }
        }
    }

    override fun getWalkAnimationOverride(animation: String, backward: Boolean): String? {
        return if (animation == coffeeAnims[0]) {
            // Walking backward from the bench pose uses "rotation/0", while walking forward
            // returns null.
            if (backward) "rotation/0" else null
        } else {
            super.getWalkAnimationOverride(animation, backward)
        }
    }

    override fun getMixDuration(fromAnimation: String, toAnimation: String): Float {
        // This check comes first, so bench_sit to bench_sit mixes in 0.1 s rather than falling
        // into the zero-mix case below.
        return if (fromAnimation == toAnimation && fromAnimation == coffeeAnims[0]) {
            0.1f
        } else if (toAnimation in listOf(coffeeAnims[0], coffeeAnims[3])) {
            0f
        } else {
            super.getMixDuration(fromAnimation, toAnimation)
        }
    }

    override fun dispose() {
        coffeeActor?.dispose()
        detachItem("cup_of_coffee")
        getEventDispatcher().removeListener(this)
        // Withdraws the sticky "grandpa_bench" event that setupTracks dispatched.
        getEventDispatcher().cancel("grandpa_bench")
        super.dispose()
    }

    override fun setupTracks() {
        this.pushCommand(1001, 0)
        this.pushCommand(1002, 0)
        val posPoint = Vector2(getLandscape().getWalkArea().findX(actor), 65f)
        // With flag 1 the actor is placed directly at spot 34, offset by posPoint. Otherwise
        // commands walk it there.
        if (this.hasFlag(1)) {
            val spot = getLocations().getSpot(34)
            actor.setWorldPositionXZ(spot.getPosition().add(posPoint))
        } else {
            this.queueCommand(18)
            this.queueCommand(501)

            if (mood.isCareful() && !isInHurry()) {
                pushCommand(1009, 0)
            }
            this.pushCommand(12, posPoint.x.toInt())
            this.pushCommand(13, posPoint.y.toInt())
            this.pushCommand(11, 34)
        }

        this.pushCommand(2000, 0)
        // Opening sequence: sit, then idle_sniff (sub state 3), with the cup already in hand.
        this.pushCommand(2002, 3)
        setHoldingCup(true)

        super.setupTracks()
        getEventDispatcher().addListener("rain", this)
        getEventDispatcher().dispatch(EventDispatcher.Event("grandpa_bench", this, sticky = true))
    }

    override fun update(deltaTime: Long) {
        super.update(deltaTime)
        val dt = deltaTime / 1000f
        if (getStateId() in 2000..2002) {
            updateTrack(0, dt)
            updateItems(dt)
        }

        val track = getCoffeeSpine()?.getState()?.getCurrent(1)
        // Alpha is speed / 1.5 clamped to 0..1. A speed of 0.75 gives 0.5, and any speed of 1.5 or
        // more gives 1.
        track?.setAlpha(Math.min(Math.max(getVelocity().length() / 1.5f, 0f), 1f))
    }

    override fun pickNextState() {
        // Rain sets isRaining for good, so once it has rained every later call takes the leave
        // branch.
        if (isRaining || getElapsedSeconds() > 180f) {
            this.queueCommand(2001)
            pushCommand(14, 2)
            this.queueCommand(18)
            queueCommand(500)
            queueCommand(5)
        } else {
            // nextInt(1, 4) yields 1, 2 or 3, which selects coffee/idle, coffee/idle2 or
            // coffee/idle_sniff.
            pushCommand(2002, getRandom().nextInt(1, 4))
        }
    }

    override fun getStateName(id: Int): String {
        return when (id) {
            2000 -> "SIT"
            2001 -> "GETUP"
            2002 -> "ACTION"
            else -> super.getStateName(id)
        }
    }

    override fun onEvent(e: Any) {
        onRainEvent(e as EventDispatcher.Event)
    }

    companion object
}
