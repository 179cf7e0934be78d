/*
 * Runs a Spine-driven dog character and the dog's side of a fetch game with a play script. Fetch
 * events come in from the event bus in onEvent and go to handleFetchEvent, which resets or adds
 * numbered commands. Ids from 1000 up are the states that getStateName names and setState starts
 * by playing track-0 animations and setting flags. doTick then advances the current state each
 * frame until it goes back to state 3. Each time the track-0 entry changes, playAnimation picks
 * and layers a tail overlay on track 1 and a head overlay on track 2. The fields holdingStick,
 * takingStick, stickAlpha and allowHead are shared by all four paths. doStart subscribes to the
 * fetch events, doStop unsubscribes from them, and doDispose drops every subscription.
 */
package app.dog

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.characters.ActorExtensions
import app.grandpa.GrandpaDogPlay
import app.grandpa.GrandpaScript
import color.createColorTransform
import events.EventDispatcher
import math.Constants
import geom.Transform
import geom.Vector2
import common.Direction
import rs.core.event.Signal
import rs.lib.mp.spine.SpineTrackEntry
import util.Chance
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

abstract class DogActor(actor: SpineActor) : ActorExtensions("dog", actor), EventDispatcher.EventListener {

    /**
     * Dispatched once per catch from the dog_fetch_catch branch, and only while takingStick is
     * set.
     */
    var onStickCaught: Signal = Signal()
        private set
    /**
     * Overwritten with getPosition() each time state 1007 (JUMP) starts.
     */
    protected var jumpStartPoint: Vector2 = Vector2(0f)

    /**
     * Rolled in dog_fetch_go_to_initial to choose between its two command sequences.
     */
    private val fetchGate: Chance = Chance(1)

    /**
     * Set by state 1032 from its arg. It decides whether the head overlay plays on track 2 during
     * walk, run or stay. While autoAllowHead is on it can also be cleared in playAnimation.
     */
    private var allowHead = true
    /**
     * Other members refer to these names by index. 0 and 1 are the body and head jump, 2 lifts the
     * stick, 3–13 are the random idles, 14 eats the sausage and 15 is the default sit.
     */
    private val animationNames = arrayOf("jump/default",
            "jump/default_head_jump",
            "idle/head_stick_up",
            "idle/sniffing",
            "idle/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "idle/seat_start",
            "idle/lie_down",
            "idle/digs_active",
            "idle/digs",
            "idle/howls",
            "idle/be_friends",
            "idle/getting_up",
            "idle/eat_sausage",
            "idle/seat_default"
    )
    /**
     * Only written, by setSausageVisible.
     */
    private var sausageVisible = true
    /**
     * True from dog_fetch_start until dog_fetch_finish. It selects the happy tail and the head
     * pool, makes state 1000 follow the script actor's height, and makes doDispose finish the play
     * script.
     */
    var holdingStick = false
        private set
    /**
     * Set by state 1037. When true, playAnimation also turns allowHead off once a head overlay
     * would outlast the main animation.
     */
    private var autoAllowHead = false

    // The accessor forms that EntranceWalker calls on these properties.
    protected fun DogActor.getHoldingStick() = holdingStick
    /**
     * These are member extensions, so they can only be called where a DogActor dispatch receiver
     * is in scope, such as in this class or its subclasses.
     */
    protected fun DogActor.getJumpStartPoint() = jumpStartPoint
    protected fun DogActor.setJumpStartPoint(value: Vector2) {
        jumpStartPoint = value
    }
    protected fun DogActor.setTargetWorldZ(value: Float) {
        targetWorldZ = value
    }

    /**
     * The jump runs at time scale 2, while walk, run and turn run at 1.
     */
    init {
        setAnimationScale(1f)
        setBaseWalkSpeed(100f)
        setBaseRunSpeed(220f)
        setWalkTimeScale(1f)
        setRunTimeScale(1f)
        setTurnTimeScale(1f)
        setJumpTimeScale(2f)
    }

    // The dog's gaits are "walk/default" and "run/default", which its tails, heads and mixes name.
    override fun pickAnimation(speed: Float, isMoving: Boolean) = if (isMoving) getMoveMode() + "/default" else super.pickAnimation(speed, isMoving)
    // In its idles the dog moves as the animation does (getAnimationMoveSpeed), and a wait holds it still.
    override fun getRestSpeed() = if (getStateId() == 4) 0f else if (getStateId() in 1007..1024) getAnimationMoveSpeed() else null

    /**
     * The jump body and head always run at speed 1, and walk/default at 0.56. playAnimation also
     * calls this for track 2 to size head overlays.
     */
    override fun getTrackSpeed(index: Int, name: String): Float {
        if (name == "walk/default") return 0.56f
        if(name == animationNames[0] || name == animationNames[1]) return 1f
        return super.getTrackSpeed(index, name)
    }

