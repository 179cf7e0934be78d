/*
 * Runs a cat actor's state machine on top of ActorExtensions. applyState handles codes of 1000 and
 * above by storing the state, playing a Spine animation and preparing per-state data; smaller
 * codes go to the base class. doTick then advances the current state each tick, by easing
 * velocity, by curves, by a sine arc, or by pulling towards a slot, and most states hand back to
 * state 3 once their track completes. The Z-move states share startPosition, moveOffset and the
 * two curves, which applyState must fill before doTick reads them. Each tick ends with an optional
 * eased Z and a clamp against the area edge.
 */
package app.cat

import app.characters.ActorExtensions
import g7.classifyPoint
import common.Direction
import math.Constants
import q7.Curve
import geom.Transform
import geom.Vector2
import rs.core.logInfo
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Subclasses share the motion tuning set in init; the per-instance variation is drawn at random
 * from 0.9 up to but not including 1.1.
 */
abstract class CatBehavior(actor: SpineActor) :
    ActorExtensions("cat", actor) {
    /**
     * Sets how many seconds doTick keeps easing world Z towards zLerpBase; each tick subtracts dt,
     * and the ease stops once the value reaches zero or below.
     */
    protected fun setZLerpTimeLeft(value: Float) {
        zLerpTimeLeft = value
    }

    private var zLerpTimeLeft: Float = 0f

    /**
     * Sets the Z value that doTick eases towards while zLerpTimeLeft is positive.
     */
    protected fun setZLerpBase(value: Float) {
        zLerpBase = value
    }

    private var zLerpBase: Float = 0f

    /**
     * Assigned only by states 1013 to 1016 and read only by doTick in those same states, so
     * evaluating them in any other state would throw on the uninitialised lateinit.
     */
    private lateinit var zMoveTransformX: Curve
    private lateinit var zMoveTransformZ: Curve
    /**
     * Captured in onActivated from the idle tree pose; attachedPosition reads it, so onActivated
     * must run before any detach or ACTION pull.
     */
    private lateinit var idleBone38Pos: Vector2
    /**
     * Lets setAttachedToSlot ignore repeated requests for the state it is already in.
     */
    private var attachedToSlot = false
    /**
     * Ground-coordinate start of the current Z move; moveOffset is the ground-coordinate
     * displacement, with its X sign adjusted for facing.
     */
    private var startPosition = Vector2()
    private var moveOffset = Vector2()

    /**
     * Indexed directly: state 1012 plays animationNames[subState], so its sub-state must lie in
     * 0..10; states 1013 to 1018 use 4, 5, 7, 8, 9 and 10, and onActivated loops index 1.
     */
    private val animationNames = arrayOf(
        "idle/tree/tree_up",
        "idle/tree/tree_idle",
        "idle/tree/tree_dwn",
        "idle/tree/tree_dwn_turn",
        "walk/transition/0-to-0_tree",
        "walk/transition/0_tree-to-0",
        "idle/tree/tree_up_bird_1a",
        "walk/transition/0_tree_to_0_bench",
        "walk/transition/0_bench_to_0_tree",
        "walk/transition/0_bench-to-0_backyard_no",
        "walk/transition/0_backyard-to-0_bench_no",
    )

    init {
        setBaseScale(1f)
        setWalkSpeed(60f)
        setRunSpeed(200f)
        setSpeedMode(ActorExtensions.MotionMode.BY_ANIMATION)
        setAnimationTimeScale(1f)
        setMixDuration(0.55f)
        setTurnMixDuration(0.4f)
        setVariation(Random.nextFloat() * 0.2f + 0.9f)
        setAcceleration(2f)
        setDeceleration(10f)
    }

    /**
     * Adds the entries at indexes 0, 2 and 3 to the parent's extra animation set.
     */
    override val extraAnimationNames: Set<String>
        get() = super.extraAnimationNames + setOf(
            animationNames[0],
            animationNames[2],
            animationNames[3],
        )

    /**
     * Codes below 1000 return right after the base call, so this class never stores them as its
     * own current state.
     */
    override fun applyState(state: Int, arg: Int) {
        if (isDebug()) {
            logInfo("===" + displayActor.getName() + ".setState(${getStateName(state)}, $arg)")
        }
        if (state < 1000) {
            super.applyState(state, arg)
            return
        }
        // State and sub-state are stored first because branches below, and doTick later, read them
        // back through the getters.
        setCurrentState(state)
        setCurrentSubState(arg)
        when (getCurrentState()) {
            1002 -> {
                displayActor.setVisible(true)
                startRun()
                playAnimation(0, "run/start", false, false)
            }
            1001 -> {
                playAnimation(0, "run/stop", false, true)
                stopRun()
            }
            1000 -> {
                // Integer mapping of facing to 0 or 1: a sign of -1 gives 0 and a sign of 1 gives
                // 1. If arg already equals it, no turn is needed and state 3 follows at once;
                // otherwise the turn plays and doTick flips direction when it completes.
                if (arg == ((Direction.sign(getDirection()) + 1) / 2)) {
                    applyState(3)
                } else {
                    displayActor.setVisible(true)
                    playAnimation(0, "${getGait()}/turn", false)
                }
            }
            1003 -> {
                playAnimation(0, "idle/seat", false, true)
            }
            1004 -> {
                playAnimation(0, "idle/jumping_butterfly", false, true)
            }
            1005 -> {
                playAnimation(0, "idle/lies_down", false, true)
            }
            1006 -> {
                playAnimation(0, "idle/rises", false, true)
                // Velocity is zeroed so the rise starts from rest rather than carrying earlier
                // motion.
                val velocity = getVelocity()
                velocity.values()[0] = 0f
                velocity.values()[1] = 0f
                velocity.values()[2] = 0f
            }
            1007 -> {
                playAnimation(0, "idle/rubs", false, true)
            }
            1008 -> {
                playAnimation(0, "idle/shakes_off", false, true)
            }
            1009 -> {
                playAnimation(0, "idle/stretching", false, true)
            }
            1010 -> {
                playAnimation(0, "idle/turn_back_and_back", false, true)
            }
            1011 -> {
                playAnimation(0, "idle/yawns_in_profile", false, true)
            }
            1012 -> {
                displayActor.setVisible(true)
                // Sub-state 1 attaches the skeleton to the host slot and 2 detaches it; 0 only
                // repeats the visibility call.
                playAnimation(0, animationNames[getCurrentSubState()], false)
                when (getCurrentSubState()) {
                    0 -> displayActor.setVisible(true)
                    1 -> setAttachedToSlot(true)
                    2 -> setAttachedToSlot(false)
                }
            }
            1013 -> {
                displayActor.setVisible(true)
                setDirection(1)
                applyDirection()
                // The track duration is needed to turn frame numbers into curve keys, so a missing
                // track entry throws here rather than later in doTick.
                val trackEntry = checkNotNull(playAnimation(0, animationNames[4], false))
                val duration = trackEntry.getTrackDuration()
                // Z moves record the start in ground coordinates so doTick can interpolate against
                // moveOffset.
                startPosition = toGroundCoords(displayActor.getWorldPositionXZ())
                // Offset runs from area point 5 shifted 160 units in X to point 8; its X is then
                // multiplied by the negated facing sign.
                moveOffset = toGroundCoords(getArea().getPoint(8).copy()).sub(
                    toGroundCoords(getArea().getPoint(5).copy().add(Vector2(160f, 0f)))
                )
                moveOffset.values()[0] *= -Direction.sign(getDirection())
                // Curve keys are fractions of the track, animation frames at 30 fps
                val startTime = 52 / 30f / duration
                zMoveTransformX = Curve(Vector2(startTime, 0.35f), Vector2(201 / 30f / duration, 0.9f))
                zMoveTransformZ = Curve(Vector2(startTime, 0f), Vector2(211 / 30f / duration, 1f))
            }
            1014 -> {
                displayActor.setVisible(true)
                setDirection(2)
                applyDirection()
                val trackEntry = checkNotNull(playAnimation(0, animationNames[5], false))
                val duration = trackEntry.getTrackDuration()
                startPosition = toGroundCoords(displayActor.getWorldPositionXZ())
                moveOffset = toGroundCoords(getArea().getPoint(5).copy().add(Vector2(130f, 0f))).sub(
                    toGroundCoords(getArea().getPoint(8).copy())
                )
                moveOffset.values()[0] *= Direction.sign(getDirection())
                val startTime = 52 / 30f / duration
                // Same timing as 1013, but the sideways curve starts at 0.3 instead of 0.35 and
                // the offset runs the opposite way with an unnegated sign.
                zMoveTransformX = Curve(Vector2(startTime, 0.3f), Vector2(201 / 30f / duration, 0.9f))
                zMoveTransformZ = Curve(Vector2(startTime, 0f), Vector2(211 / 30f / duration, 1f))
            }
            1015 -> {
                displayActor.setVisible(true)
                setDirection(2)
                applyDirection()
                val trackEntry = checkNotNull(playAnimation(0, animationNames[7], false))
                val duration = trackEntry.getTrackDuration()
                startPosition = toGroundCoords(displayActor.getWorldPositionXZ())
                moveOffset = toGroundCoords(getArea().getPoint(9).copy().add(Vector2(90f, 0f))).sub(
                    toGroundCoords(getArea().getPoint(8).copy())
                )
                moveOffset.values()[0] *= Direction.sign(getDirection())
                // The bench transitions use frames 49, 196 and 206 instead of 52, 201 and 211.
                val startTime = 49 / 30f / duration
                zMoveTransformX = Curve(Vector2(startTime, 0.35f), Vector2(196 / 30f / duration, 0.9f))
                zMoveTransformZ = Curve(Vector2(startTime, 0f), Vector2(206 / 30f / duration, 1f))
            }
            1016 -> {
                displayActor.setVisible(true)
                setDirection(1)
                applyDirection()
                val trackEntry = checkNotNull(playAnimation(0, animationNames[8], false))
                val duration = trackEntry.getTrackDuration()
                startPosition = toGroundCoords(displayActor.getWorldPositionXZ())
                moveOffset = toGroundCoords(getArea().getPoint(8).copy()).sub(
                    toGroundCoords(getArea().getPoint(9).copy().add(Vector2(90f, 0f)))
                )
                moveOffset.values()[0] *= -Direction.sign(getDirection())
                val startTime = 49 / 30f / duration
                zMoveTransformX = Curve(Vector2(startTime, 0.35f), Vector2(196 / 30f / duration, 0.9f))
                zMoveTransformZ = Curve(Vector2(startTime, 0f), Vector2(206 / 30f / duration, 1f))
            }
            1017 -> {
                displayActor.setVisible(true)
                playAnimation(0, animationNames[9], false)
                // No curves are set for 1017 and 1018. doTick drives them with a sine arc
                // instead.
                startPosition = toGroundCoords(displayActor.getWorldPositionXZ())
                // doTick reads only the second component of this offset for 1017 and 1018; their X
                // swings by at most 50 units around the start.
                moveOffset = toGroundCoords(getArea().getPoint(15).copy()).sub(
                    toGroundCoords(getArea().getPoint(9).copy())
                )
                moveOffset.values()[0] *= Direction.sign(getDirection())
            }
            1018 -> {
                displayActor.setVisible(true)
                playAnimation(0, animationNames[10], false)
                startPosition = toGroundCoords(displayActor.getWorldPositionXZ())
                moveOffset = toGroundCoords(getArea().getPoint(9).copy()).sub(
                    toGroundCoords(getArea().getPoint(15).copy())
                )
                moveOffset.values()[0] *= Direction.sign(getDirection())
            }
        }
    }

    /**
     * Only two walk animations yield a transition: from_45 when not turning, and 45 when turning;
     * any other name gives null.
     */
    override fun getWalkTransitionAnim(walkAnim: String, turning: Boolean): String? {
        return when (walkAnim) {
            "walk/from_45" -> if (turning) null else "${getGait()}/from_45_to_from_90"
            "walk/45" -> if (turning) "${getGait()}/45_to_90" else null
            else -> null
        }
    }

    /**
     * Speed comes from the progress of track 0 through its duration, and is 0 when no track or
     * name exists. Names matched in the when that don't return fall through to full speed.
     */
    override val moveSpeedFactor: Float
        get() {
            val current = getSpine().getState().getCurrent(0)
            if (current != null) {
                val name = current.getAnimationName()
                if (name != null) {
                    val time = current.getTrackTime() / current.getTrackDuration()
                    val speed = getBaseSpeed() * getSpeedFactor()
                    when (name) {
                        "walk/stop" -> if (time >= 0.75f) return 0f
                        "run/end" -> return speed
                        "idle/rubs" -> return if (time <= 0.5f) 0f else Constants.normalize(time, 0.5f, 1f) * speed

                        "idle/shakes_off" -> if (time <= 0.75f) return 0f
                        "idle/turn_back_and_back" -> if (time <= 0.8f) return 0f
                        else -> return super.moveSpeedFactor
                    }
                    return speed
                }
            }
            return 0f
        }

    /**
     * No turn animation when both angles are non-zero and differ by under 90, e.g. 45 and 90; an
     * angle of 0 on either side always forces the gait's turn.
     */
    override fun getTurnAnimations(cur: String, next: String): Array<String>? {
        val curDir = getAnimationAngle(cur)
        val nextDir = getAnimationAngle(next)
        return if (curDir != 0 && nextDir != 0 && abs(curDir - nextDir) < 90) null else arrayOf("${getGait()}/turn")
    }

    /**
     * The first matching rule wins, so order matters: walk/0 to walk/turn gets 0.1 before the
     * "/turn" rule, and a next name in the idle set gets 0.4 before the later 0.25 rules, which
     * therefore only apply to idle names outside that set; idle/rubs to walk/0 must also stay
     * above the general idle to walk/0 rule.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if ((cur == "walk/0" && next == "walk/turn") || (cur == "run/0" && next == "run/turn")) return 0.1f
        if (cur.endsWith("/turn")) return 0f
        if (getIdleAnimations().contains(next)) return 0.4f
        if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
        if (cur == "walk/stop" && (next.startsWith("idle/"))) return 0.4f
        if (cur == "walk/0" && next.startsWith(
                "idle/"
            )
        ) return 0.25f
        if (cur == "idle/rubs" && next == "walk/0") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
        if (next == animationNames[2]) return 0f
        return super.getTransitionDuration(cur, next)
    }

    /**
     * Detaches the skeleton from the host slot after the base deactivation.
     */
    override fun onDeactivated() {
        super.onDeactivated()
        setAttachedToSlot(false)
    }

    /**
     * The hidden actor is posed in the idle tree loop and updated with zero time so bone38
     * reflects that pose before its position is captured; super runs only after the capture.
     */
    override fun onActivated() {
        displayActor.setVisible(false)
        getSpine().getState().setAnimation(0, animationNames[1], true)
        getSpine().update(0f)
        idleBone38Pos = getSkeleton().getBonePosition("bone38")
        super.onActivated()
    }

    override fun doTick(timeMs: Long) {
        super.doTick(timeMs)

        // Milliseconds to seconds, e.g. 16 ms gives dt = 0.016.
        val dt = timeMs * 0.001f
        val state = getCurrentState()
        when (state) {
            1000 -> {
                // Brakes towards zero while the turn plays; a missing or complete track flips
                // facing, resets velocity and seeds X with speed times the new sign over the speed
                // scale, scaled again by the speed factor for the walk gait.
                approachVelocity3d(Transform(0f), 4f, dt)
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    setDirection(Direction.flip(getDirection()))
                    val velocity = getVelocity()
                    velocity.values()[0] = 0f
                    velocity.values()[1] = 0f
                    velocity.values()[2] = 0f
                    val newVelocity = getVelocity()
                    newVelocity.values()[0] = getSpeed() * Direction.sign(getDirection()) / getSpeedScale()
                    if (getGait() == "walk") {
                        val walkVelocity = getVelocity()
                        walkVelocity.values()[0] = walkVelocity.values()[0] * getSpeedFactor()
                    }
                    applyDirection()
                    applyState(3)
                }
            }
            1001 -> {
                // Direction 2 maps to +1 on X and any other value to -1.
                val dir = if (getDirection() == 2) 1f else -1f
                approachVelocity(Vector2(dir * getSpeed(), 0f), 4f, dt)
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    applyState(3)
                }
            }
            1002 -> {
                val dir = if (getDirection() == 2) 1f else -1f
                // Starting a run eases towards speed at rate 2, half the rate used when stopping.
                approachVelocity(Vector2(dir * getSpeed(), 0f), 2f, dt)
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    applyState(3)
                }
            }
            1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011 -> {
                val dir = if (getDirection() == 2) 1f else -1f
                // While the idle animation reports no speed, velocity brakes at rate 4; once it
                // reports speed, it follows at the speed scale rate.
                val speed = moveSpeedFactor
                val rate = if (speed > 0f) getSpeedScale() else 4f
                approachVelocity(Vector2(speed * dir, 0f), rate, dt)
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    applyState(3)
                }
            }
            1012 -> {
                val subState = getCurrentSubState()
                if (subState == 0) {
                    // Pull the actor towards the attachment point, faster as the animation progresses
                    val trackEntry = checkNotNull(getTrackEntries()[0])
                    val t = trackEntry.getTrackTime() / trackEntry.getTrackDuration() % 1f
                    // k is t to the fourth power: at t = 0.5 each tick closes 6.25% of the
                    // remaining gap, and near t = 1 it nearly snaps onto the target, which
                    // combines attachedPosition with the second coordinate of area point 8.
                    val k = t * (t * t * t)
                    val target = Transform(attachedPosition, getArea().getPoint(8).copy().values()[1])
                    val position = displayActor.getWorldPosition()
                    val delta = Transform(
                        target.values()[0] - position.values()[0],
                        target.values()[1] - position.values()[1],
                        target.values()[2] - position.values()[2],
                    )
                    val step = Transform(delta.values()[0] * k, delta.values()[1] * k, delta.values()[2] * k)
                    displayActor.setWorldPosition(
                        Transform(
                            position.values()[0] + step.values()[0],
                            position.values()[1] + step.values()[1],
                            position.values()[2] + step.values()[2],
                        )
                    )
                    // Velocity is scaled by 0.7 each tick so leftover motion dies out during the
                    // pull.
                    val velocity = getVelocity()
                    setVelocity(
                        Transform(velocity.values()[0] * 0.7f, velocity.values()[1] * 0.7f, velocity.values()[2] * 0.7f)
                    )
                } else if (subState == 2) {
                    // Ease back onto the ground point
                    val target = getArea().getPoint(8).copy()
                    // Decay e^-dt, about 0.984 at dt 0.016, closes roughly 1.6% of the X and Z gap
                    // per tick while Y shrinks towards 0.
                    val decay = Math.exp((-dt).toDouble()).toFloat()
                    val worldX = displayActor.getWorldX()
                    displayActor.setWorldX(target.values()[0] + (worldX - target.values()[0]) * decay)
                    displayActor.setWorldY(displayActor.getWorldY() * decay)
                    val worldZ = displayActor.getWorldZ()
                    displayActor.setWorldZ(target.values()[1] + (worldZ - target.values()[1]) * decay)
                }
                // The callback passed to updateAction flips facing when the sub-state is 2 or 6.
                updateAction(0, dt) {
                    val currentSubState = getCurrentSubState()
                    if (currentSubState == 2 || currentSubState == 6) {
                        setDirection(Direction.flip(getDirection()))
                        applyDirection()
                    }
                }
            }
            1013, 1014, 1015, 1016 -> {
                // Z is set first by interpolating in projected space between the projected start
                // and end depths; X is then computed in ground space and projected at that new Z,
                // so the two steps can't be swapped.
                val trackEntry = checkNotNull(getTrackEntries()[0])
                if (trackEntry.isComplete()) {
                    applyState(3)
                } else {
                    val projector = getStage().getProjector()
                    val t = trackEntry.getTrackTime() / trackEntry.getTrackDuration() % 1f
                    val zY = zMoveTransformZ.evaluate(t)
                    displayActor.setWorldZ(
                        projector.projectZ(startPosition.values()[1]) + (projector.projectZ(startPosition.values()[1] + moveOffset.values()[1]) - projector.projectZ(
                            startPosition.values()[1]
                        )) * zY
                    )
                    val xY = zMoveTransformX.evaluate(t)
                    val moveX = startPosition.values()[0] + moveOffset.values()[0] * xY
                    displayActor.setWorldX(projector.projectX(moveX, displayActor.getWorldZ()))
                }
            }
            1017, 1018 -> {
                // On completion facing flips and velocity is reset and seeded like the end of a
                // turn before state 3.
                val trackEntry = checkNotNull(getTrackEntries()[0])
                if (trackEntry.isComplete()) {
                    setDirection(Direction.flip(getDirection()))
                    applyDirection()
                    val velocity = getVelocity()
                    velocity.values()[0] = 0f
                    velocity.values()[1] = 0f
                    velocity.values()[2] = 0f
                    val newVelocity = getVelocity()
                    newVelocity.values()[0] = getSpeed() * Direction.sign(getDirection()) / getSpeedScale()
                    applyState(3)
                } else {
                    val projector = getStage().getProjector()
                    val t = trackEntry.getTrackTime() / trackEntry.getTrackDuration() % 1f
                    // Half a sine arc sideways while Z follows a smoothstep
                    val angle = t * PI
                    // l rises from 0 to 1 along half a cosine, then smoothstep gives zY; at t =
                    // 0.25, l ≈ 0.146 and zY ≈ 0.058, while at t = 0.5 both are 0.5 and the
                    // sideways swing peaks at 50.
                    val l = 0.5f - cos(angle).toFloat() * 0.5f
                    val zY = l * l * (3 - 2 * l)
                    displayActor.setWorldZ(
                        projector.projectZ(startPosition.values()[1]) + (projector.projectZ(startPosition.values()[1] + moveOffset.values()[1]) - projector.projectZ(
                            startPosition.values()[1]
                        )) * zY
                    )
                    val moveX = startPosition.values()[0] + sin(angle).toFloat() * 50f * Direction.sign(getDirection())
                    displayActor.setWorldX(projector.projectX(moveX, displayActor.getWorldZ()))
                }
            }

            else -> {}
        }

        // Exponentially ease Z towards zLerpBase while the timer runs
        if (zLerpTimeLeft > 0f) {
            // Runs after the state logic, so it overrides any Z set above; factor e^-2dt is about
            // 0.968 at dt 0.016.
            zLerpTimeLeft -= dt
            displayActor.setWorldZ(
                zLerpBase + (displayActor.getWorldZ() - zLerpBase) * Math.exp((dt * -2).toDouble()).toFloat()
            )
        }
        // Applied last each tick so no earlier step can leave Z past the area edge.
        clampWorldZ()
    }

    /**
     * Supplies readable names for the debug log in applyState; codes without a name here go to the
     * base class.
     */
    override fun getStateName(state: Int): String {
        val stateName = when (state) {
            1000 -> "TURN"
            1001 -> "STOP_RUN"
            1002 -> "START_RUN"
            1003 -> "SIT"
            1004 -> "BUTTERFLY"
            1005 -> "LIE"
            1006 -> "GETUP"
            1007 -> "RUBS"
            1008 -> "SHAKE"
            1009 -> "STRETCH"
            1010 -> "LOOK_BACK"
            1011 -> "YAWN"
            1012 -> "ACTION"
            1013 -> "ZMOVE_TO_1"
            1014 -> "ZMOVE_FROM_1"
            1015 -> "ZMOVE_TO_BENCH"
            1016 -> "ZMOVE_FROM_BENCH"
            1017 -> "ZMOVE_TO_BACKYARD"
            1018 -> "ZMOVE_FROM_BACKYARD"
            else -> null
        }
        return stateName ?: super.getStateName(state)
    }

    /**
     * Attachment offset: bone38 world position plus (5, -8), scaled by the host spine actor's
     * scale.
     */
    private val slotOffset: Vector2
        get() {
            var offset = Vector2(5f, -8f)
            val skeleton = getSkeleton()
            val skeletonBone = skeleton.findBone("bone38")
            val boneWorldTransform = skeletonBone.getWorldPosition()
            offset = boneWorldTransform.add(offset)
            val offsetScale = getHost().getSpineActor().getScale()
            offset = offset.mul(offsetScale)
            return offset
        }

    /**
     * The slot position minus the idle bone38 position, with that X mirrored by the skeleton's
     * facing sign, plus (4, -14); needs idleBone38Pos from onActivated.
     */
    private val attachedPosition: Vector2
        get() {
            val offset = Vector2(4f, -14f)
            val slotPosition = getHost().getSpineActor().getSlotPosition("cat")
            val bonePosition = idleBone38Pos.copy()
            bonePosition.values()[0] *= Direction.sign(getSkeleton().getDirection())
            val position = slotPosition.sub(bonePosition)
            return position.add(offset)
        }

    /**
     * The flag changes before the spine object lookup, so a detach with no spine object still
     * clears it and returns early.
     */
    private fun setAttachedToSlot(attach: Boolean) {
        if (attach == attachedToSlot) return
        attachedToSlot = attach
        // Attaching needs the host's spine object and throws if it is absent; once the village has taken the tree away, no slot is left to clear.
        val spineObject = requireNotNull(getHost().getSpineObject() ?: if (attach) null else return)
        if (attach) {
            val slotOffset = slotOffset
            // Scale passed to the slot is the negated ratio of the actor's scale to the host
            // container's scale.
            val scale = -displayActor.getScale() / getHost().getContainer().getScale()
            spineObject.attachSkeletonToSlot(
                "cat",
                "cat",
                0f,
                scale,
                0f, 0f, 0f, slotOffset.values()[0], slotOffset.values()[1], 0f,
                true, getSpine()
            )
            // The actor is hidden while its skeleton is drawn in the host slot.
            displayActor.setVisible(false)
        } else {
            // A disposed actor is not moved or shown, but the slot is still cleared.
            if (!displayActor.isDisposed()) {
                displayActor.setWorldPositionXY(attachedPosition)
                displayActor.setVisible(true)
            }
            spineObject.removeSkeletonFromSlot("cat")
        }
    }

    /**
     * Acts only when classifyPoint returns 2 and the closest edge point's second coordinate is at
     * least 0.1; world Z is then capped at that value.
     */
    private fun clampWorldZ() {
        val groundPosition = getGroundPosition()
        if (getArea().classifyPoint(groundPosition) != 2) return
        val edgePoint = getArea().closestPoint(groundPosition)
        if (edgePoint.values()[1] < 0.1f) return
        displayActor.setWorldZ(min(displayActor.getWorldZ(), edgePoint.values()[1]))
    }

    companion object
}
