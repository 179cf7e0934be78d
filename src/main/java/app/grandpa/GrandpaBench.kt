/*
 * Runs grandpa's bench scene: he walks to a seat (or is placed there in start mode 1), sits, and
 * then plays state-2002 actions whose value is an index into animNames. The variant picks the
 * routine: 0 idles or sleeps, 1 plays guitar, 2 plays balalaika, 3 reads a book. setState maps the
 * custom states 2000–2005 to animations, sounds and events. update advances track 0 only in those
 * states. onEvent reacts to rain, interaction requests, the tractor, dog barks and road warnings.
 * initialize queues the walk and sit before calling super.initialize and subscribing; dispose
 * stops the music and cancels the persistent events.
 */
package app.grandpa

import app.characters.CharacterOwner
import app.characters.CharacterScript.ActorData
import app.characters.HandAndHeadController
import app.village.grandma.VillageController
import app.dog.TalkBehavior
import debug.DebugFlags
import events.EventDispatcher
import geom.Vector2
import app.mood.Mood
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import sound.Music
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import math.MathUtils

class GrandpaBench(
    controller: SceneController,
    actor: SpineActor,
    private val variant: Int,
    private val mood: Mood,
    startState: Int = 0,
) :
    GrandpaScene("grandpa_bench", controller, actor, startState),
    EventDispatcher.EventListener {

    /**
     * Set only by the "rain" event and never cleared; once true, pickIdleAction always ends the
     * scene.
     */
    private var raining = false
    /**
     * The looping guitar or balalaika sound. setState starts a loop only while this is null.
     */
    private var music: Music? = null

    /**
     * Order matters: state values and the literal indices used below (6, 8, 19 and others) refer
     * to positions in this array, e.g. value 14 is "guitar/guitar".
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_3",
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        "bench/bench_sleep_reaction",
        "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3",
        "bench/bench_sleep_reaction4",
        "bench/pet_dog"
    )

    /**
     * Starts true so the book_fall check in update stays off until state 2003 resets it.
     */
    private var bookFallDone = true

    init {
        setAutoIdle(false)
        setScaleFactor(0.65f)
        // Keeps grandma out of the way while he sits; repelTargets in update acts on this list.
        getRepelActors().add(getVillage().getGrandma())
    }


    private fun wakeUpFor(target: Actor) {
        // Acts only if track 0 is playing bench_sleep_start (6) or bench_sleep (8). In any other
        // pose, a bark or grandma coming near changes nothing.
        if (listOf(animNames[6], animNames[8]).contains(getTrackAnimNames()[0])) {
            setHeadVariation(HandAndHeadController.HeadVariation.TARGET, target, 8000)
            clearActions()
            // Queues bench_sleep_finish, then three bench_idle_1 loops, then step 3. These replace
            // whatever was queued.
            addAction(2002, 7)
            addAction(2002, 1)
            addAction(2002, 1)
            addAction(2002, 1)
            addStep(3)
        }
    }

    override fun getSpeedScale(track: Int, name: String): Float {
        // Any bench animation gets the inverse of the time scale, e.g. a time scale of 2 gives
        // 0.5. Other animations use the base rule.
        return if (animNames.contains(name)) 1 / getTimeScale() else super.getSpeedScale(track, name)
    }

    override fun onEvent(event: Any) {
        val e = event as EventDispatcher.Event
        when (e.type) {
            "rain" -> {
                raining = true
                // drop queued idle, sleep and playing actions
                removeActions { it.first == 2002 && listOf(0, 1, 2, 3, 4, 5, 8, 9, 14, 15, 18, 19, 20).contains(it.second) }
                addAction(9, 0)
            }
            "interaction_request" -> {
                val sender = checkNotNull(e.sender)
                val senderScript = checkNotNull(sender.actor.script)
                // Grandma gets 1 only when her VillageController is active and grandpa is in 2002
                // with value 6 or 8 (asleep). Otherwise she gets 0.
                if (sender.actor == getVillage().getGrandma() && senderScript is VillageController) {
                    getEvents().dispatch(
                        EventDispatcher.Event(
                            "interaction_response",
                            this,
                            if (senderScript.isActive() && getStateCode() == 2002 && (getStateValue() == 6 || getStateValue() == 8)) 1 else 0
                        )
                    )
                } else if (sender.actor == getVillage().getDog() && sender is TalkBehavior && sender.getHuman() === CharacterOwner.GRANDPA) {
                    getEvents().dispatch(
                        EventDispatcher.Event("interaction_response", this, 1)
                    )
                }
            }
            "appear" -> {
                val sender = checkNotNull(e.sender)
                if (sender.actor.name == "tractor") {
                    setHeadTarget(HandAndHeadController.HeadVariation.TARGET, sender.actor)
                }
            }
            "disappear" -> {
                val sender = checkNotNull(e.sender)
                // Goes back to random looks only if grandpa was still watching that tractor.
                if (sender.actor.name == "tractor" && getTargetActor() == sender.actor) {
                    setHeadTarget(HandAndHeadController.HeadVariation.RANDOM)
                }
            }
            "dog_bark", "beware_road" -> {
                val target = checkNotNull(e.sender?.actor)
                wakeUpFor(target)
            }
        }
    }

    override fun setState(state: Int, value: Int) {
        if (DebugFlags.enabled && isLogging()) {
            p("===" + actor.name + ".setState(" + getStateName(state) + ", " + value + ")")
        }
        // Codes below 2000 belong to the base scene. Only 2000 and above are handled here.
        if (state < 2000) {
            super.setState(state, value)
            return
        }
        setStateCode(state)
        setStateValue(value)
        when (state) {
            2000 -> {
                // state - 2000 is 0 here, so this plays bench_sit.
                playAnimation(0, animNames[state - 2000], false)
            }
            2001 -> {
                playAnimation(0, animNames[0], false, false, true)
            }
            2002 -> {
                // Values 10 and 12 are the balalaika and guitar starts. music_play is dispatched
                // as persistent, which is why it is cancelled later.
                if (getStateValue() == 10 || getStateValue() == 12) {
                    getEvents().dispatch(EventDispatcher.Event("music_play", this, isPersistent = true))
                }
                if (music == null && getStateValue() in 14..15) {
                    music = startSound("village_guitar_loop.ogg", true)
                } else if (music == null && getStateValue() == 9) {
                    music = startSound("balalaika.ogg", true)
                } else if (getStateValue() == 13 || getStateValue() == 11) {
                    getEvents().cancel("music_play")
                    music?.stop()
                }
                playAnimation(0, animNames[getStateValue()], false)
            }
            2003 -> {
                // Re-arms the one-time book_fall dispatch that update checks while in state 2003.
                bookFallDone = false
                playAnimation(0, animNames[19], false)
            }
            2004 -> {
                playSound("ru/" + MathUtils.randomItem(arrayOf("nu_i_nu", "yo_mayo")) + ".ogg")
                playAnimation(0, animNames[20], false)
            }
            2005 -> {
                // The leaf-through sound starts 1200 ms after the animation does.
                playSoundDelayed(1200L, MathUtils.randomItem(arrayOf("leaf_through1")) + ".ogg")
                playAnimation(0, animNames[22], false)
            }
        }
    }

    override fun onGrandmaData(data: ActorData) {
        val other = checkNotNull(data.actor)
        // Only the watched actor named grandma can wake him, through the same sleep check as the
        // barks.
        if (other.name == "grandma") {
            wakeUpFor(other)
        }
    }

    override fun getWalkAnimName(walkAnim: String, withRotation: Boolean): String? {
        return if (walkAnim == animNames[0]) {
            // Sitting down rotates in place with "rotation/0", or uses no walk animation when
            // rotation isn't wanted.
            if (withRotation) "rotation/0" else null
        } else super.getWalkAnimName(walkAnim, withRotation)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Repeating bench_sit blends in 0.1; switching into bench_idle_apple cuts with no blend.
        if (cur == next && cur == animNames[0]) {
            return 0.1f
        }
        return if (next == animNames[4]) 0f else super.getTransitionDuration(cur, next)
    }

    override fun dispose() {
        // The music stops before super.dispose. The cancels then clear the persistent music_play
        // and grandpa_bench events.
        music?.stop()
        super.dispose()
        getEvents().cancel("music_play")
        getEvents().cancel("grandpa_bench")
        getEvents().unsubscribeAll(this)
    }

    override fun initialize() {
        addAction(1001, 0)
        addAction(1002, 0)

        // The seat x comes from the bench seats for this actor; the depth is fixed at 65.
        val pos = Vector2(getVillage().getBenchSeats().getSeatX(actor), 65f)
        // Start mode 1 puts him straight at path node 34 plus the seat offset. Otherwise the walk
        // steps and actions go there first.
        if (isStartMode(1)) {
            val nodePos = getPathMap().getNode(34).getPosition()
            actor.setWorldPositionXZ(nodePos.add(pos))
        } else {
            addStep(18)
            addStep(501)
            // Action 1009 is queued only in a good mood with nothing in hand.
            if (mood.isGood() && !hasItemInHand()) {
                addAction(1009, 0)
            }
            addAction(12, pos.x.toInt())
            addAction(13, pos.y.toInt())
            addAction(22, 34)
        }
        addAction(2000, 0)
        // The opening 2002 value for each variant: 12 guitar_start, 10 balalayka_start, 16
        // book_start. Variant 0 goes straight to idling.
        when (variant) {
            1 -> {
                addAction(2002, 12)
            }
            2 -> {
                addAction(2002, 10)
            }
            3 -> {
                addAction(2002, 16)
            }
        }

        // The actions above are queued before super.initialize. The subscriptions and the
        // persistent grandpa_bench event come after it.
        super.initialize()
        getEvents().subscribe("rain", this)
        getEvents().subscribe("appear", this)
        getEvents().subscribe("disappear", this)
        getEvents().subscribe("dog_bark", this)
        getEvents().subscribe("beware_road", this)
        getEvents().subscribe("interaction_request", this)
        watchActor(ActorData("grandma", radius = 100f))
        getEvents().dispatch(EventDispatcher.Event("grandpa_bench", this, isPersistent = true))
    }

    override fun update(deltaMs: Long) {
        super.update(deltaMs)

        val dt = deltaMs / 1000f

        val state = getStateCode()
        // Track 0 is advanced only in the bench states, so the base update drives every other
        // state.
        if (state in 2000..2002) {
            updateTrack(0, dt)
            repelTargets(dt)
        } else if (state == 2003) {
            val entry = getTrackEntries()[0]
            // frame 121 of the fear reaction at 30 fps
            if (!bookFallDone && entry != null && entry.trackTime >= 121 / 30f) {
                bookFallDone = true
                getEvents().dispatch(EventDispatcher.Event("book_fall", this))
            }
            updateTrack(0, dt)
            repelTargets(dt)
            // Keeps his depth just ahead of the current path node's y while the fear animation
            // plays.
            actor.setWorldZ(getPathMap().positionOf(getCurrentNode()).y + 1f)
        } else if (state == 2005 || state == 2004) {
            updateTrack(0, dt)
        }

        music?.let { updateSound(it) }
    }

    override fun pickIdleAction() {
        // Balalaika (variant 2) ends after 30 of elapsed time; the others end after 180.
        val maxTime = if (variant == 2) 30f else 180f
        if (raining || getElapsedTime() > maxTime) {
            when (variant) {
                // Each variant's finish value: 7 sleep end, 13 guitar end, 11 balalaika end, 17
                // book end. Then getup and the walk-away actions follow.
                0 -> addAction(2002, 7)
                1 -> addAction(2002, 13)
                2 -> addAction(2002, 11)
                3 -> addAction(2002, 17)
            }
            addAction(2001, 0)
            addAction(14, 2)
            addStep(18)
            addAction(500, 0)
            addAction(5, 0)
        } else {
            when (variant) {
                0 -> {
                    // A 1-in-5 chance of sleeping; otherwise one random idle value drawn between 1
                    // and 5.
                    if (getRandom().nextInt(5) == 0) {
                        addAction(2002, 6)
                        // 0..k runs k + 1 times, e.g. a draw of 10 queues 11 bench_sleep loops.
                        for (i in 0..getRandom().nextIntBetween(8, 12)) {
                            addAction(2002, 8)
                        }
                        addAction(2002, 7)
                    } else {
                        addAction(2002, getRandom().nextIntBetween(1, 5))
                    }
                }
                1 -> {
                    // n is drawn once, so every loop in this batch repeats the same guitar
                    // animation, 12 + n.
                    val n = getRandom().nextIntBetween(2, 4)
                    for (i in 0..getRandom().nextIntBetween(2, 5)) {
                        addAction(2002, 12 + n)
                    }
                }
                2 -> {
                    for (i in 0..getRandom().nextIntBetween(2, 5)) {
                        addAction(2002, 9)
                    }
                }
                3 -> {
                    for (i in 0..getRandom().nextIntBetween(7, 10)) {
                        addAction(2002, 18)
                        addStep(2005)
                        // Out of 16 equal outcomes: 0 fear (with book_fall), 1–2 surprise, 3–4 the
                        // thought reaction (index 21), 5–15 nothing extra.
                        when (getRandom().nextInt(16)) {
                            0 -> addStep(2003)
                            1, 2 -> addStep(2004)
                            3, 4 -> addAction(2002, 21)
                        }
                    }
                }
            }
        }
    }

    override fun allowsBaseAnim(baseAnim: String): Boolean {
        // The sleep, book-idle and reaction animations, by index, never allow the base animation.
        return if (listOf(
                animNames[6],
                animNames[7],
                animNames[8],
                animNames[18],
                animNames[19],
                animNames[20],
                animNames[21],
                animNames[23],
                animNames[24],
                animNames[25],
                animNames[26]
            ).contains(baseAnim)
        ) false else super.allowsBaseAnim(baseAnim)
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "SIT"
            2001 -> "GETUP"
            2002 -> "ACTION"
            2003 -> "BOOK_FEAR"
            2004 -> "BOOK_SURPRISE"
            2005 -> "LEAF_THROUGH"
            else -> super.getStateName(state)
        }
    }

    companion object
}