    /**
     * Adds indices 3 through 13, from sniffing to getting_up. The jumps, the stick lift, eating
     * the sausage and the default sit are left out.
     */
    override fun getRandomAnimations(): Set<String> {
        return super.getRandomAnimations() + setOf(
                animationNames[3],
                animationNames[4],
                animationNames[5],
                animationNames[6],
                animationNames[7],
                animationNames[8],
                animationNames[9],
                animationNames[10],
                animationNames[11],
                animationNames[12],
                animationNames[13]
        )
    }

    /**
     * The alpha goes into the fourth slot of the eight-float colour transform on the Stick-stick
     * slot. Other code reads stickAlpha back: above 0.5 it picks the head_stick overlay, and
     * states 1027 and 1028 use it to decide when the stick changes hands.
     */
    private fun setStickAlpha(value: Float) {
        stickAlpha = value
        getSpineObject().setSlotColorTransform("Stick-stick", floatArrayOf(1f, 1f, 1f, stickAlpha, 0f, 0f, 0f, 0f))
    }

    /**
     * Shows or hides the sausage slot by setting a full or zero colour transform.
     */
    private fun setSausageVisible(value: Boolean) {
        sausageVisible = value
        val ct = createColorTransform(if (value) 1f else 0f)
        getSpineObject().setSlotColorTransform("Dog_profile-sausage_1", ct)
    }

    /**
     * Returns null unless the landscape's current script is a GrandpaScript whose childScript is a
     * GrandpaDogPlay. Every caller has to handle that, except state 1036, which fails through
     * requireNotNull.
     */
    private fun getFetchScript(): GrandpaDogPlay? {
        val script = getLandscape().getScriptOwner().getScript()
        val fetchScript = (script as? GrandpaScript)?.childScript
        return fetchScript as? GrandpaDogPlay
    }

    private fun getFetchActor(): SpineActor? {
        val fetchScript = getFetchScript()
        return fetchScript?.stickActor
    }

    /**
     * Each known event name resets the command list or appends a fixed sequence to it. Names not
     * listed here do nothing.
     */
    open fun handleFetchEvent(event: EventDispatcher.Event) {

        when (event.name) {
            "dog_fetch_sausage" -> {
                // The sequence ends in state 1033, which starts the eating animation.
                addCommand(4, 1000)
                addCommand(12, GrandpaDogPlay.targetAngle)
                addCommand(13, 27)
                addCommand(17, 1)
                addCommand(8)
                addCommand(11, 1)
                addCommand(1033)
            }
            "dog_fetch_pet" -> {
                // Turns the head overlay off around the PET state (1036) and turns it back on
                // afterwards.
                addCommand(1032, 0)
                addCommand(1036)
                addCommand(1032, 1)
            }
            "dog_fetch_finish" -> {
                // The stick image is detached before the holdingStick check, so it is removed even
                // when the event comes twice or the dog holds no stick.
                detachSlotImage("stick", "Stick-stick")
                if (!holdingStick) {
                    return
                }
                holdingStick = false
                setStickAlpha(0f)
                // Drops any queued commands once the stick is released.
                resetCommands()
            }
            "dog_fetch_catch" -> {
                // takingStick is set only by states 1007 and 1028 and cleared by every other state
                // from 1000 up. It is also cleared here, so repeated catch calls from doTick
                // dispatch onStickCaught just once.
                if (takingStick) {
                    onStickCaught.dispatch()
                    takingStick = false
                    setStickAlpha(1f)
                }
            }
            "dog_fetch_start" -> {
                // The stick is attached with alpha 0, so it stays hidden until a catch sets its
                // alpha to 1. Dividing by the actor's scale keeps its size tied to
                // GrandpaDogPlay.scaleRange instead of the dog's own scale.
                attachSlotImage("Stick-stick", "Stick/stick", 0f, GrandpaDogPlay.scaleRange.getCoords()[1] / actor.getScale(), -20f, 0f, 0f, 0f, 0f, 0f, true, "stick")
                setStickAlpha(0f)
                setSausageVisible(false)

                // Bit 1 of the event value chooses between placing the dog directly and running it
                // through a sequence of commands.
                val flags = event.value.toUInt()
                holdingStick = true
                resetCommands()
                if ((flags and 1u) != 0u) {
                    // Puts the dog 30 units above the z of the start of track path 0, stops it and
                    // faces it in direction 2.
                    val point = getTrackPaths().getPath(0).getStartPoint()
                    actor.setWorldX(point.getCoords()[0])
                    actor.setWorldZ(point.getCoords()[1] + 30f)
                    val t = getVelocity()
                    t.getComponents()[0] = 0f
                    t.getComponents()[1] = 0f
                    t.getComponents()[2] = 0f
                    updatePosition()
                    setDirection(2)
                    updateFacing()
                } else {
                    // Without the bit, the dog starts a run, turns with arg 1 and uses the other
                    // numbered commands to get into place.
                    addCommand(1006)
                    addCommand(12, 0)
                    addCommand(13, 30)
                    addCommand(15, 5)
                    addCommand(1000, 1)
                    addCommand(8)
                    addCommand(12, 0)
                    addCommand(13, 30)
                    addCommand(11, 0)
                }
                // Both paths end in SIT (1009). setState(3) is below 1000, so the base class
                // handles it.
                addCommand(1009)
                setState(3)
            }
            "dog_fetch_jump" -> {
                // JUMP (1007) catches the stick, and PUT_STICK (1027) sets it down afterwards.
                addCommand(4, 1500)
                addCommand(1007)
                addCommand(12, -90)
                addCommand(13, 27)
                addCommand(17, 1)
                addCommand(11, 1)
                addCommand(17, 0)
                addCommand(19, 0)
                addCommand(1027, 0)
            }
            "dog_fetch_throwover_start" -> {
                addCommand(4, 750)
                addCommand(1032, 0)
                addCommand(1030, 0)
                addCommand(1031, 0)
                addCommand(1029, 0)
                addCommand(12, 0)
                addCommand(13, 30)
                addCommand(11, 23)
                addCommand(1005, 0)
                // The event value is negated and used as the argument of command 12 in the middle
                // of the sequence, before TAKE_STICK (1028).
                addCommand(12, -event.value)
                addCommand(13, 30)
                addCommand(11, 5)
                addCommand(1028)
                addCommand(1032, 1)
                addCommand(1029, 1)
                addCommand(12, 0)
                addCommand(13, 30)
                addCommand(11, 23)
                addCommand(12, -90)
                addCommand(13, 27)
                addCommand(17, 1)
                addCommand(11, 1)
                addCommand(17, 0)
                addCommand(19, 0)
                addCommand(1027, 0)
            }
            "dog_fetch_go_to_initial" -> {
                addCommand(1032, 0)
                // The first branch adds waits, a turn and a run start. The second branch adds only
                // the wait and allow-head commands. Both branches then run the same closing
                // sequence.
                if (fetchGate.roll()) {
                    addCommand(12, 0)
                    addCommand(13, 27)
                    addCommand(11, 1)
                    addCommand(1030)
                    addCommand(1031)
                    addCommand(1000, 0)
                    addCommand(1006)
                } else {
                    addCommand(1030, 0)
                    addCommand(1031, 0)
                    addCommand(1029, 0)
                }
                addCommand(12, 0)
                addCommand(13, 30)
                addCommand(11, 5)
                addCommand(1030, 0)
                addCommand(1031, 0)
                addCommand(1000, 1)
                addCommand(1005, 0)
                addCommand(12, 0)
                addCommand(13, 30)
                addCommand(11, 0)
                addCommand(1009, 0)
                addCommand(1032, 1)
            }
        }
    }


