/*
 * Drives a grandpa Spine actor through a scripted fitness routine: press-ups, planks, exercises,
 * wheel, sit-ups, moonwalk, headstand and lotus poses. applyAppearance picks a spot, skin and
 * routine, then queues state ids through addState and scheduleState. Later enterState plays the
 * clip for each state and updateFrame advances it. Ids of 2000 and above are handled here and
 * lower ids go to GrandpaScene. The moonwalk states share startPosition and trackMoonwalk, so the
 * right-hand moonwalk (2014) must run before the left-hand one (2015).
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import util.Clock
import debug.DebugFlags
import geom.Vector2
import app.mood.Mood
import kotlin.random.Random
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaWorkout private constructor(controller: SceneController, actor: SpineActor, workoutType: Int, mood: Mood, startSpot: Int = 0) : GrandpaScene("grandpa_workout", controller, actor, startSpot, null) {
    /**
     * Set by states 2014 and 2015 and read by updateFrame in those same states, so it is never
     * touched before one of them has run.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Only the value "autumn" changes behaviour: it selects a fixed spot, the flower skin and the
     * short finish sequence.
     */
    private var variant: String? = null
    /**
     * Actor position captured when the rightward moonwalk starts, reused as the end point of the
     * leftward one.
     */
    private var startPosition = Vector2()
    /**
     * Playback speed for the fitness clips listed in getAnimSpeed, recomputed every frame.
     */
    private var animSpeedFactor = 1.0F
    private val workoutType: Int
    private val mood: Mood
    /**
     * Indexed by position throughout the class, so reordering entries changes which clip each
     * state plays. State 2024 indexes it directly by its argument.
     */
    private val animNames = arrayOf<String>("fitness/wheel/wheel_idle", "fitness/wheel/wheel_start", "fitness/wheel/wheel_finish", "fitness/lotos_face_finish", "mini_scene/sweat", "fitness/headstand", "fitness/workout_1", "fitness/workout_2", "fitness/workout_3", "fitness/workout_4", "fitness/press_finish", "fitness/workout_plank_finish", "fitness/slopes", "fitness/sit_up1", "fitness/moon_walk", "fitness/press_start", "fitness/workout_plank_start", "fitness/breath_after_workout", "fitness/lotos_position_start", "fitness/lotos_position_idle", "fitness/lotos_position_finish", "fitness/lotos_face_start", "fitness/lotos_face_idle", "fitness/lotos_face_idle_levetation")

    /**
     * Routes every state change through enterState so ids 2000 and above are handled here before
     * falling back to the superclass.
     */
    override fun setState(state: Int, arg: Int) {
        enterState(state, arg)
    }

    /**
     * Records the id and argument first, so stateIndex() inside the branches returns arg. Most
     * starting clips also zero the transform's x and z so the clip plays from the actor's own
     * position. Continuation clips (idles, finishes, repeats) pass a fourth true argument and keep
     * the transform.
     */
    private fun enterState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLoggingEnabled()) {
            log("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        }
        if (state >= 2000) {
            setStateId(state)
            setStateIndex(arg)
            when (state) {
                2000 -> {
                    playAnimation(0, animNames[15], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2001 -> playAnimation(0, animNames[10], false, true)
                2002 -> playAnimation(0, "fitness/press_anmation", false, true)
                2003 -> {
                    playAnimation(0, animNames[17], false, true)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2004 -> {
                    playAnimation(0, animNames[16], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2005 -> playAnimation(0, "fitness/workout_plank_idle", false, true)
                2006 -> playAnimation(0, animNames[11], false, true)
                2007 -> {
                    playAnimation(0, animNames[6], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2008 -> {
                    playAnimation(0, animNames[7], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2009 -> {
                    playAnimation(0, animNames[8], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2010 -> {
                    playAnimation(0, animNames[9], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2011 -> {
                    playAnimation(0, animNames[12], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2012 -> {
                    // Zeroed before the clip is queued, unlike the other branches; the wheel plays
                    // a start, N idles, then a finish.
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                    playAnimation(0, animNames[1], false)
                    // The state argument is the number of wheel repetitions
                    var abs = Math.abs(stateIndex())
                    while (true) {
                        if (abs <= 0) {
                            break
                        }
                        playAnimation(0, animNames[0], false, true)
                        abs -= 1
                    }
                    playAnimation(0, animNames[2], false, true)
                }
                2013 -> {
                    playAnimation(0, animNames[13], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2014 -> {
                    // Stored so updateFrame can interpolate worldX over the clip and 2015 can walk
                    // back to the same place.
                    startPosition = currentPosition()
                    trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false))
                    val rotation = playAnimation(0, "rotation/0", false, true)
                    if (rotation != null) {
                        // When the rotation finishes, the actor is turned to direction 2 and sent
                        // to state 3.
                        rotation.runOnComplete { onMoonwalkRightComplete(this) }
                    }
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2015 -> {
                    // Does not refresh startPosition, so it returns to wherever 2014 began.
                    trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false, true))
                    val rotation = playAnimation(0, "rotation/0", false, true)
                    if (rotation != null) {
                        rotation.runOnComplete { onMoonwalkLeftComplete(this) }
                    }
                }
                2016 -> {
                    playAnimation(0, animNames[18], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2017 -> playAnimation(0, animNames[19], false, true)
                2018 -> playAnimation(0, animNames[20], false, true)
                2019 -> {
                    playAnimation(0, animNames[21], false)
                    transform().position()[0] = 0f
                    transform().position()[2] = 0f
                }
                2020 -> playAnimation(0, animNames[22], false, true)
                2021 -> playAnimation(0, animNames[23], false, true)
                2022 -> playAnimation(0, animNames[3], false, true)
                2023 -> playAnimation(0, animNames[5], false)
                // Plays animNames[arg] directly. The routines use arg 4, the sweat clip, as a
                // pause between exercises.
                2024 -> playAnimation(0, animNames[stateIndex()], false)
            }
        } else {
            super.setState(state, arg)
        }
    }

    override fun updateFrame(deltaMs: Long) {
        super.updateFrame(deltaMs)
        // Speed is the inverse of duration(); for example, a duration of 2 gives 0.5.
        animSpeedFactor = 1.0f / duration()
        val seconds = deltaMs.toFloat() / 1000.0f
        when (stateId()) {
            // Moonwalk moves the actor 70 units along X in step with the track progress
            2014 -> {
                val end = startPosition.plus(Vector2(70.0f, 0.0f))
                val trackTime = trackMoonwalk.trackTime
                val progress = Math.min(Math.max(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0.0f), 1.0f)
                val startX = startPosition.toArray()[0]
                actor.worldX = startX + (end.toArray()[0] - startX) * progress
            }
            // Mirror of 2014: worldX moves from startX + 70 back to startX as progress goes 0 to
            // 1.
            2015 -> {
                val end = startPosition.plus(Vector2(70.0f, 0.0f))
                val trackTime = trackMoonwalk.trackTime
                val progress = Math.min(Math.max(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0.0f), 1.0f)
                val endX = end.toArray()[0]
                actor.worldX = endX + (startPosition.toArray()[0] - endX) * progress
            }
            // Every other state from this class advances track 0 by the frame's seconds, while the
            // moonwalk states only set worldX. Ids below 2000 get nothing beyond
            // super.updateFrame.
            2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2016, 2017, 2018, 2019, 2020, 2021, 2022, 2023, 2024 -> {
                updateTrack(0, seconds)
            }
        }
    }

    /**
     * Overrides the base behaviour with no action, so clearMotion calls leave this scene's motion
     * untouched.
     */
    override fun clearMotion() {
    }

    /**
     * Wheel with zero idle repetitions, then slopes; used only for the autumn variant.
     */
    private fun playFinishSequence() {
        addState(2012, 0)
        addState(2011, 0)
    }

    /**
     * Each of the four exercises runs once in random order, each preceded by state 502 with a
     * random 0 or 1 argument. From the second exercise on, a sweat pause follows with chance 0.6,
     * since nextFloat() must exceed 0.4. The routine ends by scheduling breathing (2003).
     */
    private fun playWorkoutSequence() {
        for ((index, value) in (0..3).shuffled().withIndex()) {
            if (value == 0) {
                addState(502, random().nextInt(2))
                addState(2007, 0)
            } else if (value == 1) {
                addState(502, random().nextInt(2))
                addState(2008, 0)
            } else if (value == 2) {
                addState(502, random().nextInt(2))
                addState(2009, 0)
            } else if (value == 3) {
                addState(502, random().nextInt(2))
                addState(2010, 0)
            }
            // Occasional sweat pause between exercises
            if (index >= 1 && random().nextFloat() > 0.4f) {
                addState(2024, 4)
            }
        }
        scheduleState(2003)
    }

    /**
     * Seeded from the clock rather than using random(), so each call gets a fresh sequence. All
     * seven blocks run once in shuffled order.
     */
    private fun playRandomWorkout() {
        val random = Random(Clock.now())
        for ((index, value) in (0..6).shuffled().withIndex()) {
            when (value) {
                0 -> {
                    addState(502, random.nextInt(2))
                    addState(2000, 0)
                    // nextInt(3, 7) excludes the upper bound, giving 3 to 6 presses between start
                    // and stop.
                    val presses = random.nextInt(3, 7)
                    for (i in 0 until presses) {
                        addState(2002, 0)
                    }
                    addState(2001, 0)
                }
                1 -> {
                    addState(502, random.nextInt(2))
                    addState(2004, 0)
                    // 2 to 5 plank idles between plank start and plank stop.
                    val plankIdles = random.nextInt(2, 6)
                    for (i in 0 until plankIdles) {
                        addState(2005, 0)
                    }
                    addState(2006, 0)
                }
                2 -> {
                    addState(502, random.nextInt(2))
                    addState(2011, 0)
                }
                3 -> {
                    // The wheel runs twice with the same 1 or 2 repetitions, after 502 with
                    // argument 1 and then 0.
                    val repetitions = random.nextInt(1, 3)
                    addState(502, 1)
                    addState(2012, repetitions)
                    addState(502, 0)
                    addState(2012, repetitions)
                }
                4 -> {
                    addState(502, random.nextInt(2))
                    addState(2013, 0)
                }
                5 -> {
                    // Rightward moonwalk is queued before the leftward one, which depends on
                    // startPosition set by the first.
                    addState(502, 0)
                    addState(2014, 0)
                    addState(2015, 0)
                }
                6 -> {
                    addState(502, random.nextInt(2))
                    addState(2023, 0)
                }
            }
            if (index >= 1 && random.nextFloat() > 0.4f) {
                addState(2024, 4)
            }
        }
        scheduleState(2003)
    }

    /**
     * The lotus clips and lotos_face_finish are refused here before the superclass gets a say.
     */
    override fun canPlayAnim(baseAnim: String): Boolean {
        if (listOf(animNames[3], animNames[18], animNames[19], animNames[20], animNames[21], animNames[22], animNames[23]).contains(baseAnim)) {
            return false
        }
        return super.canPlayAnim(baseAnim)
    }

    /**
     * Any name from animNames resolves to "rotation/0"; other names use the superclass rule.
     */
    override fun resolveAnimName(walkAnim: String, turning: Boolean): String {
        return if (!animNames.contains(walkAnim)) {
            super.resolveAnimName(walkAnim, turning)
        } else {
            "rotation/0"
        }
    }

    /**
     * Names for ids 2000 to 2023, used by the debug log in enterState. 2024 and lower ids use the
     * superclass names.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "START_PRESS"
            2001 -> "STOP_PRESS"
            2002 -> "PRESS"
            2003 -> "BREATH"
            2004 -> "PLANK_START"
            2005 -> "PLANK_IDLE"
            2006 -> "PLANK_STOP"
            2007 -> "WORKOUT1"
            2008 -> "WORKOUT2"
            2009 -> "WORKOUT3"
            2010 -> "WORKOUT4"
            2011 -> "SLOPES"
            2012 -> "WHEEL"
            2013 -> "SIT_UP"
            2014 -> "MOONWALK_R"
            2015 -> "MOONWALK_L"
            2016 -> "LOTOS1_START"
            2017 -> "LOTOS1_IDLE"
            2018 -> "LOTOS1_STOP"
            2019 -> "LOTOS2_START"
            2020 -> "LOTOS2_IDLE"
            2021 -> "LOTOS2_FLY"
            2022 -> "LOTOS2_STOP"
            2023 -> "HEADSTAND"
            else -> super.getStateName(state)
        }
    }

    /**
     * Picks the spot and offset, queues skin and placement states, then queues the routine for
     * workoutType. Anything other than 0, 1 or 2 queues no routine.
     */
    override fun applyAppearance() {
        var offset: Vector2 = Vector2(0.0f)
        // Only workoutType 2 can land on spot 8, with a one-in-two chance.
        val toSpot8 = workoutType == 2 && random().nextInt(2) == 0
        val spot: Int
        if (variant == "autumn") {
            // A quarter of the way between spots 0 and 2, at x = 0
            val sum = points().at(0).copy().add(points().at(2).copy())
            offset = sum.scale(0.25f)
            offset.toArray()[0] = 0.0f
            spot = 0
        } else if (toSpot8) {
            spot = 8
        } else if (random().nextInt(2) == 0) {
            spot = 9
        } else {
            // Scale in 0.2 to 0.5, so spot 0 gets an offset between a fifth and a half of the
            // summed points. Spots 8 and 9 keep a zero offset.
            val scale = (random().nextFloat() * 0.3f) + 0.2f
            val sum = points().at(0).copy().add(points().at(2).copy())
            offset = sum.scale(scale)
            spot = 0
        }
        addState(1001, 0)
        // The autumn variant sets the skin directly; otherwise the mood's type selects state 1003,
        // 1004 or 1005.
        if (variant == "autumn") {
            spine().skeleton.setSkin("naked_flowers")
        } else {
            when (mood.type()) {
                Mood.MoodType.NAKED -> scheduleState(1003)
                Mood.MoodType.HEADBAND -> scheduleState(1004)
                Mood.MoodType.WINTER_HAT -> scheduleState(1005)
            }
        }
        // With flag 1, the actor is placed at once at the spot plus offset, with the vector's y
        // mapped to worldZ.
        if (hasFlag(1)) {
            val position = points().at(spot).copy().add(offset)
            actor.worldX = position.toArray()[0]
            actor.worldZ = position.toArray()[1]
        } else {
            scheduleState(18)
            scheduleState(501)
            if (mood.hasAccessory() && !isMirrored()) {
                scheduleState(1009)
            }
            // Otherwise placement is queued as states, with the offset negated and truncated to
            // Int; an offset of (0, 3) gives arguments 0 and -3.
            addState(12, -offset.toArray()[0].toInt())
            addState(13, -offset.toArray()[1].toInt())
            addState(15, spot)
        }
        // Autumn returns early, so it skips the routine and the states queued after it.
        if (variant == "autumn") {
            playFinishSequence()
            super.applyAppearance()
            return
        }
        when (workoutType) {
            0 -> {
                playWorkoutSequence()
            }
            1 -> {
                playRandomWorkout()
            }
            2 -> {
                playLotosSequence()
            }
        }
        // Queued after the routine so these states come once the exercises are done.
        addState(14, 2)
        scheduleState(18)
        addState(500, 0)
        addState(5, 0)
        super.applyAppearance()
    }

    /**
     * Turns the actor to direction 2 and starts state 3 on the scene passed in.
     */
    private fun onMoonwalkRightComplete(grandpa: GrandpaWorkout) {
        grandpa.setDirection(2)
        grandpa.applyDirection()
        grandpa.startState(3)
    }

    /**
     * Same as the rightward handler but with direction 1.
     */
    private fun onMoonwalkLeftComplete(grandpa: GrandpaWorkout) {
        grandpa.setDirection(1)
        grandpa.applyDirection()
        grandpa.startState(3)
    }

    /**
     * take(2) of two shuffled values keeps both, so both lotus poses run once in random order.
     */
    private fun playLotosSequence() {
        val random = Random(Clock.now())
        for (value in (0..1).shuffled().take(2)) {
            if (value == 0) {
                addState(2016, 0)
                // 4 or 5 idles, since the upper bound of nextInt is exclusive.
                val idles = random.nextInt(4, 6)
                for (i in 0 until idles) {
                    addState(2017, 0)
                }
                addState(2018, 0)
            } else if (value == 1) {
                addState(2019, 0)
                val idles = random.nextInt(4, 6)
                for (i in 0 until idles) {
                    addState(2020, 0)
                }
                // Levitation follows with chance 0.8; otherwise one more idle is played instead.
                if (random.nextInt(10) < 8) {
                    addState(2021, 0)
                } else {
                    addState(2020, 0)
                }
                addState(2022, 0)
            }
        }
    }

    /**
     * The listed fitness clips play at animSpeedFactor; everything else uses the superclass speed.
     */
    override fun getAnimSpeed(track: Int, name: String): Float {
        return when (name) {
            "fitness/moon_walk", "fitness/workout_plank_start", "fitness/workout_plank_finish", "fitness/press_finish", "fitness/headstand", "fitness/wheel", "fitness/workout_1", "fitness/workout_2", "fitness/workout_3", "fitness/workout_4", "fitness/press_start", "fitness/press_anmation", "fitness/slopes", "fitness/sit_up1" -> animSpeedFactor
            else -> super.getAnimSpeed(track, name)
        }
    }

    /**
     * Gives foot speed for the wheel clips and 0 when track 0 or its name is null. Other clips use
     * the superclass value.
     */
    override fun getFootSpeed(): Float {
        val track = spine().state.getCurrent(0)
        if (track == null) {
            return 0.0f
        }
        val animationName = track.animationName
        if (animationName == null) {
            return 0.0f
        }
        // Fraction of the clip already played, compared with 0.6 for the wheel finish.
        val trackTime = track.trackTime / track.trackDuration
        if (animationName == animNames[0]) {
            return baseSpeed() * 2.0f
        }
        if (animationName == animNames[1]) {
            return baseSpeed() * 0.5f
        }
        // The wheel finish moves at double speed for the first 60% of the clip and then stops.
        return if (animationName == animNames[2]) {
            if (trackTime < 0.6f) {
                baseSpeed() * 2.0f
            } else {
                0.0f
            }
        } else {
            super.getFootSpeed()
        }
    }

    fun setVariant(str: String?) {
        variant = str
    }

    companion object {
        /**
         * The only way to build the scene, since the constructor is private; startSpot defaults to
         * 0.
         */
        fun create(controller: SceneController, actor: SpineActor, workoutType: Int, mood: Mood, startSpot: Int = 0) = GrandpaWorkout(controller, actor, workoutType, mood, startSpot)
    }

    /**
     * Copies the constructor arguments into the read-only fields used by applyAppearance.
     */
    init {
        this.workoutType = workoutType
        this.mood = mood
    }
}
