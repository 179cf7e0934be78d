/*
 * Drives the grandpa's fishing session. It swaps the actor to the fisherman skeleton, then cycles
 * through start, idle, sleep, catch and fail animations until 180 s pass, then stops and leaves.
 * setupTracks either places the actor at spot 18 or walks it there. If the fish type is
 * "goldenFish", it goes straight to a catch that is forced to the golden fish. setState picks the
 * fish or garbage attachment and resets slot alphas and glare on every change once the skeleton is
 * loaded. update then advances track 0 and, while the golden fish is shown, lights the fish, its
 * glare and a ground glow each frame. pickNextState chooses the next state from two random
 * sources.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import color.ColorTransform
import color.Interpolator
import debug.DebugFlags
import light.applyLight
import math.Color
import math.Constants
import kotlin.random.Random
import rs.core.log

class GrandpaFishing(
    controller: GrandpaScript,
    actor: SpineActor,
    startState: Int
) : ActorScript("grandpa_fishing", controller, actor, startState) {
    /**
     * Fixed seed, so the idle-state sequence chosen in pickNextState repeats identically for every
     * instance.
     */
    private val idleRandom = Random(1)
    private var fishType: String? = null
    /**
     * Limits the forced golden catch to one per script instance, even if state 2005 is reached
     * again.
     */
    private var goldenFishCaught = false
    private var fishAlpha: Float = 1f
    private var bucketAlpha: Float = 1f
    /**
     * Set once state 2000 has loaded the fisherman skeleton. The slot and attachment resets in
     * setState run only after that.
     */
    private var skeletonLoaded: Boolean = false
    private var fishAttachment = ""
    init {
        actor.setVariant(0)
        setSpeed(1f)
    }

    private fun applyFishAlpha(value: Float) {
        fishAlpha = value
        val color = floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f)
        this.getSpine().setSlotColorTransform("fish", color)
    }

    private fun applyGarbageAlpha(value: Float) {
        bucketAlpha = value
        trashSlotNames.forEach { slotName ->
            val color = floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f)
            this.getSpine().setSlotColorTransform(slotName, color)
        }
    }

    fun setFishType(value: String?) {
        this.fishType = value
    }

    override fun setState(newState: Int, subState: Int) {
        if (DebugFlags.isDebug) {
            if (this.isLogging()) {
                log("===" + actor.getName() + ".setState(" + this.getStateName(newState) + ", " + subState + ")")
            }
        }
        // Every state change hides the fish, garbage and both glares, so nothing from a previous
        // catch or fail stays visible.
        if (skeletonLoaded) {
            applyFishAlpha(0f)
            applyGarbageAlpha(0f)
            this.getSpine().setAttachment("glare", "")
            this.getSpine().setAttachment("glare_in_bucket", "")
        }

        if (newState < 2000) {
            super.setState(newState, subState)
            return
        }
        when (newState) {
            2000 -> {
                setStateId(newState)
                // Clears the recorded name for track 0 before the skeleton swap.
                this.getTrackNames()[0] = ""
                this.getSpine().setSkeleton("fisherman.skel")
                onSkeletonChanged()
                skeletonLoaded = true
                // The fisherman skeleton is driven with three tracks. Only track 0 is advanced by
                // this script's update.
                this.setTrackCount(3)
            }

            2001 -> {
                this.setDirection(1)
                this.playAnimation(0, "fishing_start", false, false)
                this.setStateId(newState)
                 }

            2002 -> {
                // Direction 2 applies while the finish animation plays, and the callback in update
                // sets it back to 1.
                this.setDirection(2)
                this.playAnimation(0, "fishing_finish", false, false)
                this.setStateId(newState)
               }

            2003 -> {
                this.playAnimation(0, "fishing_idle", false, false)
            this.setStateId(newState)
                }

            2004 -> {
                this.playAnimation(0, "fishing_sleep_start", false, false)
                // Queues start, loop and end of the sleep sequence on track 0, one after another.
                this.playAnimation(0, "fishing_sleep_idle", false, true)
                this.playAnimation(0, "fishing_sleep_end", false, true)
            this.setStateId(newState)
                }

            2005 -> {

                val track = this.playAnimation(0, "fishing_success", false, false)
                // A random pick can also land on gold_fish, and that catch then gets the glare and
                // golden lighting as well.
                fishAttachment = fishNames.random()
                if (fishType == "goldenFish" && !goldenFishCaught) {
                    fishAttachment = goldFishName
                    goldenFishCaught = true
                    // Starts the forced golden catch 110/30 s (about 3.67 s) into the success
                    // animation.
                    checkNotNull(track).setTrackTime(110 / 30f)
                }
                this.getSpine().setAttachment("fish", fishAttachment)
                if (fishAttachment == goldFishName) {
                    this.getSpine().setAttachment("glare", "fx_0003_glare_1")
                    this.getSpine().setAttachment("glare_in_bucket", "fx_0003_glare_1")
                } else {
                    this.getSpine().setAttachment("glare", "")
                    this.getSpine().setAttachment("glare_in_bucket", "")
                }
                applyFishAlpha(1f)
                applyFishAlpha(-1f)
            this.setStateId(newState)
                }

            2006 -> {

                this.playAnimation(0, "fishing_fail", false, false)
                val trash = failItemNames.random()
                trashSlotNames.forEach {
                    this.getSpine().setAttachment(it, trash)
                }
                applyGarbageAlpha(1f)
                applyGarbageAlpha(-1f)

            this.setStateId(newState)
                }
        }
    }

    override fun getMixDuration(fromAnim: String, toAnim: String): Float {
        // The start blend and the finish-to-walk blend both last 0.9 s, and the fail animation
        // cuts in with no blend.
        if (toAnim == "fishing_start") {
            return 0.9f
        } else if (fromAnim == "fishing_finish" && toAnim == "walk_normal") {
            return 0.9f
        } else if (toAnim == "fishing_fail") {
            return 0f
        }
        return super.getMixDuration(fromAnim, toAnim)
    }

    override fun setupTracks() {
        pushCommand(2000, 0)
        pushCommand(1002, 0)
        // Flag 1 or a golden fish puts the actor straight at spot 18 with no walk, so the golden
        // catch can start at once.
        if (hasFlag(1) || fishType == "goldenFish") {
            val spot = getLocations().getSpot(18)
            val position = spot.getPosition()
            actor.setWorldX(position.x)
            actor.setWorldZ(position.y)
        } else {
            this.queueCommand(18)
            this.queueCommand(501)

            pushCommand(1, 3)
            pushCommand(1, 18)
        }
        if (fishType == "goldenFish") {
            this.queueCommand(2005)
        } else {
            pushCommand(2001, 0)
        }
        super.setupTracks()
    }

    override fun update(deltaTime: Long) {
        super.update(deltaTime)

        val dt = deltaTime / 1000f
        when (getStateId()) {
            2001,
            2003,
            2004,
            2006 -> updateTrack(0, dt)

            // Once the finish animation is over, the callback turns the actor back to direction 1
            // before it walks away.
            2002 -> updateTrackWithCallback(0, dt) {
                this.setDirection(1)
            }

            2005 -> {
                // The lighting below depends on the chosen attachment, not on fishType, so a
                // random gold_fish pick is lit the same way.
                if (fishAttachment == goldFishName) {
                    // Light the golden fish and its glare from the landscape light
                    val inBucketTime = 293 / 30f
                    // checkNotNull throws if track 0 has no entry while state 2005 is active.
                    val entry = checkNotNull(this.getTrackEntries()[0])
                    val pulse = Interpolator.oscillate(getElapsedSeconds(), 60f, 0.5f)
                    val c = ColorTransform.copy(this.getSpine().requestColorTransform())
                    applyLight(this.getContext().getLightModel(), c, actor.getDistanceMeters(), "light")
                    val lit = ColorTransform.multiply(c, Color(1f, 1f, 1f, pulse))
                    val t = entry.getTrackTime()
                    if (t < inBucketTime) {


                        val glare = ColorTransform.multiply(lit, Color(1f, 1f, 1f, 0.75f))
                        // In-hand phase: the fish shows the lit color, its glare shows at 0.75 of
                        // that alpha, and the bucket glare is hidden.
                        this.getSpine().setSlotColorTransform("fish", lit, true)
                        this.getSpine().setSlotColorTransform("glare", glare, true)
                        this.getSpine()
                            .setSlotColorTransform("glare_in_bucket", ColorTransform.fromAlpha(0f))
                        this.getSpine()
                            .setSlotColorTransform("fish_in_bucket", ColorTransform.fromAlpha(-1f))
                    } else {
                        // The bucket glare alpha is Constants.interpolate of t between
                        // inBucketTime and the track duration, scaled by 0.75.
                        val glareAlpha = Constants.interpolate(
                            t,
                            entry.getTrackDuration(),
                            inBucketTime
                        ) * 0.75f
                        val glare = ColorTransform.multiply(lit, Color(1f, 1f, 1f, glareAlpha))
                        this.getSpine()
                            .setSlotColorTransform("fish_in_bucket", lit, true)
                        this.getSpine()
                            .setSlotColorTransform("glare", ColorTransform.fromAlpha(0f))
                        this.getSpine().setSlotColorTransform(
                            "glare_in_bucket",
                            glare,
                            true
                        )
                        // Hides the in-hand fish slot once the fish is in the bucket.
                        applyFishAlpha(-1f)
                    }
                    if (!DebugFlags.disableGroundLight) {
                        // Warm glow on the ground around the golden fish
                        val groundFade = Constants.rangeFactor(
                            192 / 30f,
                            449 / 30f,
                            t
                        )
                        val c = this.getSpine().requestColorTransform()
                        val color = Color(1f, 0.9f, 0.3f, pulse * groundFade * 0.5f)
                        applyLight(this.getContext().getLightModel(), c, actor.getDistanceMeters(), "ground")
                        // Adds the glow colour times its alpha to RGB. With pulse * groundFade = 1
                        // the alpha is 0.5, which adds 0.5, 0.45 and 0.15.
                        c[0] += (color.getComponents()[0] * color.getComponents()[3])
                        c[1] += (color.getComponents()[1] * color.getComponents()[3])
                        c[2] += (color.getComponents()[2] * color.getComponents()[3])
                        // Applies the edited ground transform after the glow has been added to its
                        // RGB.
                        this.getSpine().applyColorTransform()
                    }
                } else {
                    // For a plain fish, every glare and the in-bucket fish stay hidden for the
                    // whole catch.
                    this.getSpine().setSlotColorTransform("glare", ColorTransform.fromAlpha(0f), true)
                    this.getSpine().setSlotColorTransform("glare_in_bucket", ColorTransform.fromAlpha(0f))
                    this.getSpine().setSlotColorTransform("fish_in_bucket", ColorTransform.fromAlpha(-1f))
                }
                updateTrack(0, dt)
            }
        }
    }

    override fun pickNextState() {
        // After 180 s in the state, fishing stops and the actor leaves. Otherwise there is a
        // 1-in-3 fail. Else idleRandom picks 2003, 2004 or 2005.
        if (getElapsedSeconds() > 180f) {
            pushCommand(2002, 0)
            pushCommand(1, 2)
            this.queueCommand(18)
            pushCommand(500, 0)
            pushCommand(5, 0)
        } else if (getRandom().nextInt(3) == 0) {
            this.queueCommand(2006)
        } else {
            // nextInt(3) gives 0 to 2, so 2003 idle, 2004 sleep or 2005 catch.
            this.queueCommand(idleRandom.nextInt(3) + 2003)
        }
    }

    override fun getStateName(id: Int): String {
        return when (id) {
            2001 -> "START_FISHING"
            2002 -> "STOP_FISHING"
            2003 -> "FISHING_IDLE"
            2004 -> "FISHING_IDLE_SLEEP"

            2005 -> "FISHING_SUCCESS"
            2006 -> "FISHING_FAIL"
            2000 -> "SKEL_FISHERMAN"

            else -> {
                super.getStateName(id)
            }
        }
    }

    companion object {
        /**
         * Both garbage slots get the same random item in state 2006 and fade together through
         * applyGarbageAlpha.
         */
        private val trashSlotNames = listOf("garbage", "garbage2")
        private val failItemNames = listOf("banka", "boot", "cola")
        private val fishNames = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
        private const val goldFishName = "gold_fish"
    }
}
