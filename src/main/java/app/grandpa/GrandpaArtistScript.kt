/*
 * Drives grandpa's painting scene as a queue of numbered states. onInit picks the summer-tree set
 * (variant 0) or the monalisa set (variant 1) and places the actor. onActivate queues the action
 * 2000 steps. For each step, setState plays the animationNames entry chosen by stateIndex(). In
 * variant 1 the script sends an interaction_request and falls back to variant 0 unless status 2 is
 * set or a response handled before dispatch returns set a nonzero interaction state. A partner
 * response of 1 attaches a GrandmaBenchScript as pair script, which onActivate resumes and clears.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import debug.DebugFlags
import common.Direction
import events.EventDispatcher
import geom.Vector2
import kotlin.math.exp
import rs.core.printLog
import script.pair.GrandmaBenchScript
import script.pair.PairScript

/**
 * variant is 1 for the monalisa set and 0 for the summer-tree set; onInit may lower it from 1 to
 * 0, so it is a var.
 */
class GrandpaArtistScript(
    controller: SceneController,
    actor: SpineActor,
    private var variant: Int,
    flags: Int = 0
) : ActorScript("grandpa_artist", controller, actor, flags), EventDispatcher.EventListener {
    /**
     * Last value from the partner's interaction_response; 1 starts pairing, and 0 right after the
     * request in onInit makes variant 1 fall back to 0.
     */
    private var interactionState = 0

    /**
     * Positions matter: states, speeds and transitions look names up by index, with 2..5 the
     * walks, 7..19 summer-tree steps (paint i+8, idle i+14) and 20..36 monalisa ones.
     */
    private val animationNames = arrayOf(
        "artist/home_out", // 0
        "artist/summer_tree/home_in", // 1
        "artist/walk", // 2
        "artist/summer_tree/walk2", // 3
        "artist/diagonal_walk_45", // 4
        "artist/diagonal_walk_from_45", // 5
        "artist/start", // 6

        "artist/summer_tree/finish", // 7
        "artist/summer_tree/paint_1", // 8
        "artist/summer_tree/paint_2", // 9
        "artist/summer_tree/paint_3", // 10
        "artist/summer_tree/paint_4", // 11
        "artist/summer_tree/paint_5", // 12
        "artist/summer_tree/paint_6", // 13
        "artist/summer_tree/idle_1", // 14
        "artist/summer_tree/idle_2", // 15
        "artist/summer_tree/idle_3", // 16
        "artist/summer_tree/idle_4", // 17
        "artist/summer_tree/idle_5", // 18
        "artist/summer_tree/idle_6", // 19

        "artist/monalisa/home_in", // 20
        "artist/monalisa/walk2", // 21
        "artist/monalisa/finish", // 22
        "artist/monalisa/paint_1", // 23
        "artist/monalisa/paint_2", // 24
        "artist/monalisa/paint_3", // 25
        "artist/monalisa/paint_4", // 26
        "artist/monalisa/paint_5", // 27
        "artist/monalisa/paint_6", // 28
        "artist/monalisa/idle_1", // 29
        "artist/monalisa/idle_2", // 30
        "artist/monalisa/idle_3", // 31
        "artist/monalisa/idle_4", // 32
        "artist/monalisa/idle_5", // 33
        "artist/monalisa/idle_6", // 34
        "artist/monalisa/idle_7", // 35
        "artist/monalisa/start", // 36
    )

    /**
     * Speed for every non-walk artist animation; with a duration of 2, each such animation gets
     * speed 0.5.
     */
    private var invScale = 1f / getDuration()

    init {
        setHomeOutTime(1.2f)
        setEndMargin(0.1f)
    }

    override fun getSpeedFor(track: Int, name: String): Float {
        return when {
            // slice(2..5) is inclusive and covers walk, summer walk2 and both diagonal walks;
            // monalisa walk2 at 21 is not in it and takes the next branch.
            animationNames.slice(2..5).contains(name) -> getWalkSpeed()
            animationNames.contains(name) -> invScale
            else -> super.getSpeedFor(track, name)
        }
    }

    fun onInteractionEvent(e: EventDispatcher.Event) {
        if (DebugFlags.isDebug && isDebugLogging()) printLog("===${actor.name}.onEvent(${e.name})")
        if (e.name == "interaction_response") {
            // checkNotNull throws IllegalStateException for a response without sender; responses
            // from actors other than the controller's partner are ignored.
            val interactor = checkNotNull(e.sender)
            if (interactor.actor == getController().getPartnerActor()) {
                interactionState = e.value
                if (interactionState == 1) {
                    // A value of 1 pairs this script with the bench script; onActivate later
                    // resumes it and clears the pair script.
                    setPairScript(GrandmaBenchScript(this, interactor, PairScript.StartMode.NONE))
                }
            }
        }
    }


    override fun getHomeInAnimation(phase: Int): Pair<String, String> {
        if (variant == 1) {
            return Pair(animationNames[20], "artist/home_in")
        } else {
            return Pair(animationNames[1], "artist/home_in")
        }
    }

    override fun getHomeOutAnimation(left: Boolean): Pair<String, String> {
        setMode(1)
        refresh()
        // require throws IllegalArgumentException unless left is true, after mode 1 has already
        // been set and refreshed; otherwise home_out is returned.
        val shouldPlay = left.also { require(it) }
        val name = if (shouldPlay) animationNames[0] else ""
        return Pair(name, "artist/home_out")
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.isDebug && isDebugLogging()) {
            printLog("===${actor.name}.setState(${getStateName(state)}, ${arg})")
        }
        // States of 2000 or more, and 500, record current and next state here; 500 also resets
        // hands, and 2000 plays the step's animation once on track 0.
        if (state >= 2000 || state == 500) {
            setCurrentState(state)
            setNextState(arg)
            when (state) {
                500 -> { resetHands(); super.setState(state, arg) }
                2000 -> {
                    playAnimation(0, animationNames[stateIndex()], false)
                }
            }
        } else {
            super.setState(state, arg)
        }
    }

    override fun getCurrentSpeed(): Float {
        val name = skeleton.state.getCurrent(0)?.animationName ?: return 0f
        // Monalisa walk2 counts as a walk here, so its speed is stretch times walk speed like the
        // shared walks.
        return if (animationNames.slice(2..5).contains(name) || name == animationNames[21]) {
            getStretch() * getWalkSpeed()
        } else {
            super.getCurrentSpeed()
        }
    }

    /**
     * Zero means an instant cut: from nothing into start, into home_out or either home_in, summer
     * finish into walk2, and into, out of or after monalisa finish or start.
     */
    override fun getTransitionTime(cur: String, next: String): Float = when {
        cur == "" && next == animationNames[6] -> 0f
        next == animationNames[0] -> 0f
        next == animationNames[1] || next == animationNames[20] -> 0f
        cur == animationNames[7] && next == animationNames[3] -> 0f

        cur == animationNames[21] && next == animationNames[22] -> 0f
        cur == animationNames[36] -> 0f
        cur == animationNames[22] || next == animationNames[22] -> 0f
        else -> super.getTransitionTime(cur, next)
    }

    override fun dispose() {
        super.dispose()
        // Removal runs for both variants, though only variant 1 adds the listener in onInit.
        getEventDispatcher().removeListener(this)
    }

    override fun onInit() {
        setParam(1001, 0)
        setParam(1002, 0)
        var handPointIndex: Int
        var centerWorld: Vector2
        if (variant == 1) {
            // The listener must be registered before dispatching so a response handled during
            // dispatch can set interactionState before the fallback check.
            getEventDispatcher().addListener("interaction_response", this)
            getEventDispatcher().dispatch(
                EventDispatcher.Event("interaction_request", this, eventTarget)
            )
            if (!hasStatus(2) && interactionState == 0) {
                variant = 0
            }
        }
        if (variant == 1) {
            handPointIndex = 7
            centerWorld = Vector2(0.0f, -20.0f)
        } else {
            handPointIndex = 0
            // Variant 0 centres on 0.45 of the sum of bones 0 and 2, just under their midpoint;
            // variant 1 uses hand point 7 with a fixed offset of (0, -20).
            centerWorld = (getBoneTransform().child(0).toVector() + getBoneTransform().child(2).toVector()) * 0.45f
        }
        // With status 1 the actor is set straight to the hand point plus centre; otherwise the
        // negated centre and the hand point index go to params 12, 13 and 15.
        if (hasStatus(1)) {
            val bone = getBoneTransform().child(handPointIndex).toVector() + centerWorld
            actor.worldX = bone.v[0]
            actor.worldZ = bone.v[1]
        } else {
            post(18)
            setParam(501, 1)
            if (variant == 1) {
                setParam(14, 9)
            }
            setParam(12, -centerWorld.v[0].toInt())
            setParam(13, -centerWorld.v[1].toInt())
            setParam(15, handPointIndex)
        }
        super.onInit()
    }

    override fun update(deltaMs: Long) {
        super.update(deltaMs)
        val dt = deltaMs.toFloat() / 1000.0f
        when (currentAction()) {
            // While above bone 9's Z, the actor eases toward it. Each second keeps exp(-0.5) ≈
            // 0.61 of the gap, so a gap of 100 shrinks to about 61 after deltaMs = 1000.
            1, 10, 11 -> if (getStage() == 2) {
                val stage = getStateTrack().value
                if (stage == 9) {
                    val point = getBoneTransform().child(9).toVector()
                    if (actor.worldZ > point.v[1]) {
                        val worldZ = actor.worldZ
                        val targetZ = point.v[1]
                        actor.worldZ = targetZ + (worldZ - targetZ) * exp(-dt * 0.5f)
                    }
                }
            }
            // The block acts only for monalisa start (index 36): it zeroes the transform and sets
            // the mode from the stage's direction.
            2000 -> runAfter(0, dt) {
                if (stateIndex() == 36) {
                    getTransform().apply {
                        v[0] = 0f
                        v[1] = 0f
                        v[2] = 0f
                    }
                    setMode(Direction.toMode(getStage()))
                    refresh()
                }
            }
        }
    }

    override fun onActivate() {
        getPairScript()?.resume()
        setPairScript(null)
        // Variant 0 queues start, then for each of six paint steps a one-in-three chance of its
        // idle first, then finish; for example i = 2 may add idle_3 (16) before paint_3 (10).
        if (variant == 0) {
            setParam(2000, 6)
            for (i in 0 until 6) {
                if (getRandom().nextInt(3) == 0) {
                    setParam(2000, i + 14)
                }
                setParam(2000, i + 8)
            }
            setParam(2000, 7)
        }
        setParam(1, 2)
        post(18)
        post(500)
        post(5)
    }

    override fun getStateName(state: Int): String = when (state) {
        2000 -> "ACTION"
        else -> super.getStateName(state)
    }

    override fun getSortOrder(): Int {
        return 0
    }


    /**
     * Forward moves under 20 degrees use plain walk on stage 1, else the variant's walk2; moves of
     * 20 degrees or more use the diagonal clips.
     */
    override fun getMoveAnimationName(angle: Float, forward: Boolean): String? =
        if (getMoveType() == "walk") {
            if (forward) {
                if (angle < 20f) if (getStage() == 1) animationNames[2] else if (variant == 1) animationNames[21] else animationNames[3] else animationNames[4]
            } else {
                if (angle < 20f) {
                    animationNames[2]
                } else {
                    animationNames[5]
                }
            }
        } else {
            super.getMoveAnimationName(angle, forward)
        }


    override fun onEvent(e: Any) {
        // An event of any other type than EventDispatcher.Event throws ClassCastException.
        onInteractionEvent(e as EventDispatcher.Event)
    }

    companion object
}