    /**
     * Only the entry on track 0 counts. If there is none, the speed is 0.
     */
    override fun getAnimationMoveSpeed(): Float {
        // 1. The most recent playing animation.
        // 2. Main track = 0.
        var speed = 0f
        val animation: SpineTrackEntry = getSpineObject().getState().getCurrent(0) ?: return speed
        when (animation.getAnimationName()) {
            null -> {
                speed = 0f
            }
            animationNames[6] -> {
                // The dog stays in place until 82% of the animation has played, then moves at run
                // speed. For example, with a duration of 2 s and a track time of 1.7 s the
                // fraction is 0.85, so it moves at run speed.
                val timePercent = animation.getTrackTime() / animation.getTrackDuration()
                speed = if (timePercent > 0.82f) getRunSpeed() else 0f
            }
            "run/end" -> {
                speed = (getRunSpeed())
            }
            animationNames[3] -> {
                speed = (getRunSpeed() * 0.8f)
            }
            "walk/stay" -> {
                speed = (0f)
            }
            animationNames[0] -> {
                // For the first 4/11 of the jump the dog moves at getSpeed, then at run speed,
                // scaled by track 0's time scale. A fraction of 0.3 is below about 0.364, so it
                // still uses getSpeed.
                val timePercent = animation.getTrackTime() / animation.getTrackDuration()
                val speedModifier = checkNotNull(getTrackEntries()[0]).getTimeScale()
                speed = (if (timePercent < (4f / 11f)) getSpeed() else getRunSpeed()) * speedModifier
            }
            "entrance_script/start_run",
            "entrance_script/run",
            "entrance_script/end_run",
            "entrance_script/walking" -> {
                speed = (40f)
            }
            "entrance_script/turn_walking_start" -> {
                // Slows linearly from 40 to 0 across the animation; at half the duration the speed
                // is 20.
                speed = (40f * (1 - (animation.getTrackTime() / animation.getTrackDuration())))
            }
            else -> {
                speed = super.getAnimationMoveSpeed()
            }
        }
        return speed
    }

