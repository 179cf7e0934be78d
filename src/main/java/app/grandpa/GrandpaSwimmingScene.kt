/*
 * Drives a swimming scene for a grandpa actor, or a duck variant when isDuck is set, as a chain of
 * numbered states. setUpScene places the actor, queues entry states chosen by mood and by whether
 * state 1 is already present, then registers for "rain" events. scheduleActions queues the jump, a
 * mood-sized number of laps and the exit. setState starts each state from 2000 up and passes lower
 * codes to the superclass, while updateScene moves the actor each frame and calls nextState(3)
 * when a step ends. A rain event rebuilds the queue so the actor leaves the water.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import audio.Sound
import app.mood.Mood
import events.EventDispatcher
import geom.Vector2
import debug.DebugFlags
import platform.ThreadRegistry
import rs.core.logInfo
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

class GrandpaSwimmingScene(
    controller: GrandpaScript,
    actor: SpineActor,
    private val isDuck: Boolean,
    private val mood: Mood,
    variant: Int = 0,
) : ActorScript("grandpa_swimming", controller, actor, variant),
    EventDispatcher.Listener<EventDispatcher.Event> {
    /**
     * X the current swim leg ends at. It is set by states 2003, 2012, 2013 and 2016 from path
     * point 18 plus the state argument.
     */
    private var targetWorldX = 0f
    /**
     * Signed gap from the actor to targetWorldX, taken when a leg starts. updateScene uses only
     * its sign, for the direction of travel and for which way the arrival test compares.
     */
    private var swimDistance = 0f
    /**
     * Stays null until state 2010 or 2011 sets it. From then on getCurrentAnimation always returns
     * it, and getCurrentSpeed treats that clip as walking or running.
     */
    private var animationName: String? = null

    private lateinit var splashActor: SpineActor
    private lateinit var splashLoopActor: SpineActor
    private lateinit var splashSound: Sound

    /**
     * Worked out once at construction. getTrackTimeScale returns it for the four looping swim
     * clips, so with a defaultDuration of 2 they play at half speed.
     */
    private var swimSpeedFactor = 1f / defaultDuration()
    private val splashSpine: SpineObject
        get() = splashActor.getSpineObject()
    private val splashLoopSpine: SpineObject
        get() = splashLoopActor.getSpineObject()

    override fun setUpScene() {
        // Without state 1 the actor starts hidden at path point 2, with Z raised by 2. With state
        // 1 the block below moves it to point 18, raises Z by 40 and sets swim stage 2.
        val p = getPath().getPoint(2).getPosition()
        actor.setWorldX(p.values()[0])
        actor.setWorldZ(p.values()[1] + 2)
        actor.setVisible(false)
        splashSound = getSceneActor().getSoundManager().getSound("village/village_splash.ogg")

        // The mood branches below differ in whether the entry is by state 2008 or 2010 and in
        // which walk or run mode is set. When state 1 is present, they skip the entry states and
        // queue only the final mode state.
        scheduleState(1001, 0)
        scheduleState(1003, 0)

        if (hasState(1)) {
            val point = getPath().getPoint(18).getPosition()
            actor.setWorldX(point.values()[0])
            actor.setWorldZ(point.values()[1] + 40)
            setSwimStage(2)
        }

        if (mood.isEnergetic()) {
            if (isDuck) {
                if (!hasState(1)) {
                    setStateAfter(18)
                    setStateAfter(501)

                    scheduleState(2010, 0)

                    scheduleState(13, 40)
                    scheduleState(11, 18)
                }

                scheduleState(2011, 0)
            } else {
                if (!hasState(1)) {
                    setStateAfter(18)

                    scheduleState(2008, 0)

                    scheduleState(9, 0)
                    scheduleState(13, 40)
                    scheduleState(11, 18)
                }

                scheduleState(8, 0)
            }
        } else {
            if (isDuck) {
                if (!hasState(1)) {
                    setStateAfter(18)
                    setStateAfter(501)

                    scheduleState(2011, 0)

                    scheduleState(13, 40)
                    scheduleState(11, 18)
                }

                scheduleState(2011, 0)
            } else {
                if (!hasState(1)) {
                    setStateAfter(18)
                    setStateAfter(501)

                    // Queues state 1009 only when the calm, non-duck actor is sociable and
                    // isHome() is false.
                    if (mood.isSociable() && !isHome()) {
                        scheduleState(1009, 0)
                    }

                    scheduleState(8, 0)

                    scheduleState(12, 50)
                    scheduleState(13, 40)
                    scheduleState(11, 18)
                }

                scheduleState(2007, 0)
            }
        }

        // The superclass setup runs after every state above has been queued. The rain listener is
        // added last, so a rain event can't arrive before the scene is set up.
        super.setUpScene()

        eventDispatcher().addListener("rain", this)
    }

    override fun initSplashActors() {
        super.initSplashActors()
        // Two splash rigs are made. The one-shot "water_pluh" is used for jumps, surfacing and
        // dives, and the looping "water_splash" trails the swimmer while state 2003 runs.
        splashActor =
            createSpineActor(
                "water_pluh",
                "animation",
                0.78124994f,
            )
        splashLoopActor =
            createSpineActor(
                "water_splash",
                "animation",
                0.23437499f,
            )
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    /**
     * Any event reaches here through onEvent, so the type check keeps only "rain". Nothing happens
     * while the actor is already coming ashore (state 2005 or 2015).
     */
    fun onRainEvent(event: EventDispatcher.Event) {
        if ("rain" != event.type) return
        if (listOf(2005, 2015).contains(
                currentState(),
            )
        ) {
            return
        }
        resetWater()
        scheduleState(8, 0)
        // States 2000 and 2007 are queued again with argument 0, so the jump or water test is
        // redone after the reset.
        if (listOf(2000, 2007)
                .contains(currentState())
        ) {
            scheduleState(currentState(), 0)
        }
        // The exit path runs for state 4 and for every state from 2000 up other than 2007, 2008,
        // 2010 and 2011. The duck flips, swims to 90 past point 18 and comes ashore. The swimmer
        // dives and surfaces if needed, swims to 140, idles 500 and comes ashore.
        if (listOf(4).contains(currentState()) ||
            currentState() >= 2000 &&
            !listOf(2007, 2008, 2010, 2011).contains(currentState())
        ) {
            if (isDuck) {
                scheduleState(2014, 0)
                scheduleState(2012, 90)
                scheduleState(2015, 0)
            } else {
                // During state 2004 or 4 only the surfacing step is added. In any other case a
                // dive and surfacing are added, and only when swim stage is 2.
                if (currentState() != 2004 && currentState() != 4) {
                    if (swimStage() == 2) {
                        scheduleState(2004, 0)
                        scheduleState(2001, 0)
                    }
                } else {
                    scheduleState(2001, 0)
                }
                scheduleState(2003, 140)
                scheduleState(2002, 500)
                scheduleState(2005, 0)
            }
        }
        // These are the same closing states that scheduleActions queues, followed by an immediate
        // nextState(3) so the new queue begins at once.
        scheduleState(1, 2)
        setStateAfter(18)
        scheduleState(500, 0)
        scheduleState(5, 0)
        nextState(3)
    }

    override fun setState(
        action: Int,
        arg: Int,
    ) {
        if (DebugFlags.DEBUG && isLogging) logInfo("===${actor.getName()}.setState(${getStateName(action)}, $arg)")
        // Codes below 2000 belong entirely to the superclass. For higher codes the id and argument
        // are recorded before the switch, so currentState() in updateScene sees the new state from
        // the next frame.
        if (action < 2000) {
            super.setState(action, arg)
            return
        }
        setStateId(action)
        setStateArg(arg)
        // The default stage for states 2001 and 2014. An argument of 1 keeps it at 2, and any
        // other argument makes it 1.
        var stage = 2
        when (action) {
            2000 -> {
                val pref = if (isDuck) "duck" else "swimming"
                var x = 0f
                var splashFrames = 0
                var soundDelay = 0L
                // The jump clip is chosen by whether track 0 was playing a "run" clip. That sets
                // the splash offset and the sound delay: 250 units, 35 frames and 850 ms after a
                // run, or 280 units, 60 frames and 1800 ms otherwise.
                if (trackNames()[0].contains("run")) {
                    playAnimation(
                        0,
                        "$pref/jump_after_run",
                        false,
                    )
                    x = 250f
                    splashFrames = 35
                    soundDelay = 850
                } else {
                    playAnimation(0, "$pref/jump_water", false)
                    x = 280f
                    splashFrames = 60
                    soundDelay = 1800
                }
                // For the duck, the splash appears ahead of the actor after a delay, posted to the
                // main thread. 35 frames become 1.1667 s, posted as 1166 ms, and 60 frames become
                // 2000 ms. checkNotNull throws IllegalStateException if no main thread is
                // registered. For the swimmer, only the sound is delayed here, and the splash is
                // shown in updateScene when the jump clip ends.
                if (isDuck) {
                    splashActor.setWorldX(actor.getWorldX() + x)
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(actor.getWorldZ() - 1)

                    // splashFrames is counted in animation frames at 30 fps
                    val delaySeconds = splashFrames / 30f
                    val thread = checkNotNull(ThreadRegistry.getMainThread())
                    thread.postDelayed(
                        {
                            playSound(splashSound)
                            splashActor.setVisible(true)
                            splashSpine.state.clearTrack(0)
                            splashSpine.state
                                .setAnimation(0, "animation", false)
                        },
                        (delaySeconds * 1000L).toLong(),
                    )
                } else {
                    playSoundAfter(soundDelay, splashSound)
                }
            }

            2001 -> {
                // With argument 1 the swim stage becomes 2, and with any other argument it becomes
                // 1. clearTracks runs before the float clip so no earlier clip blends into it.
                setSwimStage(if (arg != 1) 1 else stage)
                clearTracks()
                playAnimation(
                    0,
                    "swimming/float",
                    false,
                )
                splashActor.setWorldX(actor.getWorldX())
                splashActor.setWorldY(10f)
                splashActor.setWorldZ(actor.getWorldZ() - 1)
                splashSpine.state.setAnimation(0, "animation2", false)
            }

            2002 -> {
                // Holds the idle length in milliseconds. updateScene counts it down.
                idleTime = arg.toLong()
                playAnimation(0, "swimming/idle", true)
            }

            2003 -> {
                // The target is relative to path point 18. The argument is scaled by 1.5624999, so
                // argument 550 gives a target 859.37 units past the point and argument 120 gives
                // 187.5.
                targetWorldX =
                    getPath().getPoint(18).getPosition().values()[0] + arg * 1.5624999f
                swimDistance = targetWorldX - actor.getWorldX()
                playAnimation(0, "swimming/swim_start", true)
                // A second call with an extra true argument follows the start clip with the
                // looping swim clip. The trailing splash loop is shown at alpha 0.5 here, and
                // updateScene sets it to 0 in states 2001, 2004 and 2007.
                playAnimation(0, "swimming/swim", true, true)
                splashLoopSpine.setAnimation(0, "animation", true, false)
                splashLoopSpine.setAlpha(0.5f)
                splashLoopActor.setVisible(true)
            }

            2004 -> {
                playAnimation(0, "swimming/dive", false)
                splashActor.setWorldX(actor.getWorldX())
                splashActor.setWorldY(10f)
                splashActor.setWorldZ(actor.getWorldZ() - 1)
                splashSpine.state.clearTrack(0)
                // The splash clip is added with a 0.6 delay after clearing track 0, so it plays
                // partway into the dive clip rather than at once.
                splashSpine.state
                    .addAnimation(0, "animation2", false, 0.6f)
            }

            2005 -> {
                val transform = getTransform()
                // Components 0 and 2 of the transform are zeroed before going ashore, so motion
                // left over from applyDrift doesn't carry into the exit walk in updateScene.
                transform.components()[0] = 0f
                transform.components()[2] = 0f
                playAnimation(0, "swimming/get_out_of_water", false)
                playAnimation(0, "swimming/shake_after_water", false, true)
            }

            2007 -> {
                if (random().nextBoolean()) {
                    playAnimation(0, "swimming/testing_water", false)
                } else {
                    playAnimation(0, "swimming/testing_water2", false)
                }
            }

            2008 -> {
                // This is the run out of the house. The actor is placed at path point 2 with Y 0
                // and Z 457, and updateScene lowers Z to 455 after 1 s of track time. The home's
                // open animation plays, then its looping idle is queued.
                setSwimStage(2)
                clearTracks()
                val p = getPath().getPoint(2).getPosition()
                actor.setWorldX(p.values()[0])
                actor.setWorldY(0f)
                actor.setWorldZ(457f)
                actor.setVisible(true)
                playAnimation(
                    0,
                    "home_out/home_out_run",
                    false,
                )
                getSceneActor()
                    .getHome()
                    .play(
                        "open_home_out_run",
                        defaultDuration(),
                    )
                getSceneActor()
                    .getHome()
                    .queue(
                        "idle",
                        defaultDuration(),
                        true,
                    )
            }

            2010 -> {
                actor.setVisible(true)
                // Both duck mode states set animationName and move on at once with nextState(3).
                // They don't wait for any clip.
                runMode()
                animationName = "duck/run"
                nextState(3)
            }

            2011 -> {
                actor.setVisible(true)
                walkMode()
                animationName = "duck/walk"
                nextState(3)
            }

            2012 -> {
                targetWorldX =
                    getPath().getPoint(18).getPosition().values()[0] + arg
                swimDistance = targetWorldX - actor.getWorldX()
                playAnimation(0, "duck/swimming", true)
            }

            2013 -> {
                targetWorldX =
                    getPath().getPoint(18).getPosition().values()[0] + arg
                swimDistance = targetWorldX - actor.getWorldX()
                playAnimation(
                    0,
                    "duck/swimming_idle",
                    true,
                )
            }

            2014 -> {
                // Argument 1 keeps the target stage at 2, and any other argument makes it 1. If
                // the swim stage already matches, no flip plays and the superclass's state 3 runs
                // directly.
                if (arg != 1) stage = 1

                if (swimStage() != stage) {
                    setSwimStage(stage)
                    val rotation =
                        playAnimation(
                            0,
                            "duck/rotation",
                            false,
                        )
                    // The flip plays "duck/rotation" twice in a row. The second run has a mix
                    // duration of 0 so it joins the first without blending. setState(3, 0) is
                    // posted to the thread rather than called from inside the completion callback.
                    rotation?.runOnComplete {
                        clearTracks()

                        val secondRotation =
                            playAnimation(
                                0,
                                "duck/rotation",
                                false,
                                false,
                                true,
                            )
                        secondRotation?.mixDuration = 0F

                        secondRotation?.runOnComplete {
                            getContext().getThread().post {
                                setState(3, 0)
                            }
                        }
                    }
                } else {
                    super.setState(3, 0)
                }
            }

            2015 -> {
                val transform = getTransform()
                transform.components()[0] = 0f
                transform.components()[2] = 0f
                playAnimation(0, "duck/get_out_of_water", false)
            }

            2016 -> {
                targetWorldX =
                    getPath().getPoint(18).getPosition().values()[0] + arg
                swimDistance = targetWorldX - actor.getWorldX()
                playAnimation(
                    0,
                    "duck/swimming_idle2",
                    true,
                )
            }

            2017 -> {
                playAnimation(
                    0,
                    "duck/krya_krya",
                    false,
                )
            }
        }
    }

    override fun scheduleActions() {
        scheduleState(2000, 0)

        // Activity is scaled to 0 to 5 laps and rounded, with at least one lap. Activity 0.05
        // gives 0.25, which rounds to 0 and is raised to 1, and activity 0.6 gives 3 laps.
        val laps = (mood.getActivity() * 5f).roundToInt().coerceAtLeast(1)
        // 6000 at zero calmness and 15000 at calmness 1. nextInt(4000, maxPause) throws unless
        // maxPause exceeds 4000.
        val maxPause = (mood.getCalmness() * 9000).toInt() + 6000
        for (i in 0 until laps) {
            // Each duck lap is a swim, a slide or a sit-back pause, an optional quack and a flip.
            // Every lap except the last adds a return leg that ends with a flip taking argument 1,
            // so the stage goes back to 2. The last lap ends with swim and slide legs instead.
            if (isDuck) {
                scheduleState(2012, 350)
                if (random().nextBoolean()) {
                    scheduleState(2013, 750)
                } else {
                    scheduleState(2016, 750)
                    scheduleState(
                        4,
                        random().nextInt(4000, maxPause),
                    )
                }

                if (random().nextBoolean()) {
                    scheduleState(2017, 0)
                }

                scheduleState(2014, 0)

                if (i < laps - 1) {
                    scheduleState(2012, 450)
                    if (random().nextBoolean()) {
                        scheduleState(2013, 200)
                    } else {
                        scheduleState(2016, 200)
                        scheduleState(
                            4,
                            random().nextInt(4000, maxPause),
                        )
                    }
                    scheduleState(2014, 1)
                } else {
                    scheduleState(2012, 350)
                    scheduleState(2013, 90)
                }
            } else {
                // Each swimmer lap has two halves. Each half is a 3 to 5 s state-4 pause,
                // surfacing, a 1 to 5 s idle, a swim leg and a dive. The first leg goes to 550 and
                // the second to 120, so each lap swims out and back.
                scheduleState(
                    4,
                    random().nextInt(3000, 5000),
                )
                scheduleState(2001, 1)
                scheduleState(
                    2002,
                    random().nextInt(1000, 5000),
                )
                scheduleState(2003, 550)
                scheduleState(2004, 0)
                scheduleState(
                    4,
                    random().nextInt(3000, 5000),
                )
                scheduleState(2001, 0)
                scheduleState(
                    2002,
                    random().nextInt(1000, 5000),
                )
                scheduleState(2003, 120)
                scheduleState(2004, 0)
            }
        }

        // After the laps the duck comes ashore directly. The swimmer first takes a 500 pause and
        // surfaces.
        if (isDuck) {
            scheduleState(2015, 0)
        } else {
            scheduleState(4, 500)
            scheduleState(2001, 0)
            scheduleState(2005, 0)
        }

        scheduleState(1, 2)
        setStateAfter(18)
        scheduleState(500, 0)
        scheduleState(5, 0)
    }

    override fun updateScene(dt: Long) {
        super.updateScene(dt)
        // dt is in milliseconds and is turned into seconds for all the rates below.
        val seconds = dt * 0.001f
        when (currentState()) {
            2000 -> {
                if (isDuck) {
                    applyDrift(
                        Vector2(walkSpeed() * speedMultiplier(), 0f),
                        2f,
                        seconds,
                    )
                } else {
                    applyDrift(Vector2(0f), 2f, seconds)
                }
                // The jump state ends only when track 0 is missing or complete. Until then it
                // returns early, so the splash and the nextState call below run once.
                val t = trackEntries()[0]
                if (t != null && !t.isComplete()) return
                if (!isDuck) {
                    // For the swimmer, the jump clip's travel is applied as a single step of
                    // 164.06 units once the clip ends. The splash is then placed at the new X and
                    // shown.
                    actor.setWorldX(actor.getWorldX() + 164.06248f)
                    splashActor.setWorldX(actor.getWorldX())
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(actor.getWorldZ())
                    splashActor.setVisible(true)
                    splashSpine.setAnimation(0, "animation", false, false)
                }
                nextState(3)
            }

            2001,
            2004,
            2007,
            -> {
                splashLoopSpine.setAlpha(0f)
                val t = trackEntries()[0]
                if (t != null && !t.isComplete()) return
                nextState(3)
            }

            2002 -> {
                // Each frame subtracts at most 50 ms, so a 200 ms frame counts as 50. An idle of
                // 3000 therefore lasts at least 60 frames.
                idleTime = idleTime - min(50L, dt)
                if (idleTime <= 0) {
                    nextState(3)
                }
            }

            2003 -> {
                // The actor moves at 50 × 1.5624999 ≈ 78.1 units per second times
                // speedMultiplier(), in the direction of swimDistance's sign. The splash loop
                // trails about 54.7 units behind.
                actor.setWorldX(
                    actor.getWorldX() + sign(swimDistance) * seconds * 50f * 1.5624999f * speedMultiplier(),
                )
                splashLoopActor.setWorldX(actor.getWorldX() - sign(swimDistance) * 35f * 1.5624999f)
                splashLoopActor.setWorldZ(actor.getWorldZ())
                // Arrival is tested against the sign of swimDistance, so overshooting the target
                // in one frame still ends the leg.
                if (swimDistance > 0) {
                    if (actor.getWorldX() >= targetWorldX) {
                        nextState(3)
                        splashLoopActor.setVisible(false)
                    }
                } else if (swimDistance < 0 && actor.getWorldX() <= targetWorldX) {
                    nextState(3)
                    splashLoopSpine.setAlpha(0f)
                }
            }

            2005 -> {
                val track = spineObject().state.getCurrent(0)
                if (track?.getAnimationName() == "swimming/get_out_of_water") {
                    // The actor moves back at about 51.6 units per second only while
                    // "swimming/get_out_of_water" is the current clip. It stops during the queued
                    // shake clip.
                    actor.setWorldX(actor.getWorldX() - seconds * 33f * 1.5624999f)
                }
                val t = trackEntries()[0]
                if (t != null && t.isComplete()) {
                    nextState(3)
                }
            }

            2008 -> {
                val t = trackEntries()[0]
                // With no track entry, the state ends at once.
                if (t == null) {
                    nextState(3)
                    return
                }
                if (t.getTrackTime() > 1f) {
                    actor.setWorldZ(455f)
                }

                // trackLength is the full track length. The scene advances 0.6 s before the end so
                // the next clip can start early.
                val trackLength = t.getTrackTime() + t.getTrackRemainingTime()
                // For example, a 3 s track ends the state once track time passes 2.4 s, or when
                // the track completes.
                if (t.isComplete() || t.getTrackTime() > trackLength - 0.6f) {
                    nextState(3)
                }
            }

            2012 -> {
                // The duck's drift speed is 2.5 × speedMultiplier(), with its sign taken from
                // swimDistance. The leg ends when X reaches or passes targetWorldX.
                applyDrift(
                    Vector2(speedMultiplier() * 2.5f * sign(swimDistance), 0f),
                    2f,
                    seconds,
                )
                if (swimDistance > 0) {
                    if (actor.getWorldX() >= targetWorldX) {
                        nextState(3)
                        return
                    }
                } else if (swimDistance < 0 && actor.getWorldX() <= targetWorldX) {
                    nextState(3)
                }
            }

            2013,
            2016,
            -> {
                // The slide and sit-back states end either on reaching the target or when the
                // absolute value of transform component 0 falls below 0.1, whichever comes first.
                applyDrift(Vector2(0f), 0.3f, seconds)
                if (swimDistance > 0 && actor.getWorldX() >= targetWorldX ||
                    swimDistance < 0 && actor.getWorldX() <= targetWorldX ||
                    abs(
                        getTransform().components()[0],
                    ) < 0.1f
                ) {
                    nextState(3)
                }
            }

            2014 -> {
                applyDrift(Vector2(0f), 0.2f, seconds)
            }

            2015 -> {
                val track = spineObject().state.getCurrent(0)
                val name = track?.getAnimationName()
                if (name == "duck/get_out_of_water") {
                    // Unlike the swimmer's exit at about 51.6, the duck walks back at a flat 33
                    // units per second, and only during "duck/get_out_of_water".
                    val dx = seconds * 33
                    actor.setWorldX(actor.getWorldX() - dx)
                }
                val t = trackEntries()[0]
                if (t != null && t.isComplete()) {
                    nextState(3)
                }
            }

            2017 -> {
                // The quack clip is advanced by hand at 0.2 of the normal speed scale. The
                // previous scale is restored right after, so other tracks are unaffected.
                val previousScale = speedScale
                speedScale = 0.2f
                advanceAnimation(0, seconds)
                speedScale = previousScale
            }
        }
    }

    override fun dispose() {
        super.dispose()
        // The listener is removed so no rain event reaches a disposed scene, and then the splash
        // rigs, which are owned by this scene, are disposed.
        eventDispatcher()
            .removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun onEvent(event: EventDispatcher.Event) {
        onRainEvent(event)
    }

    override fun getTrackTimeScale(
        track: Int,
        name: String,
    ): Float =
        when (name) {
            "duck/swimming",
            "duck/swimming_idle",
            "swimming/swim",
            "duck/swimming_idle2",
            -> swimSpeedFactor
            else -> super.getTrackTimeScale(track, name)
        }

    override fun getHomeInAnimations(index: Int): Pair<String, String> =
        if (isDuck) Pair("duck/home_in", "open_home_in") else super.getHomeInAnimations(index)

    override fun getHomeOutAnimations(isRunning: Boolean): Pair<String, String> =
        if (isDuck) Pair("duck/home_out", "open_home_out") else super.getHomeOutAnimations(isRunning)

    override fun getTransitionDuration(
        cur: String,
        next: String,
    ): Float {
        // Checks run in order and the first match wins. Only "swimming/idle" depends on the
        // current clip, with a 0.5 s blend when it follows "swimming/swim". Any "home_out" clip
        // switches in with no blend.
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getTransitionDuration(
            cur,
            next,
        )
    }

    override fun getCurrentAnimation(
        angle: Float,
        inDepth: Boolean,
    ): String =
        if (animationName != null) {
            animationName!!
        } else {
            super.getCurrentAnimation(angle, inDepth)
        }

    override fun getCurrentSpeed(): Float {
        // Returns 0 when track 0 has no current entry. The quack clip counts as speed 0.1. For the
        // clip chosen in state 2010 or 2011, the speed is the run speed for a "run" clip and the
        // walk speed times speedMultiplier() for any other.
        val name = spineObject().state.getCurrent(0)?.getAnimationName() ?: return 0f
        if (name == "duck/krya_krya") return 0.1f
        return if (name == animationName) {
            if (name.contains("run")) {
                runSpeed()
            } else {
                walkSpeed() * speedMultiplier()
            }
        } else {
            super.getCurrentSpeed()
        }
    }

    /**
     * These names appear only in the debug log in setState. Codes not listed here, such as 2017,
     * come from the superclass.
     */
    override fun getStateName(action: Int): String =
        when (action) {
            2000 -> "JUMP"
            2001 -> "SURFACE"
            2002 -> "IDLE"
            2003 -> "SWIM"
            2004 -> "DIVE"
            2005 -> "COME_ASHORE"
            2007 -> "TRY_WATER"
            2008 -> "HOME_RUN_OUT"
            2010 -> "DUCK_SET_MODE_RUN"
            2011 -> "DUCK_SET_MODE_WALK"
            2012 -> "DUCK_SWIM"
            2013 -> "DUCK_SLIDE"
            2014 -> "DUCK_FLIP"
            2015 -> "DUCK_COME_ASHORE"
            2016 -> "DUCK_SIT_BACK"
            else -> super.getStateName(action)
        }

    /**
     * The duck uses a bottom offset of 0, and the swimmer keeps the superclass value.
     */
    override fun getBottomOffset(): Int = if (isDuck) 0 else super.getBottomOffset()

    companion object {}
}
