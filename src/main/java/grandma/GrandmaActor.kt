/*
 * Grandma's bench scene. Her own states from 2000 up play entries of the actions table, and lower
 * states go to the base class. Being seated is tracked through sit, which publishes a persistent
 * "grandma_bench" event while she sits and cancels it when she stands or the scene exits. update
 * counts her seated time alone and notes when she has had a partner; chooseIdle turns that, or
 * rain, into the walk home. onEvent answers grandpa's requests and starts a pair script when he
 * accepts her own ask.
 */
package grandma

import app.grandpa.GrandpaBench
import app.village.grandma.VillageActorScript
import debug.DebugFlags
import events.EventDispatcher
import rs.core.p
import script.pair.AFirstPairScript
import script.pair.BFirstPairScript
import script.pair.PairScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandma on the bench by waypoint 34, the B side of the pair scripts (GrandmaBenchScript for
 * grandpa's Mona Lisa; AFirstPairScript and BFirstPairScript beside grandpa asleep). She takes her
 * seat (usage 1: at once), announces "grandma_bench", answers grandpa's "interaction_request" and
 * plays what the pair queues as state 2000 (an index into [actions]). When the pair ends, in rain,
 * or after [SIT_TIME] s with no partner, she stands up and goes home.
 */
class GrandmaActor(controller: ScriptGrandmaController, actor: SpineActor, usage: Int) :
    VillageActorScript("grandma_bench", controller, actor, usage), EventDispatcher.EventListener {

    /**
     * Indexed by the arg of state 2000; any arg outside 0 to 12 throws when it is played.
     */
    private val actions = arrayOf(
        "bench/sit_down", // 0
        "bench/stand_up", // 1
        "bench/idle", // 2
        "bench/grandpa_reaction1", // 3..6 beside grandpa asleep
        "bench/grandpa_reaction2",
        "bench/grandpa_reaction3",
        "bench/grandpa_reaction4",
        "monalisa/pose_start", // 7..9 the Mona Lisa
        "monalisa/pose",
        "monalisa/pose_end",
        "bench/walk_start", // 10..12 a stroll past grandpa asleep
        "bench/walk",
        "bench/walk_end",
    )

    /**
     * Mirrors whether the "grandma_bench" event is published, and changes only through sit.
     */
    private var seated = false
    /**
     * Set by her first yes, so every later request gets 0.
     */
    private var answered = false
    /**
     * Once any partner shows up this stays true, so losing the partner later sends her home.
     */
    private var wasPaired = false
    /**
     * Set once she heads home; from then on requests get 0.
     */
    private var leaving = false
    /**
     * Seconds spent seated without a partner. It only grows and is compared with SIT_TIME.
     */
    private var aloneTime = 0f

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===" + actor.name + ".setState(${getStateName(state)}, $arg)")
        // Lower states pass straight to the base class, which handles its own numbers.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setCurrentState(state)
        // Stored before the animation starts, so update can read it for the stroll.
        setCurrentArg(arg)
        if (state == 2000) {
            playAnimation(0, actions[arg], false)
            // She counts as seated for every arg except 1 and those from 10 up. For example, arg 8
            // keeps her seated and arg 11 stands her up.
            sit(arg != 1 && arg < 10)
        }
    }

    private fun sit(value: Boolean) {
        // An unchanged value returns early, so the event is never dispatched or cancelled twice in
        // a row.
        if (seated == value) return
        seated = value
        if (value) {
            getEventDispatcher().dispatch(EventDispatcher.Event("grandma_bench", this, isPersistent = true))
        } else {
            getEventDispatcher().cancel("grandma_bench")
        }
    }

    override fun chooseIdle() {
        // && binds tighter than ||, so the first test means "was paired and is now alone". For
        // example, 61 s seated alone sends her home.
        if (wasPaired && partners().isEmpty() || isRaining() || aloneTime > SIT_TIME) {
            leaving = true
            if (seated) addStateWithArg(2000, 1)
            addStateWithArg(14, 2)
            addState(18)
            addState(500)
            addState(5)
            return
        }
        // Seated alone, she asks grandpa; asleep on the bench he says yes (see onEvent).
        if (seated && !wasPaired) ask(EventDispatcher.Event("interaction_request", this))
        // Each idle replays the idle pose while she sits, or sit_down while she does not.
        addStateWithArg(2000, if (seated) 2 else 0)
    }

    override fun onEnter() {
        addState(1000)
        // Usage 1 places her at waypoint 34 plus the seat offset. For example, a point at (500,
        // 200) gives (540, 265).
        if (isUsage(1)) {
            val seat = getPoints().getPoint(34).getPosition()
            actor.worldX = seat.x + SEAT_X
            actor.worldZ = seat.y + SEAT_Z
            setFacing(1)
            updateFacing()
            addStateWithArg(2000, 2)
            sit(true)
        } else {
            addState(18)
            addState(501)
            // The offsets go in as Int args, so any fraction would be cut off.
            addStateWithArg(12, SEAT_X.toInt())
            addStateWithArg(13, SEAT_Z.toInt())
            addStateWithArg(15, 34)
            addState(7)
            addStateWithArg(2000, 0)
        }
        super.onEnter()
        getEventDispatcher().subscribe("interaction_request", this)
        getEventDispatcher().subscribe("interaction_response", this)
    }

    override fun onExit() {
        super.onExit()
        // Withdraws the persistent event, so no one finds her seated after the scene has ended.
        sit(false)
        getEventDispatcher().unsubscribe(this)
    }

    override fun update(dt: Long) {
        super.update(dt)
        // dt is in ms; for example, 16 gives 0.016 s.
        val seconds = dt / 1000f
        if (partners().isNotEmpty()) wasPaired = true else if (seated) aloneTime += seconds
        if (getCurrentState() == 2000) {
            // The stroll moves her along the way she faces.
            if (getCurrentArg() == 11) actor.worldX += directionSign() * walkSpeed * seconds
            // Track 0 is advanced here only while state 2000 runs.
            updateTrack(0, seconds)
        }
    }

    /** Grandpa asks for her: she says yes (1) once, while she is not on her way home. */
    override fun onEvent(event: Any?) {
        // Any argument that is not an Event throws here.
        val e = event as EventDispatcher.Event
        val sender = e.sender ?: return
        // Grandpa's yes from the bench to her own ask pairs them (one of the two pairs), once; it starts on the next tick,
        // outside her queue's turn.
        if (e.name == "interaction_response" && e.value == 1 && sender is GrandpaBench && isAsking && partners().isEmpty()) return runLater(0) {
            (if (random.nextBoolean()) AFirstPairScript(sender, this, PairScript.StartMode.BOTH) else BFirstPairScript(sender, this, PairScript.StartMode.BOTH)).start()
        }
        // Only requests from another actor named "grandpa" get an answer; everything else is
        // ignored.
        if (e.name != "interaction_request" || sender === this || sender.actor.name != "grandpa") return
        val yes = !leaving && !answered
        if (yes) answered = true
        // She always answers: 1 for yes, 0 for no.
        getEventDispatcher().dispatch(EventDispatcher.Event("interaction_response", this, if (yes) 1 else 0))
    }

    override fun getStateName(state: Int): String = if (state == 2000) "ACTION" else super.getStateName(state)

    companion object {
        // In seconds, the same unit as aloneTime.
        const val SIT_TIME = 60f
        private const val SEAT_X = 40f
        private const val SEAT_Z = 65f
    }
}