    override fun playAnimation(track: Int, name: String,
                               loop: Boolean, fromStart: Boolean,
                               resetIfSame: Boolean, mixDuration: Float): SpineTrackEntry? {

        // The track-0 entry is captured before the change, so overlays are picked again only when
        // track 0 really gets a new entry. The nested track-1 and track-2 calls below skip this
        // block because track is not 0.
        val last = getTrackEntries()[0]

        val result = super.playAnimation(track, name, loop, fromStart, resetIfSame, mixDuration)

        if (track == 0 && last != getTrackEntries()[0]) {
            val tailPair: Pair<String, Float>
            val headPair: Pair<String, Boolean>

            // While holding the stick the tail is always the happy one at scale 1. Otherwise one
            // of three tails is picked at random, and the happy tail then gets a time scale from
            // 0.4 to 0.6.
            tailPair = if(holdingStick){
                Pair("idle/tail_happy", 1f)
            } else {
                listOf(
                    Pair("idle/tail_1", 1f),
                    Pair("idle/tail_2", 1f),
                    Pair("idle/tail_happy", Random.nextFloat() * 0.2f + 0.4f)).random(Random)
            }

            // The second value of the pair is passed as the loop flag, so only head_stick loops.
            // Its pool is used while the stick is visible; holding a stick gives three heads,
            // walking gives eleven and any other mode gives two.
            headPair = if(stickAlpha>.5f){
                Pair("idle/head_stick", true)
            } else if(holdingStick) {
                listOf(
                    "idle/head_2" to false,
                    "idle/head_barks" to false,
                    "idle/head_breath" to false).random(Random)
            } else if(getMoveMode() == "walk") {
                listOf(
                    getMoveMode() + "/default_head" to false,
                    "idle/head_1" to false,
                    "idle/head_2" to false,
                    "idle/head_3" to false,
                    "idle/head_4" to false,
                    "idle/head_5" to false,
                    "idle/head_back_7" to false,
                    "idle/head_back_8" to false,
                    "idle/head_barks" to false,
                    "walk/default_sniff_short" to false,
                    "walk/default_sniff_short2" to false).random(Random)
            } else {
                listOf(
                    getMoveMode() + "/default_head" to false,
                    "idle/head_barks" to false).random(Random)
            }


            // Only the walk, run and stay loops get both a tail and a possible head.
            if (setOf(
                    "walk/default",
                    "run/default",
                    "walk/stay"
                ).contains(getTrackAnimationNames()[0])
            ) {

                playAnimation(1, tailPair.first, true, false, resetIfSame)
                getTrackEntries()[1]?.setTimeScale(tailPair.second)

                if (autoAllowHead) {
                    val remainingTime = getRemainingTime()

                    // The head length is its duration divided by the overall time scale times its
                    // track speed. For example, a 2 s head at scale 1 lasts 2 s, so with 1.5 s
                    // remaining allowHead turns false.
                    val headTimeScale: Float =
                        getTimeScale() * getTrackSpeed(
                            2,
                            headPair.first
                        )
                    val headDuration: Float =
                        getSpineObject().getState().getAnimationDuration(headPair.first) / headTimeScale

                    // The result is and-ed into allowHead, so once cleared it stays false until
                    // state 1032 sets it again.
                    allowHead = allowHead and (remainingTime > headDuration)
                }

                if (allowHead){
                    playAnimation(2, headPair.first, headPair.second, false)
                }else{
                    fadeOutTrack(2, 0.1f)
                }
            } else if ((setOf("run/start", "run/end")).contains(getTrackAnimationNames()[0])) {

                // During a run start or end the head is played only to keep the stick-holding
                // head.
                if(stickAlpha > .5f){
                    playAnimation(2, headPair.first, headPair.second, false)
                }

            } else if (getTrackAnimationNames()[0].startsWith("idle/")) {
                playAnimation(1, tailPair.first, true, false, resetIfSame)
                fadeOutTrack(2, .3f)
                getTrackEntries()[1]?.setTimeScale(tailPair.second)
            } else if (getTrackAnimationNames()[0] == animationNames[0]) {
                fadeOutTrack(1, .2f)
                playAnimation(2, animationNames[1], false, false)
            } else if (getTrackAnimationNames()[0].startsWith("walk/turn")) {
                fadeOutTrack(1, .35f)
                fadeOutTrack(2)
            } else if (getTrackAnimationNames()[0] == "run/turn") {
                fadeOutTrack(1)
                fadeOutTrack(2)
            } else {
                fadeOutTrack(2)
            }
        }
        return result
    }

