/*
 * Plays a winter fishing scene. onStart walks the grandpa to his spot and queues the start,
 * drill_hole and start_2 animations as ACTION_INTERACT states, whose argument indexes animations.
 * After that, each decideNextAction queues two or three idle plays and one catch: a random fish or
 * a random piece of garbage, shown as a skeleton attachment. After three minutes it queues finish
 * and the way out instead. onUpdate advances track 0 during interact states and adds a glow for
 * the gold fish. A hidden bucket skeleton joins the actor layer once loaded.
 */
package app.grandpa

import debug.DebugFlags
import color.ColorTransform
import color.Interpolator
import kotlin.random.Random
import math.Color
import math.Constants
import geom.Vector2
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class WinterFishingScene(controller: SceneController, actor: SpineActor, flags: Int = 0) :
    ActorScript("grandpa_winter_fishing", controller, actor, flags) {
    private val animations = arrayOf(
        "winter_fishing/start", "winter_fishing/drill_hole", "winter_fishing/start_2",
        "winter_fishing/finish", "winter_fishing/idle", "winter_fishing/success","winter_fishing/fail")
    /**
     * Cancels animationScale for the fishing animations only; scale 2 gives speed 0.5.
     */
    private var speedScale = 1f/animationScale

    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (animations.contains(name)) return speedScale
        return super.getAnimationSpeed(track, name)
    }
    private var currentFish = ""

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) log("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        // These are cleared before every state, so a fish or garbage shows only during the state
        // that set it.
        actorSpine.setAttachment("garbage", "")
        actorSpine.setAttachment("fish", "")
        actorSpine.setAttachment("fx_0003_glare_3", "")
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        this.stateId = state
        this.stateArg = arg
        when (state) {
            ACTION_INTERACT -> {
                // the state argument is the index of the animation to play
                playAnimation(0, animations[stateArg], false)
                when(stateArg){
                    0 -> removeProp("bucket")
                    5 -> {
                        // gold_fish is the last of four equally likely fish, so about one catch in
                        // four also gets the glare attachment.
                        currentFish = fishItems.random(Random)
                        actorSpine.setAttachment("fish", currentFish)
                        if (currentFish == fishItems.last()){
                            actorSpine.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")

                        }
                    }
                    6 -> {
                        actorSpine.setAttachment("garbage", bankItems.random(Random))
                    }
                }
            }
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Start, success and fail cut in with no blend.
        val transitions = arrayOf(this.animations[0], this.animations[5], this.animations[6])
        if (listOf(*transitions).contains(next)) return 0f
        return super.getTransitionTime(cur, next)
    }

    private fun showBucketHint(){
        // Only the finish animation (argument 3) brings the bucket prop back after argument 0
        // removed it.
        if (stateArg == 3)
        {
            attachProp(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
        }
    }

    private fun addBucket(bucket: SpineActor, task: SpineActor){
        // Not added once the landscape is disposed.
        if (!landscape.isDisposed) landscape.actorLayer.addChild(bucket)
    }

    override fun loadAssets() {
        super.loadAssets()
        val bucket = SpineActor(context).apply {
            visible = false
            name = "bucket"
            setSkeletonDir("grandpa")
            setAtlasName("grandpa")
            setSkeletonFiles(arrayOf("bucket.skel"))
            setDefaultAnimation("animation")
            setScale(1f)
        }
        bucket.whenLoaded {
            addBucket(bucket, it)
        }

    }

    override fun onStart() {
        appendState(1001)
        appendState(1002)
        // Flag 1 places the actor at walk point 18. Otherwise states 18 and 501 are appended
        // before state 14 with 40 and state 502.
        if (hasFlag(1)) {
            val pt = walkPoints.getPoint(18).position
            actor.worldX = pt.values[0]
            actor.worldZ = pt.values[1]

        } else {
            appendState(18)
            appendState(501)
        }
       addState(14, 40)
        addState(502, 0)
        addState(ACTION_INTERACT, 0)
        addState(ACTION_INTERACT, 1)
        addState(ACTION_INTERACT, 2)
        // Attached here and removed again when the start animation's state (argument 0) runs.
        attachProp(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
        super.onStart()
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            ACTION_INTERACT -> "ACTION"
            else -> super.getStateName(state)
        }
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val dts = dt / 1000f
        if (stateId == ACTION_INTERACT) {
            if (stateArg == 5 && currentFish == fishItems.last()) {
                    // the gold fish glows
                    val fadeEnd = (185/30f)
                    // checkNotNull throws if track 0 has no entry.
                    val trackEntry = checkNotNull(trackEntries[0])
                    val moonFactor = Interpolator.pulse(elapsedTime, 60f, 0.5f)
                    val ct = ColorTransform.copy(actorSpine.requestColorTransform())
                    context.view.applyLight(ct, actor.distanceMeters, "light")
                    val lightWithMoon = ColorTransform.tint(ct, Color(1f, 1f, 1f, moonFactor))
                    val animTime = trackEntry.trackTime
                    if (animTime < fadeEnd) {
                        val glare = ColorTransform.tint(lightWithMoon, Color(1f, 1f, 1f, 0.75f))
                        actorSpine.setSlotColorTransform("fish", lightWithMoon, true)
                        actorSpine.setSlotColorTransform("fx_0003_glare_3", glare, true)
                    }

                    // The ground tint's strength comes from Constants.rangeFactor over about 2.13
                    // to 7.1 seconds of track time.
                    val makeVisible = (64/30f)
                    val makeInvisible = (213/30f)
                    val makeAppear = Constants.rangeFactor(makeVisible, makeInvisible, animTime)
                    // paint the ground yellow
                    val ground = actorSpine.requestColorTransform()
                    val modifier = Color(1f, 0.9f, 0.3f, moonFactor * makeAppear * 0.5f)
                    context.view.applyLight(ground, actor.distanceMeters, "ground")
                    // Each channel gains the modifier's channel times its alpha. With moonFactor 1
                    // and makeAppear 1 the alpha is 0.5, so red gains 0.5, green 0.45 and blue
                    // 0.15.
                    ground[0] += modifier.values[0]  * modifier.values[3]
                    ground[1] += modifier.values[1] * modifier.values[3]
                    ground[2] += modifier.values[2] * modifier.values[3]

                    actorSpine.applyColorTransform()
                }

            advanceTrack(0, dts) { showBucketHint() }
        }
    }

    override fun decideNextAction() {
        val time = elapsedTime
        // 3*60f is 180 seconds.
        if (time > 3*60f){
            // we are here longer than enough
            addState(ACTION_INTERACT, 3)
            addState(14, 2)
            appendState(18)
            appendState(500)
            appendState(5)
        }
        else {
            // nextInt(1, 3) yields 1 or 2; with the idle added before the loop, that makes 2 or 3
            // idle plays.
            val idleCount = randomSource.nextInt(1, 3)
            addState(ACTION_INTERACT, 4)
            repeat(idleCount) {
                addState(ACTION_INTERACT, 4)
            }
            // after that, try to fish something
            if (randomSource.nextInt(3) == 0){
                addState(ACTION_INTERACT, 6)
            } else {
                addState(ACTION_INTERACT, 5)
            }


        }
    }


    companion object {
        private val ACTION_INTERACT = 2000
        private val fishItems = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
        private val bankItems = listOf("banka", "boot", "cola")
    }

}
