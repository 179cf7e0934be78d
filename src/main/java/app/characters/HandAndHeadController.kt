/*
 * Layers hand and head animations over a Spine character's body animation, and adds custom states
 * for going into and out of the house and for turning. A call to playTrack on track 0 (the body)
 * also sets up the derived tracks. Tracks 1 and 2 get hand animations resolved from the body name
 * and the carry state. Track 3 gets chained head looks. Track 4 is used for head tracking toward a
 * target. attachItemToHand and detachItem keep slotOccupied and handState up to date, and
 * onChangeDirection mirrors both when the facing flips. doTick advances the home states by track
 * time and drives target tracking, and getMixDuration picks blend times from animation names.
 */
package app.characters

import hc.computeColorTransform
import debug.DebugFlags
import common.Direction
import kh.ExitAnimations
import mh.CharacterAnimations
import math.MathUtils
import geom.Vector2
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineTrackEntry
import v5.AnimationMirror
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/**
 * Subclasses supply the home-in and home-out animation pairs and the onHomeIn behaviour; states
 * 500 to 502 are handled here, and every lower state is passed to ActorExtensions.
 */
sealed class HandAndHeadController(id: String, actor: SpineActor, kind: Int) :
    ActorExtensions(
        id,
        actor, kind
    ) {

    /**
     * Selects how head tracks are driven: RANDOM chains playHeadAnimation, RANDOM_FORWARD chains
     * playHandCarryAnimation (both are restarted from playTrack), TARGET is updated every tick by
     * updateHeadTracking, and NONE leaves the head alone.
     */
    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET
    }

    /**
     * Set from the mode passed to attachItemToHand, except that mode 0 with both hands filled
     * becomes 2. resolveHandTrack reads 0 as per-hand carry, 2 as a two-hand carry on the left
     * track only, and anything else as lowered hands; onChangeDirection skips mirroring for 2 and
     * 3.
     */
    private var handState = 0
    /**
     * While true, onChangeDirection returns at once, so items and hand tracks stay on their
     * current sides.
     */
    private var flipped = false
    /**
     * Slot and bone used by attachItemToHand in mode 3; setItemSlotAndBone must be called first,
     * or checkNotNull throws there.
     */
    private var itemSlot: String? = null
    private var itemBone: String? = null
    /**
     * Countdown for TARGET head tracking, reduced by elapsed in updateHeadTracking;
     * setHeadVariation defaults it to Int.MAX_VALUE.
     */
    private var remainingFrames = 0
    protected var targetActor: Actor? = null
        private set
    /**
     * Home-in track time after which the actor is drawn just in front of the house depth.
     */
    private var homeInTime = 1.0f
    /**
     * Home-out track time after which pseudoZ is cleared back to NaN.
     */
    private var homeOutTime = 1.0f
    /**
     * Seconds before the end of the home-out track at which HOME_OUT counts as finished.
     */
    private var endMargin = 0.1f
    /**
     * Index 0 is the left hand (hand track 1) and index 1 is the right hand (hand track 2);
     * swapped on direction change and both cleared by detachItem.
     */
    private var slotOccupied: Array<Boolean> = arrayOf(false, false)
    private var headVariation = HeadVariation.RANDOM
    /**
     * Mix time returned by getMixDuration for head animations.
     */
    private var defaultBlend = 0.3f

    /**
     * mTargets is declared below this block, so it is still unassigned while these calls run.
     */
    init {
        setSpeed(10.0f)
        setMoveMode(ActorExtensions.MoveMode.BY_ANIMATION)
        applyDirection()
    }

    /**
     * Actors pushed apart by repelTargets; targets returns this same list, so subclasses can add
     * to it.
     */
    private val mTargets: ArrayList<SpineActor> = ArrayList<SpineActor>()
    protected val targets: ArrayList<SpineActor>
        get() {
            return mTargets
        }

    // States: 500 = HOME_IN, 501 = HOME_OUT, 502 = TURN
    override fun switchState(state: Int, arg: Int) {
        // Custom states store the state and its argument, then drop pending actions, so work
        // queued for the earlier state does not run in the new one.
        if (state < 500) {
            super.switchState(state, arg)
            return
        }
        setCurrentState(state)
        setStateArg(arg)

        getPendingActions().clear()

        when (getState()) {
            // HOME_IN must face direction 1. If a turn is needed, onHomeIn runs only from the
            // turn's completion callback, after resetAnimation.
            500 -> {
                if (getDirection() != 1) {
                    setDirection(1)
                    applyDirection()
                    turn(true, "walk/0", {
                        resetAnimation()
                        onHomeIn()
                    })
                } else {
                    onHomeIn()
                }
            }
            // HOME_OUT puts the actor at route point 2's x, at the house entrance z, and just in
            // front of the house depth. An arg of 1 selects the swapped pair. The first name plays
            // once on track 0. The second goes to the owner's animator, followed by a looping
            // idle.
            501 -> {
                setDirection(2)
                resetAnimation()

                val p = getRoute().requirePoint(2).getPosition()

                actor.worldX = p.getCoords()[0]
                actor.worldZ = House.getEntranceZ()
                actor.pseudoZ = House.getDepth() + 1.0f
                actor.visible = true

                val swap = getStateArg() == 1
                val animationOut = getHomeOutAnimation(swap)

                playTrack(0, animationOut.first, false, false)
                getOwner().getAnimator().play(animationOut.second, getAnimationKey())
                getOwner().getAnimator().addAnimation("idle", getAnimationKey(), true)
            }
            502 -> {
                actor.visible = true
                // An arg of 1 turns to direction 2; any other value turns to 1. After a turn,
                // state 3 is posted to the main thread rather than entered inside the turn
                // callback. If no turn is needed, state 3 is entered directly.
                val turnTo = if ((arg == 1)) 2 else 1
                if (getDirection() != turnTo) {
                    setDirection(turnTo)
                    applyDirection()
                    turn(true, "walk/0", {
                        resetAnimation()
                        getContext().getMainThread().post { super.switchState(3, 0) }
                    })
                } else {
                    super.switchState(3, 0)
                }
            }
        }
    }

    abstract fun getHomeInAnimation(index: Int = 0): Pair<String, String>

    /**
     * True when either hand holds an item.
     */
    protected fun hasItems(): Boolean {
        return slotOccupied.get(0) || slotOccupied.get(1)
    }

    abstract fun getHomeOutAnimation(swap: Boolean): Pair<String, String>
    abstract fun onHomeIn(swap: Boolean = false)

    /**
     * Readable names for the three custom states; other states fall through to the base names.
     */
    override fun getStateName(state: Int): String {
        when (state) {
            500 -> return "HOME_IN"
            501 -> return "HOME_OUT"
            502 -> return "TURN"
        }
        return super.getStateName(state)
    }

    override fun onChangeDirection(swapAnimations: Boolean) {
        // A two-hand carry (2), a custom slot (3) or the flipped flag blocks all mirroring.
        if (handState == 2 || handState == 3 || flipped) {
            return
        }

        if (DebugFlags.enabled && isDebugEnabled()) {
            p("===" + actor.name + ".onChangeDirection(swapAnimations=" + swapAnimations + ")")
        }

        for (entry in getAttachedItems().entries) {
            val item = entry.value
            val oldSlotName = item.getSlotName()

            // Only items whose slot and bone are both object_l, or both object_r, change sides;
            // center_obj and custom slots are skipped. An item without an object is renamed but
            // not reattached.
            if (item.getSlotName() == "object_l" && item.getBoneName() == "object_l") {
                item.setSlotName("object_r")
                item.setBoneName("object_r")
            } else if (item.getSlotName() == "object_r" && item.getBoneName() == "object_r") {
                item.setSlotName("object_l")
                item.setBoneName("object_l")
            } else {
                continue
            }

            if (DebugFlags.enabled && isDebugEnabled()) {
                p("===" + actor.name + ".attachItemToHand(slot=" + item.getSlotName() + " bone=" + item.getBoneName() + " angle=" + item.getAngle() + ")")
            }

            val obj = item.getObject() ?: continue
            // The skeleton is taken off the old slot and reattached to the new one with the same
            // scale, angle, offsets and depth.
            getSpineObject().removeSkeletonFromSlot(oldSlotName)

            getSpineObject().attachSkeletonToSlot(
                item.getSlotName(),
                item.getBoneName(),
                item.getScaleX(),
                item.getScaleY(),
                item.getAngle(),
                item.getStartOffsetX(),
                item.getStartOffsetY(),
                item.getOffsetX(),
                item.getOffsetY(),
                item.getDepth(),
                item.isHandItem(),
                obj
            )
        }

        if (swapAnimations) {
            // Index 0 takes the old right-hand track (2) and index 1 the old left-hand track (1);
            // after AnimationMirror.swapSides they are replayed on tracks 1 and 2 respectively.
            var animations = arrayOf(getTrackNames()[2], getTrackNames()[1])
            for (i in 0 until animations.size) {
                animations[i] = AnimationMirror.swapSides(animations[i])
            }

            // Instant mix makes getMixDuration return 0, so the swap happens without blending; it
            // is turned off again at the end.
            setInstantMix(true)

            // Tracks are cleared using the old occupancy, before the flags are swapped, so the
            // tracks that actually played get stopped.
            for (i in 0 until animations.size) {
                if (slotOccupied[i]) clearTrack(i + 1, 0.0f)
            }

            // Swaps the two flags: the right-hand value is read first, then the also block writes
            // the old left value into index 1.
            slotOccupied[0] = slotOccupied[1].also { slotOccupied[1] = slotOccupied[0] }
            for (i in 0 until animations.size) {
                if (slotOccupied[i]) {
                    val swap = isSwapAnimation(animations[i])
                    // Names containing left_to_right or right_to_left play once as a transition;
                    // all others loop.
                    playTrack(i + 1, animations[i], !swap, false, swap)
                }
            }

            setInstantMix(false)
        }
    }

    override fun playTrack(
        track: Int,
        name: String,
        loop: Boolean,
        queue: Boolean,
        transition: Boolean,
        mixDuration: Float
    ): SpineTrackEntry? {
        // The old body name is read before super.playTrack, so a change of hand prefix can be
        // detected below.
        val previousAnim = getTrackNames()[track]

        val entry = super.playTrack(track, name, loop, queue, transition, mixDuration)
        if (track == 0) {
            // Walk animations get a listener that plays footsteps1.ogg to footsteps7.ogg at random
            // (nextInt(7)+1) on each "step" event of type 5.
            if (entry != null && name.startsWith(getWalkGroup() + "/")) {
                entry.setListener { _, eventType, _, eventName ->
                    if (eventType == 5 && eventName == "step") {
                        val soundName = "footsteps" + (getRandom().nextInt(7) + 1) + ".ogg"
                        playSound(loadSound(soundName))
                    }
                }
            }
            // Hand index 0 maps to track 1 and index 1 to track 2. An empty resolved name, or a
            // null entry, clears that track with a 0.2 s mix.
            for (index in 0 until 2) {
                val handTrack = resolveHandTrack(name, index)

                if (entry != null && handTrack != "") {
                    // When the body animation is queued, the hand animation starts from the
                    // entry's event 0 rather than right away, so it does not run ahead of the
                    // body. The listener set before it (footsteps, the other hand) still hears the entry.
                    if (queue) {
                        val previous = entry.listener
                        entry.setListener { state, eventType, trackEntry, eventName ->
                            previous?.invoke(state, eventType, trackEntry, eventName)
                            if (eventType == 0) super.playTrack(index + 1, handTrack, loop, false, transition, mixDuration)
                        }
                    } else {
                        super.playTrack(index + 1, handTrack, loop, false, transition, mixDuration)
                    }
                } else {
                    clearTrack(index + 1, 0.2f)
                }
            }

            // Random head looks restart only when track 3 is empty or the hand prefix changed. For
            // example, walk/0 to walk/45 moves from tracks/hand/0/ to tracks/hand/45/ and
            // restarts. walk/0 to bench/bench_sit gives a null new prefix, so nothing restarts.
            // TARGET is handled in doTick.
            if (entry != null && canTrackHead(name)) {
                val previousPrefix = resolveTrackPrefix(previousAnim)
                val newPrefix = resolveTrackPrefix(name)
                if (getTrackNames()[3].isEmpty() || (previousPrefix != null && newPrefix != null && newPrefix != previousPrefix)) {
                    when (headVariation) {
                        HeadVariation.NONE -> {}
                        HeadVariation.RANDOM -> playHeadAnimation(true)
                        HeadVariation.RANDOM_FORWARD -> playHandCarryAnimation()
                        HeadVariation.TARGET -> {}
                    }
                }
            } else {
                // Bodies that cannot track the head, or a failed body entry, drop both head
                // tracks.
                clearTrack(3, 0.08f)
                clearTrack(4, 0.08f)
            }
        }
        return entry
    }

    fun attachItemToHand(
        hand: Int,
        mode: Int,
        itemName: String,
        itemActor: Actor?,
        scaleX: Float,
        scaleY: Float,
        offset: Vector2 = Vector2(0.0f),
        startOffset: Vector2 = Vector2(0.0f),
        depth: Float = 0.0f,
        angleOffset: Float = 0.0f
    ) {
        // hand 0 is the left hand and hand 1 the right. Mode 2 uses center_obj for the left hand
        // and an empty name for the right. Mode 3 uses itemSlot and itemBone. Every other mode
        // uses object_l or object_r.
        var slot = if (mode == 3) {
            checkNotNull(itemSlot)
        } else if (hand == 0) {
            if (mode == 2) {
                "center_obj"
            } else {
                "object_l"
            }
        } else {
            if (mode == 2) {
                ""
            } else {
                "object_r"
            }
        }

        var bone = if (mode == 3) {
            checkNotNull(itemBone)
        } else if (hand == 0) {
            if (mode == 2) {
                "center_obj"
            } else {
                "object_l"
            }
        } else {
            if (mode == 2) {
                ""
            } else {
                "object_r"
            }
        }

        // Modes 2 and 3 keep angleOffset. Other modes add 90°, so with offset (10, 0) the rotation
        // gives about (0, 10).
        val angle = angleOffset + (if (mode == 2 || mode == 3) 0f else 90f)
        // Rotate the offset by the attachment angle
        val rad = (0.017453292f * angle).toDouble()
        val sinA = sin(rad).toFloat()
        val cosA = cos(rad).toFloat()
        val x = offset.getCoords()[0]
        val y = offset.getCoords()[1]
        offset.getCoords()[0] = x * cosA - y * sinA
        offset.getCoords()[1] = x * sinA + y * cosA

        if (DebugFlags.enabled && isDebugEnabled()) {
            p("===" + actor.name + ".attachItemToHand(slot=" + slot + " bone=" + bone + " item=" + itemName + " angle=" + angle + ")")
        }

        // An item actor must be a SpineActor, or check throws; without an actor the item is
        // attached by name.
        if (itemActor != null) {
            check(itemActor is SpineActor)
            attachActorToSlot(
                slot,
                bone,
                scaleX,
                scaleY,
                angle,
                startOffset.getCoords()[0],
                startOffset.getCoords()[1],
                offset.getCoords()[0],
                offset.getCoords()[1],
                depth,
                true,
                itemActor
            )
        } else {
            attachItemToSlot(
                slot,
                bone,
                scaleX,
                scaleY,
                angle,
                startOffset.getCoords()[0],
                startOffset.getCoords()[1],
                offset.getCoords()[0],
                offset.getCoords()[1],
                depth,
                true,
                itemName
            )
        }

        // Example: attach left in mode 0 and handState is 0. Attach right in mode 0 with the left
        // still held, and handState becomes 2.
        slotOccupied[hand] = true

        handState = if (mode == 0 && slotOccupied[0] && slotOccupied[1]) 2 else mode
    }

    protected fun setFlipped(value: Boolean) {
        flipped = value
    }

    /**
     * Empties every hand slot and clears both occupancy flags, whichever slot this item used.
     */
    fun detachItem(itemName: String) {
        if (itemSlot != null) {
            getSpineObject().removeSkeletonFromSlot(itemSlot!!)
        }
        getSpineObject().removeSkeletonFromSlot("object_l")
        getSpineObject().removeSkeletonFromSlot("object_r")
        getSpineObject().removeSkeletonFromSlot("center_obj")
        getAttachedItems().remove(itemName)
        slotOccupied[1] = false
        slotOccupied[0] = slotOccupied[1]
    }

    fun updateColorTransform() {
        // The light fills this array for the actor's distance in metres, and the spine object then
        // stores and applies it.
        val matrix = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        getContext().getLight().computeColorTransform(
            matrix, actor.distanceMeters
        )
        getSpineObject().setColorTransform(matrix)
        getSpineObject().applyColorTransform()
    }

    protected fun setHomeInTime(time: Float) {
        homeInTime = time
    }

    protected fun setHomeOutTime(time: Float) {
        homeOutTime = time
    }

    protected fun setEndMargin(margin: Float) {
        endMargin = margin
    }

    protected fun setItemSlotAndBone(slotName: String, boneName: String) {
        itemSlot = slotName
        itemBone = boneName
    }

    /**
     * frames limits how long TARGET runs. A null actor still lets the countdown run, but no
     * tracking is computed.
     */
    fun setHeadVariation(type: HeadVariation, actor: Actor? = null, frames: Int = Int.MAX_VALUE) {
        headVariation = type
        targetActor = actor
        remainingFrames = frames
    }

    /**
     * Random blend between 1 and 2 s; subclasses may pick per animation.
     */
    protected open fun getHeadBlendTime(headAnim: String): Float {
        return MathUtils.randomFloat(1f, 2f)
    }

    /**
     * Pairs within 1 unit of depth and closer than 40 in x each move half of the shift apart.
     * Example: dx = 10, delta = 1 gives d = 30 and 1 − e^−0.5 ≈ 0.393, so shift ≈ 5.9 and the gap
     * grows from 10 to about 21.8. With dx = 0, sign is 0 and nothing moves.
     */
    protected fun repelTargets(delta: Float) {
        for (target in mTargets) {
            if (abs(actor.worldZ - target.worldZ) > 1) {
                continue
            }
            val dx = target.worldX - actor.worldX
            val d = 40.0f - abs(dx)
            if (d > 1e-06f) {
                val shift = d * (1.0f - exp(-delta * 0.5f)) * (
                        sign(
                            dx
                        ) * 0.5f
                        )
                actor.worldX = actor.worldX - shift
                target.worldX = target.worldX + shift
            }
        }
    }

    /**
     * Returns "" for an empty hand. Rotation bodies use the _to_ suffixes when handState is 0.
     * Example: handState 0, hand 1, body walk/45 gives tracks/hand/45/hand_carry_right.
     */
    private fun resolveHandTrack(baseAnim: String, hand: Int): String {
        if (!slotOccupied[hand]) return ""

        val originalHandTrackEnd = when (handState) {
            0 -> if (hand == 0) "hand_carry_left" else "hand_carry_right"
            2 -> if (hand == 0) "hand_carry" else ""
            else -> if (hand == 0) "hand_lowered_left" else "hand_lowered_right"
        }

        val additionalHandTrackEnd = when (handState) {
            0 -> if (hand == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            2 -> if (hand == 0) "hand_carry" else ""
            else -> if (hand == 0) "hand_lowered_left" else "hand_lowered_right"
        }

        // Happens only for the right hand during a two-hand carry (handState 2).
        if (originalHandTrackEnd.isEmpty() && additionalHandTrackEnd.isEmpty()) return ""

        val handAnims = CharacterAnimations

        var handTrack: String
        if (baseAnim == "bench/bench_sit") {
            handTrack = "tracks/hand/0/" + originalHandTrackEnd
        } else if (baseAnim == "home_in/default") {
            handTrack = "tracks/hand/home_in/" + originalHandTrackEnd
        } else if (baseAnim == "home_out/default") {
            handTrack = "tracks/hand/home_out/" + originalHandTrackEnd
        } else if (baseAnim == handAnims.getHomeInAnimations()[0]) {
            handTrack = "tracks/hand/home_in_scene/" + originalHandTrackEnd
        } else if (baseAnim == handAnims.getHomeInAnimations()[1] || baseAnim == handAnims.getHomeInAnimations()[2]) {
            handTrack = "tracks/hand/home_in_direct/" + originalHandTrackEnd
        } else if (baseAnim == handAnims.getStandAnimations()[0] || baseAnim == handAnims.getStandAnimations()[1] || baseAnim == handAnims.getStandAnimations()[2]) {
            handTrack = "tracks/hand/0/" + originalHandTrackEnd
        } else if (baseAnim == ExitAnimations.getNames()[1]) {
            handTrack = "tracks/hand/home_out/hand_carry_right"
        } else if (baseAnim == "rotation/0") {
            handTrack = "tracks/hand/rotation/" + additionalHandTrackEnd
        } else if (baseAnim == "rotation/45") {
            handTrack = "tracks/hand/rotation_45/" + additionalHandTrackEnd
        } else if (baseAnim == "rotation/from_45") {
            handTrack = "tracks/hand/rotation_from_45/" + additionalHandTrackEnd
        } else {
            // Any other body uses the shared prefix mapping, or no hand track if that has none.
            val prefix = resolveTrackPrefix(baseAnim)
            handTrack = if (prefix != null) prefix + originalHandTrackEnd else ""
        }

        return handTrack
    }

    /**
     * Maps a body name to its hand-track folder. walk/X becomes tracks/hand/X/, and an unknown
     * name gives null.
     */
    private fun resolveTrackPrefix(baseAnim: String): String? {
        val handAnims = CharacterAnimations

        if (baseAnim == handAnims.getHomeInAnimations()[0]) {
            return "tracks/hand/home_in_scene/"
        } else if (baseAnim == handAnims.getHomeInAnimations()[1]) {
            return "tracks/hand/home_in_direct/"
        } else if (baseAnim == "rotation/0") {
            return "tracks/hand/rotation/"
        } else if (baseAnim == "rotation/45") {
            return "tracks/hand/rotation_45/"
        } else if (baseAnim == "rotation/from_45") {
            return "tracks/hand/rotation_from_45/"
        } else if (baseAnim.startsWith("walk/")) {
            return "tracks/hand/" + baseAnim.substringAfter("walk/") + "/"
        }

        return null
    }

    /**
     * Maps a body name to its head folder; callers fall back to tracks/head2/0/ on null.
     */
    private fun resolveHeadTrackPrefix(baseAnim: String): String? {
        val handAnims = CharacterAnimations

        if (baseAnim == handAnims.getHomeInAnimations()[0] || baseAnim == handAnims.getHomeInAnimations()[1] || baseAnim == "walk/0") {
            return "tracks/head2/0/"
        } else if (baseAnim == "walk/0_to_45" || baseAnim == "walk/90_to_90" || baseAnim == "walk/45") {
            return "tracks/head2/45/"
        } else if (baseAnim == "walk/45_to_90" || baseAnim == "walk/90") {
            return "tracks/head2/90/"
        } else if (baseAnim == "walk/from_45") {
            return "tracks/head2/from_45/"
        } else if (baseAnim == "walk/from_90") {
            return "tracks/head2/from_90/"
        }

        return null
    }

    private fun isSwapAnimation(name: String): Boolean {
        return name.contains("left_to_right") || name.contains("right_to_left")
    }

    /**
     * Plays head_left or head_right at random; its completion calls this again with immediate
     * false, so looks keep chaining while running. A missing animation is logged only outside the
     * default folder, and track 3 is then cleared. Track 4 is cleared in either case.
     */
    private fun playHeadAnimation(immediate: Boolean) {
        if (!isRunning) return

        val baseAnim: String = getTrackNames()[0]
        var headTrackPrefix: String? = resolveHeadTrackPrefix(baseAnim)
        if (headTrackPrefix == null) {
            headTrackPrefix = "tracks/head2/0/"
        }

        var headAnim = headTrackPrefix + listOf("head_left", "head_right").random()
        if (getSpineObject().state.hasAnimation(headAnim)) {
            // Only the first path segment of the current head name is passed to getHeadBlendTime.
            val headTrackName = getTrackNames()[3].substringBefore('/')
            getSpineObject().state.addEmptyAnimation(3, 0.08f, getHeadBlendTime(headTrackName))
            // Queued behind the current head entry unless immediate.
            val headEntry = super.playTrack(3, headAnim, false, !immediate, false, getHeadBlendTime("head")) ?: return

            headEntry.runOnComplete({ playHeadAnimation(false) })
        } else {
            if (headTrackPrefix != "tracks/head2/0/" && !getSpineObject().state.hasAnimation(headAnim)) {
                severe("=== " + actor.name + ": Head animation not found: " + headAnim)
            }
            super.clearTrack(3, 0.08f)
        }
        super.clearTrack(4, 0.08f)
    }

    /**
     * Chains head animations on track 3. It steps from the current look back to index 1, passing
     * through index 2 when coming from 3. It then moves to a random index 0, 2 or 3, again through
     * 2 for 3, and repeats on completion.
     */
    private fun playHandCarryAnimation() {
        if (!isRunning) return

        val handAnims = CharacterAnimations

        val lookRight = handAnims.getHeadAnimations()[1]
        val nextHeadAnimation = when (getRandom().nextInt(3)) {
            0 -> handAnims.getHeadAnimations()[0]
            1 -> handAnims.getHeadAnimations()[2]
            else -> handAnims.getHeadAnimations()[3]
        }

        val currentHeadAnimation = getTrackNames()[3]

        var headEntry: SpineTrackEntry? = null

        // Example: current index 3 queues 3 (as a transition), 2, then 1. A current value matching
        // none of 0, 2 or 3 queues nothing here.
        if (currentHeadAnimation == handAnims.getHeadAnimations()[0]) {
            super.playTrack(3, lookRight, false, true, false, getHeadBlendTime(currentHeadAnimation))
        } else if (currentHeadAnimation == handAnims.getHeadAnimations()[2]) {
            super.playTrack(3, currentHeadAnimation, false, true, true, getHeadBlendTime(currentHeadAnimation))
            super.playTrack(3, lookRight, false, true, false, 0.0f)
        } else if (currentHeadAnimation == handAnims.getHeadAnimations()[3]) {
            super.playTrack(3, currentHeadAnimation, false, true, true, getHeadBlendTime(currentHeadAnimation))
            super.playTrack(3, handAnims.getHeadAnimations()[2], false, true, true, 0.0f)
            super.playTrack(3, lookRight, false, true, false, 0.0f)
        }

        if (nextHeadAnimation == handAnims.getHeadAnimations()[0]) {
            headEntry = super.playTrack(
                3,
                nextHeadAnimation,
                false,
                true,
                false,
                getHeadBlendTime(lookRight)
            )
        } else if (nextHeadAnimation == handAnims.getHeadAnimations()[2]) {
            headEntry = super.playTrack(
                3,
                nextHeadAnimation,
                false,
                true,
                false,
                getHeadBlendTime(lookRight)
            )
        } else if (nextHeadAnimation == handAnims.getHeadAnimations()[3]) {
            super.playTrack(3, handAnims.getHeadAnimations()[2], false, true, false, getHeadBlendTime(lookRight))
            headEntry = super.playTrack(3, nextHeadAnimation, false, true, false, 0.0f)
        }

        // checkNotNull throws if the final playTrack returned no entry.
        checkNotNull(headEntry).runOnComplete({ playHandCarryAnimation() })
        super.clearTrack(4, 0.08f)
    }

    /**
     * When the countdown expires, setHeadVariation(RANDOM) also nulls targetActor, so the return
     * below ends tracking.
     */
    private fun updateHeadTracking(elapsed: Int) {
        remainingFrames -= elapsed
        if (remainingFrames <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            playHeadAnimation(true)
        }
        val target = targetActor ?: return

        val baseAnim = getTrackNames()[0]
        var prefix = resolveHeadTrackPrefix(baseAnim)
        if (prefix == null) prefix = "tracks/head2/0/"

        var theta = getBodyFacing(getTrackNames()[0])
        // A body facing near 0° is replaced by 30°.
        if (theta.absoluteValue < 1e-06f)
            theta = 30
        val headPos = projectPoint(getContainer().localToGlobal(Vector2(0f, 50f)))
        val toTarget = projectPoint(Vector2(target.worldX, target.worldZ)).sub(headPos).normalize()
        toTarget.getCoords()[0] = toTarget.getCoords()[0] * Direction.sign(getDirection())
        // Degrees from the projected head point (50 units up) to the target, with x mirrored by
        // facing. Example: 22.5° gives headFacing 0.5, so head_left plays at alpha 0.5. −90°
        // clamps to −1, so head_right plays at full alpha.
        val visibleTheta = atan2(toTarget.getCoords()[1], toTarget.getCoords()[0]) * 57.29578f - theta
        val headFacing = min(max(visibleTheta / 45.0f, -1f), 1f)
        val sideIndex = if (headFacing > 0) 0 else 1

        val headTrack = prefix + arrayOf("head_left", "head_right")[sideIndex]

        if (getTrackNames()[4] != headTrack) {
            super.playTrack(4, headTrack, false, false, false, 0.0f)
        }

        getTrackEntries()[4]?.setAlpha(abs(headFacing))
    }

    override fun doStart() {
        super.doStart()
        updateColorTransform()
        // Drops any target set before the start.
        targetActor = null
    }

    override fun doInit() {
        // With flag 1 the actor stays where it is and is shown. Otherwise it is placed at route
        // point 2, 2 units deeper, and hidden.
        if (hasFlag(1)) {
            actor.visible = true
        } else {
            val point = getRoute().findPoint(2)
            if (point != null) {
                actor.worldX = point.getPosition().getCoords()[0]
                actor.worldZ = point.getPosition().getCoords()[1] + 2.0f
            }
            actor.visible = false
        }
        super.doInit()
    }

    override fun doTick(elapsed: Long) {
        super.doTick(elapsed)

        when (getState()) {
            // A missing body entry ends HOME_IN at once. Track time counts only while a home-in
            // animation is playing. On completion the actor is hidden and its depth override is
            // cleared.
            500 -> {
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null) {
                    switchState(3)
                } else {
                    val animationName = trackEntry.animationName

                    val anims = CharacterAnimations.getHomeInAnimations() + getHomeInAnimation().first

                    val trackTime = if (anims.contains(animationName)) trackEntry.trackTime else 0.0f
                    if (trackTime > homeInTime) {
                        actor.pseudoZ = House.getDepth() + 1.0f
                    }
                    if (trackEntry.isComplete) {
                        switchState(3)
                        actor.pseudoZ = Float.NaN
                        actor.visible = false
                    }
                }
            }
            501 -> {
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null) {
                    switchState(3)
                } else {
                    if (trackEntry.trackTime > homeOutTime) {
                        actor.worldZ = House.getEntranceZ()
                        actor.pseudoZ = Float.NaN
                    }
                    val trackDuration = trackEntry.trackDuration
                    // Example: a duration of 2.0 with endMargin 0.1 ends at a track time past 1.9.
                    // An arg of 1 faces direction 1 before state 3.
                    if (trackEntry.isComplete || trackEntry.trackTime > trackDuration - endMargin) {
                        actor.worldZ = House.getEntranceZ()
                        if (getStateArg() == 1) {
                            setDirection(1)
                            resetAnimation()
                        }
                        switchState(3)
                    }
                }
            }
        }

        val baseAnim = getTrackNames()[0]
        val trackHead = canTrackHead(baseAnim)
        if (trackHead) {
            // Only TARGET needs per-tick work; RANDOM and RANDOM_FORWARD chain themselves through
            // completion callbacks.
            when (headVariation) {
                HeadVariation.NONE -> {}
                HeadVariation.RANDOM -> {}
                HeadVariation.RANDOM_FORWARD -> {}
                HeadVariation.TARGET -> {
                    updateHeadTracking(elapsed.toInt())
                }
            }
        } else {
            clearTrack(3, 0.08f)
            clearTrack(4, 0.08f)
        }
    }

    /**
     * Rotation and special animations suppress head tracks.
     */
    protected open fun canTrackHead(baseAnim: String): Boolean {
        return !baseAnim.startsWith("rotation/") && !isSpecialAnimation(baseAnim)
    }

    /**
     * Rules are checked in order and the first match wins. Examples: a hand carry starting or
     * stopping against an empty name gives 0; a carry moving right to left gives 0; a
     * rotation_walk _to_ gives 0.1; head index 3 gives 0, which matches the zero-mix queuing in
     * playHandCarryAnimation.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (isInstantMix()) return 0f

        val curIsCarry: Boolean = cur.startsWith("tracks/hand/")
        val nextIsCarry: Boolean = next.startsWith("tracks/hand/")
        if ((curIsCarry || nextIsCarry) && (cur.isEmpty() || next.isEmpty()) &&
            (cur + next).contains("hand_carry")
        ) return 0f
        if (cur.startsWith("rotation_walk/") && cur.contains("_to_") ||
            next.startsWith("rotation_walk/") && next.contains("_to_")
        ) return 0.1f
        if (cur == "rotation/0" && !next.startsWith("rotation/")) return 0.3f
        if (next.startsWith("home_in/")) return 0.3f
        if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left") ||
            cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")
        ) return 0.0f
        if (next.contains("/hand_carry") || next.contains("/hand_lowered")) return 0.3f
        if (next.contains("home_out/") || next == "home_out") return 0.0f
        if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) return defaultBlend
        val handAnims = CharacterAnimations
        if (handAnims.getHeadAnimations().contains(next)) return if (next == handAnims.getHeadAnimations()[3]) 0.0f else defaultBlend
        return super.getMixDuration(cur, next)
    }
}