    override fun getMixDuration(cur: String, next: String): Float {

        // The first matching case wins. For example, cur "walk/turn" returns 0 on the "/turn" rule
        // before the walk/default rule is checked. cur "idle/sniffing" with next "jump/default"
        // skips the idle/seat rule and gets 0.3.
        return when {
            cur.startsWith("entrance_script/") -> {0f}
            cur.endsWith("/turn") || cur == "walk/turn_walk_run_walk" -> {0f}
            cur == "walk/stay" && next.startsWith("walk/turn") -> {0.3f}
            cur == "walk/default" && next.startsWith("walk/turn") -> {0.1f}
            cur == "run/default" && next == "run/turn" -> {0.1f}
            cur.startsWith("idle/") && next == "walk/turn_walk_run_walk" -> {0f}
            cur == "run/start" && next == "run/default" -> {0.2f}
            cur == "run/default" && next == "run/end" -> {0.25f}
            cur == "run/end" && next == "walk/stay" -> {0.25f}
            cur == "run/default" && next == "walk/default" -> {0.25f}
            cur == "walk/default" && next.startsWith("walk/stay") -> {0.3f}
            cur == "walk/stay" && next.startsWith("walk/default") -> {0.6f}
            cur == animationNames[3] && next == "walk/default" -> {0.1f}
            cur == animationNames[1] && next == "idle/head_stick" -> {0.2f}
            next == animationNames[1] -> {0.3f}
            next == animationNames[14] -> {0f}
            cur == "idle/seat" && next == animationNames[0] -> {0.5f}
            cur.startsWith("idle/") && next == animationNames[0] -> {0.3f}
            cur.startsWith("idle/") && next == "run/start" -> {0.3f}
            cur.startsWith("idle/") && next == "walk/default" -> {0.7f}
            cur == animationNames[0] && next == "run/end" -> {0.2f}
            // Any change to head_stick is instant, and other tail and head overlays blend over 0.5
            // s.
            next.startsWith("idle/head_stick") -> {0f}
            next.startsWith("idle/tail_") || next.startsWith("idle/head_") -> {0.5f}
            else -> {super.getMixDuration(cur, next)}
        }
    }

    override fun doDispose() {
        super.doDispose()
        // Drops every subscription this actor holds, not only the fetch names that doStop lists.
        getEventBus().unsubscribeAll(this)
        detachSlotImage("stick", "Stick-stick")
        val fetchScript = getFetchScript()
        // If the dog is disposed while holding the stick, the play script is marked finished.
        if(holdingStick && fetchScript != null){
            fetchScript.setFinished(true)
        }
    }

    override fun doStart() {
        // These are the eight event names that handleFetchEvent handles.
        getEventBus().subscribe("dog_fetch_start", this)
        getEventBus().subscribe("dog_fetch_finish", this)
        getEventBus().subscribe("dog_fetch_sausage", this)
        getEventBus().subscribe("dog_fetch_jump", this)
        getEventBus().subscribe("dog_fetch_catch", this)
        getEventBus().subscribe("dog_fetch_throwover_start", this)
        getEventBus().subscribe("dog_fetch_go_to_initial", this)
        getEventBus().subscribe("dog_fetch_pet", this)
    }

    /**
     * Removes exactly the subscriptions that doStart made.
     */
    override fun doStop() {
        getEventBus().unsubscribe("dog_fetch_start", this)
        getEventBus().unsubscribe("dog_fetch_finish", this)
        getEventBus().unsubscribe("dog_fetch_sausage", this)
        getEventBus().unsubscribe("dog_fetch_jump", this)
        getEventBus().unsubscribe("dog_fetch_catch", this)
        getEventBus().unsubscribe("dog_fetch_throwover_start", this)
        getEventBus().unsubscribe("dog_fetch_go_to_initial", this)
        getEventBus().unsubscribe("dog_fetch_pet", this)
    }

    override fun doInit() {
        // The actor and its sausage slot are hidden before base initialisation.
        actor.setVisible(false)
        setSausageVisible(false)
        super.doInit()
        // Throws IllegalStateException unless the rig scale is within 1e-6 of this value; the
        // stick attachment divides by this scale.
        check(abs(actor.getScale() - 0.09374999f) < 0.000001f)
    }

    override fun doTick(timeMs: Long) {
        super.doTick(timeMs)

        // The step is capped at 0.1 s, so a 250 ms frame advances only 0.1 s.
        val deltaSeconds = min(timeMs * 0.001f, 0.1f)

        when (getStateId()) {
            // In state 3, the base two-argument setState is called again with arg 0 on every tick.
            3 -> super.setState(3, 0)
            // States 1000 (TURN) and 1029 share the same turn-end handling.
            1000, 1029 -> {
                if (getStateId() == 1000 && holdingStick) {
                    val script = getFetchScript()
                    if (script != null) {
                        val distance = abs(actor.getWorldX() - script.actor.getWorldX())
                        // While turning with the stick, z moves toward the script actor's z plus
                        // 6*randomFloat()-3, closer the nearer the two are. At a distance of 40
                        // the factor is 0.4, so 60% of the gap is closed. At 100 or more z does
                        // not change.
                        val distanceScale = min(max((distance / 100f), 0f), 1f)
                        val targetHeight = script.actor.getWorldZ() + (6f * randomFloat() + -3f)
                        actor.setWorldZ(targetHeight + (actor.getWorldZ() - targetHeight) * distanceScale)
                    }
                }
                val entry = getTrackEntries()[0]
                // When the turn animation finishes or is missing, the dog flips direction, moves
                // at a quarter of walk speed along the new direction's sign, and returns to state
                // 3.
                if (entry == null || entry.isComplete()) {
                    setDirection(Direction.opposite(getDirection()))
                    setVelocity(Transform(getWalkSpeed() * 0.25f * Direction.sign(getDirection()), 0.0f, 0.0f))
                    updateFacing()
                    setState(3)
                }
            }
            1036 -> {
                // Eases toward a point beside the play script's position
                val script = requireNotNull(getFetchScript())
                val p = script.getPosition()

                p.getCoords()[0] += -65f
                p.getCoords()[1] += 1f

                val targetX = p.getCoords()[0]
                // Each tick closes 1-exp(-2·dt) of the gap on each axis. With dt 0.1 that is about
                // 18%.
                actor.setWorldX(targetX + (actor.getWorldX() - targetX) * exp(-deltaSeconds * 2f))
                val targetZ = p.getCoords()[1]
                actor.setWorldZ(targetZ + (actor.getWorldZ() - targetZ) * exp(-deltaSeconds * 2f))
                waitTrackEnd(0, deltaSeconds)
            }
            1038,
            1005,
            1006,
            1008,
            1009,
            1010,
            1011,
            1014,
            1015,
            1016,
            1017,
            1018,
            1019,
            1022,
            1023,
            1024 -> {
                // These states end when their track-0 animation ends.
                waitTrackEnd(0, deltaSeconds)
            }
            1033 -> {
                waitTrackEnd(0, deltaSeconds) {
                    // Once the eating animation ends, the dog's sausage slot is hidden.
                    setSausageVisible(false)
                }
            }
            1034 -> {
                // Follows the exit path stored as the state arg. Once the dog is 50 units past the
                // screen edge, it returns to state 3.
                runPath(1, getStateArg(), deltaSeconds)
                if (isOutOfScreen(50f)) {
                    setState(3)
                }
            }
            1007 -> {
                waitTrackEnd(0, deltaSeconds) {
                    // When the jump ends, a catch is triggered. It has an effect only if
                    // takingStick is still set.
                    handleFetchEvent(EventDispatcher.Event("dog_fetch_catch", this))
                }
            }
            1027 -> {
                val headEntry: SpineTrackEntry = checkNotNull(getTrackEntries()[2])
                // The % 1f wraps looping time back into one cycle; for example, 1.3 s of a 1 s
                // track gives 0.3. The value is then clamped to the range 0 to 1.
                val percent = min(max(headEntry.getTrackTime() / headEntry.getTrackDuration() % 1f, 0f), 1f)

                setStickAlpha(Constants.smoothStep(percent, 0.55f, 0.45f))

                val fetchActor:SpineActor? = getFetchActor()

                // Once the stick alpha falls below one half, the stick actor is placed at
                // throwOffset from the dog and shown.
                if (fetchActor != null && stickAlpha < 0.5f) {
                    fetchActor.setWorldX(actor.getWorldX() + GrandpaDogPlay.throwOffset.getCoords()[0])
                    fetchActor.setWorldY(GrandpaDogPlay.throwOffset.getCoords()[1])
                    fetchActor.setWorldZ(actor.getWorldZ() + 1f)
                    fetchActor.setRotation(0f)
                    fetchActor.setVisible(true)
                }

                waitTrackEnd(2, deltaSeconds) {
                    setStickAlpha(0f)
                }
            }
            1028 -> {
                val headEntry: SpineTrackEntry? = getTrackEntries()[2]
                val fetchActor:SpineActor? = getFetchActor()

                if (headEntry != null && takingStick && fetchActor != null) {
                    val worldX = fetchActor.getWorldX()
                    val targetX = actor.getWorldX() + GrandpaDogPlay.idleOffset.getCoords()[0]
                    // The stick actor eases toward the dog's idleOffset, closing 1-exp(-dt) of the
                    // gap each tick.
                    fetchActor.setWorldX(targetX + (worldX - targetX) * exp(-deltaSeconds * 1f))
                    val worldY = fetchActor.getWorldY()
                    val targetY = actor.getWorldY() + GrandpaDogPlay.idleOffset.getCoords()[1]
                    fetchActor.setWorldY(targetY + (worldY - targetY) * exp(-deltaSeconds * 1f))
                    fetchActor.setWorldZ(actor.getWorldZ())

                    val percent = headEntry.getTrackTime() / headEntry.getTrackDuration() % 1f

                    setStickAlpha(Constants.smoothStep(percent, 0.45f, 0.51666665f))

                    // The dog catches the stick as soon as it is almost fully visible. The
                    // track-end call below also catches it if that point is never reached.
                    if (stickAlpha > 0.9999f) {
                        handleFetchEvent(EventDispatcher.Event("dog_fetch_catch", this))
                    }
                }

                waitTrackEnd(2, deltaSeconds) {
                    handleFetchEvent(EventDispatcher.Event("dog_fetch_catch", this))
                }
            }
            1030 -> {
                // The arg here is the previous state id, which setState stored. With a 300 ms
                // wait, each tick takes min(50, timeMs) off it: six 100 ms ticks, or about
                // nineteen 16 ms ticks.
                if (getStateArg() != 0) {
                    waitUntil(deltaSeconds) {
                        setWaitTimeMs(getWaitTimeMs() - min(50L, timeMs))
                        getWaitTimeMs() <= 0L
                    }
                    // Returning skips the returnTimer easing below while the dog waits.
                    return
                } else {
                    setState(3)
                }
            }
            1031 -> {
                if (getStateArg() != 0) {
                    // Waits for the head overlay to finish, which state 1031 sped up to 3×, then
                    // cuts track 2.
                    waitTrackEnd(2, deltaSeconds) {
                        fadeOutTrack(2, 0f)
                    }
                    return
                } else {
                    setState(3)
                }
            }
        }
        val timer = returnTimer
        // While returnTimer is positive, z eases toward targetWorldZ, closing 1-exp(-3·dt) of the
        // gap per tick.
        if (timer > 0f) {
            returnTimer = timer - deltaSeconds
            val worldZ = actor.getWorldZ()
            val target = targetWorldZ
            actor.setWorldZ(target + (worldZ - target) * exp(-deltaSeconds * 3f))
        }
    }

    protected var returnTimer = 0f
    protected var targetWorldZ = 0f
    private var stickAlpha = 0f
    private var takingStick = false

    override fun getStateName(state: Int): String {
        // Ids without a name here fall back to the base class, which also handles every state
        // below 1000.
        val lookup = { value: Int ->
            when (value) {
                1000 -> "TURN"
                1005 -> "STOP_RUN"
                1006 -> "START_RUN"
                1007 -> "JUMP"
                1008 -> "PEEING"
                1009 -> "SIT"
                1019 -> "WALKING_ON_LEGS"
                1011 -> "GETUP"
                1010 -> "SCRATCHING"
                1022 -> "BARKS"
                1023 -> "SHAKES"
                1017 -> "HOWLS"
                1018 -> "LIE_DOWN"
                1024 -> "SNIFF"
                1015 -> "DIGS1"
                1016 -> "DIGS2"
                1014 -> "FRIENDS"

                1027 -> "PUT_STICK"
                1028 -> "TAKE_STICK"
                1029 -> "TURN_WALK2RUN"
                1030 -> "WAIT_TAIL"
                1031 -> "WAIT_HEAD"
                1032 -> "ALLOW_HEAD"
                1034 -> "RUN_TO_OFFSCREEN"
                1035 -> "RUN_FROM_OFFSCREEN"
                1036 -> "PET"
                1037 -> "SET_AUTO_ALLOW_HEAD"
                1038 -> "SIT_IDLE"
                else -> null
            }
        }(state)
        return lookup ?: super.getStateName(state)
    }

    override fun setState(state: Int, arg: Int) {
        if(state <1000) {
            super.setState(state, arg)
        } else {
            val previousState = getStateId()
            setStateId(state)
            setStateArg(arg)
            // Cleared before the switch, so only states 1007 and 1028 leave it set.
            takingStick = false
            when (getStateId()) {
                1000 -> {
                    // (sign + 1) / 2 maps the current direction to 0 or 1; for example, a sign of
                    // 1 gives 1. If the dog already faces the requested way, the turn is skipped
                    // and it returns to state 3.
                    if (arg == (Direction.sign(getDirection()) + 1) / 2) {
                        setState(3)
                    } else {
                        playAnimation(0, getMoveMode() + "/turn", false)
                    }
                }
                1005 -> {
                    switchToWalk()
                    playAnimation(0, "run/end", false, true)
                }
                1006 -> {
                    switchToRun()
                    playAnimation(0, "run/start", false, false)
                }
                1007 -> {
                    playAnimation(0, animationNames[0], false, true)
                    setStickAlpha(0f)
                    jumpStartPoint = getPosition()
                    takingStick = true
                }
                1008 -> {
                    playAnimation(0, "idle/peeing", false, true)
                }
                1009 -> {
                    // The animation restarts from the beginning only when the arg is 0.
                    playAnimation(0, animationNames[7], false, getStateArg() == 0)
                }
                1010 -> {
                    playSound("village_dog_scratching")
                    playAnimation(0, animationNames[4], false, true)
                }
                1011 -> {
                    val t = getVelocity()
                    t.getComponents()[0] = 0f
                    t.getComponents()[1] = 0f
                    t.getComponents()[2] = 0f
                    playAnimation(0, animationNames[13], false, true)
                }
                1014 -> {
                    val t = getVelocity()
                    t.getComponents()[0] = 0f
                    t.getComponents()[1] = 0f
                    t.getComponents()[2] = 0f
                    playAnimation(0, animationNames[12], false, true)
                }
                1015 -> {
                    playAnimation(0, animationNames[10], false, true)
                }
                1016 -> {
                    playAnimation(0, animationNames[9], false, true)
                }
                1017 -> {
                    val t = getVelocity()
                    t.getComponents()[0] = 0f
                    t.getComponents()[1] = 0f
                    t.getComponents()[2] = 0f
                    // The arg gives the number of repeats, with 0 treated as 1. Each pass plays
                    // the howl sound, restarts the animation and dispatches dog_bark.
                    val count = if(getStateArg() != 0) getStateArg() else 1
                    for(i in 0 until count){
                        playSound("village_dog_howl")
                        playAnimation(0, animationNames[11], false, true)
                        getEventBus().dispatch(EventDispatcher.Event("dog_bark", this))
                    }
                }
                1018 -> {
                    val t = getVelocity()
                    t.getComponents()[0] = 0f
                    t.getComponents()[1] = 0f
                    t.getComponents()[2] = 0f

                    playAnimation(0, animationNames[8], false, getStateArg() == 0)
                }
                1019 -> {
                    playAnimation(0, "idle/walking_on_hind_legs", false, true)
                }
                1022 -> {
                    playAnimation(0, animationNames[5], false, true)
                    getEventBus().dispatch(EventDispatcher.Event("dog_bark", this))

                }
                1023 -> {
                    playAnimation(0, animationNames[6], false, true)
                }
                1024 -> {
                    playAnimation(0, animationNames[3], false, true)
                }
                1027 -> {
                    // The dog stands while the head lowers the stick. doTick fades the stick out
                    // and hands it to the stick actor.
                    playAnimation(0, "walk/stay", false, false)
                    playAnimation(2, "idle/head_stick_down", false, false)
                }
                1028 -> {
                    takingStick = true
                    playAnimation(0, "walk/stay", false, false)
                    playAnimation(2, animationNames[2], false, false)
                }
                1029 -> {
                    if (arg == (Direction.sign(getDirection()) + 1) / 2) {
                        setState(3)
                    } else {
                        switchToRun()
                        playAnimation(0, "walk/turn_walk_run_walk", false)
                    }
                }
                1030 -> {
                    setWaitTimeMs(300L)
                    // The tail fades over the same 300 ms that doTick counts down. The previous
                    // state id is stored as the arg, so doTick goes into its waiting branch.
                    fadeOutTrack(1, getWaitTimeMs() * 0.001f)
                    setStateArg(previousState)
                }
                1031 -> {
                    val entry = getTrackEntries()[2]
                    // An unfinished head overlay is sped up 3×. If the head is finished or
                    // missing, track 2 is cut and the dog returns to state 3 at once.
                    if (entry != null && !entry.isComplete()) {
                        entry.setTimeScale(3f)
                        setStateArg(previousState)
                    } else {
                        fadeOutTrack(2, 0f)
                        setState(3)
                    }
                }
                1032 -> {
                    allowHead = arg != 0
                    setState(3)

                }
                1033 -> {
                    val script = getFetchScript()
                    // The sausage moves from the play script's actor into the dog's slot before
                    // eating starts.
                    script?.sausageActor?.setVisible(false)
                    setSausageVisible(true)
                    val t = getVelocity()
                    t.getComponents()[0] = 0f
                    t.getComponents()[1] = 0f
                    t.getComponents()[2] = 0f
                    playAnimation(0, animationNames[14], false, false)

                }
                1034 -> {
                    // A dog deeper than z 450 uses the first far exit path, otherwise the first
                    // near exit path. If that path cannot be walked, it returns to state 3.
                    val exitPath = if (actor.getWorldZ() > 450f) getLandscape().getFarExitPaths().first()
                        else getLandscape().getNearExitPaths().first()
                    setStateArg(exitPath)
                    switchToRun()
                    setWandering(false)
                    setPathOffset(Vector2(0f))
                    if (!walkPath(getStateArg())) {
                        setState(3)
                    }
                }
                1035 -> {
                    val point = getTrackPaths().getPath(getStateArg()).getStartPoint()
                    val screenPoint = Vector2(0f, 0f)
                    actor.setWorldZ(point.getCoords()[1])
                    // Puts the dog at the parent's local x for the screen origin, then 50 units
                    // left of that, but never right of 50 units before the path start. For
                    // example, with a start of 300 and a mapped x of 200, x becomes 150.
                    actor.setScreenX(getParentContainer().globalToLocal(screenPoint).getCoords()[0])
                    actor.setWorldX(actor.getWorldX() - 50f)
                    actor.setWorldX(min(actor.getWorldX(), point.getCoords()[0] - 50f))
                    setDirection(2)
                    updateFacing(false)
                    val t = getVelocity()
                    // Starts moving at the current speed in direction 2, with no z velocity.
                    t.getComponents()[0] = getSpeed() * Direction.sign(getDirection())
                    getVelocity().getComponents()[2] = 0f

                    switchToRun()
                    setState(3)
                }
                1036 -> {
                    playAnimation(0, "walk/end", false)
                    playAnimation(0, animationNames[7], false, true)
                }
                1037 -> {
                    // Returns to state 3 right after storing the flag, like state 1032.
                    autoAllowHead = arg != 0
                    setState(3)
                }
                1038 -> {
                    playAnimation(0, animationNames[15], false, getStateArg() == 0)
                }
            }
        }
    }

    override fun onEvent(value: Any?) {
        // Any payload that is not an EventDispatcher.Event makes this cast throw
        // ClassCastException.
        handleFetchEvent(value as EventDispatcher.Event)
    }
}
