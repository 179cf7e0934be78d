/*
 * Runs a woodcutting routine as a queue of states. onStart places him at the trees and queues
 * walks to location 35, plus a randomized number of chop, fail, idle and sweat states sized by
 * mood energy, then collection and the walk back. setState handles states numbered 2000 and above
 * by playing a one-shot animation on track 0. For the chop and fail states it also attaches a
 * listener that plays a sound on the "snd" event. update advances track 0 while one of these
 * states is current. A "rain" event removes the pending chop, fail and idle states. A firewood
 * skeleton is loaded in setupActor and detached in onDestroy.
 */
package app.grandpa

import util.Clock
import debug.DebugFlags
import app.mood.Mood
import events.EventDispatcher
import geom.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.random.Random

class GrandpaWoodcutter(controller: SceneController, actor: SpineActor, private val mood: Mood, priority: Int = 0) :
    ActorScript("grandpa_woodcutter", controller, actor, priority), EventDispatcher.Listener<EventDispatcher.Event> {

    /**
     * Indexed by the STATE_CHOP_SWEAT parameter: onStart queues 0 first, 2 at random during the
     * routine and 1 at the end.
     */
    private val animations = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")

    /**
     * Only the three names listed in getAnimationSpeed use this rate; every other animation uses
     * the base speed.
     */
    private var animationSpeed: Float = 1f / getSpeedFactor()


    override fun getAnimationSpeed(track: Int, name: String): Float {
        when (name) {
            "woodcutter/choop_wood_collect",
            "woodcutter/choop_wood_fail",
            "woodcutter/choop_wood" -> return animationSpeed
            else -> return super.getAnimationSpeed(track, name)
        }
    }

    override fun setupActor() {
        super.setupActor()

        val firewood = SpineActor(this.getView())
        firewood.visible = false
        firewood.name = "firewood"
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFolder("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setDefaultAnimation("animation")
        firewood.scale = 1f
        // Loading completes through a callback, so the firewood is added only if the landscape has
        // not been disposed by then.
        firewood.load {
            val scene = this.getLandscape()
            if (!scene.isDisposed) {
                scene.getContentContainer().addChild(firewood)
            }
        }

    }

    override fun setState(stateIndex: Int, stateParam: Int) {
        if (DebugFlags.enabled) if (this.isLogEnabled()) p("===" + actor.name + ".setState(" + getStateName(stateIndex) + ", " + stateParam + ")")
        // States below 2000 go to the base class. The current state and parameter are stored
        // before playing, because STATE_CHOP_SWEAT reads the parameter.
        if (stateIndex < 2000) {
            super.setState(stateIndex, stateParam)
            return
        }

        this.setCurrentState(stateIndex)
        this.setCurrentStateParam(stateParam)

        when (stateIndex) {
            STATE_COLLECT -> {
                this.playAnimation(0, "woodcutter/choop_wood_collect", false)
            }
            STATE_CHOP -> {
                val chopAnim = "woodcutter/choop_wood"
                val trackEntry: SpineTrackEntry? = this.playAnimation(0, chopAnim, false)
                trackEntry?.let {
                    // The sound plays only when the event's index is 5 and its name is "snd".
                    it.listener = { _, index, _, name ->
                        if (index == 5 && name == "snd") playSound(createSound("chop.ogg"))
                    }
                }
            }
            STATE_FAIL -> {
                val trackEntry = this.playAnimation(0, "woodcutter/choop_wood_fail", false)
                trackEntry?.let {
                    it.listener = { _, index, _, name ->
                        if (index == 5 && name == "snd")
                            playSound(createSound("chop_fail.ogg"))
                    }
                }
            }
            STATE_FAIL2 -> {
                val trackEntry = this.playAnimation(0, "woodcutter/choop_wood_fail_2", false)
                trackEntry?.let {
                    it.listener = { _, index, _, name ->
                        if (index == 5 && name == "snd") playSound(createSound("chop_fail.ogg"))
                    }
                }
            }

            STATE_IDLE -> this.playAnimation(0, "woodcutter/choop_wood_idle", false)
            STATE_CHOP_SWEAT -> {
                // A parameter outside 0 to 2 throws ArrayIndexOutOfBoundsException.
                this.playAnimation(0, animations[this.getCurrentStateParam()], false)
            }
        }
    }

    override fun onEvent(event: EventDispatcher.Event) {
        if (event.getId() == "rain") {
            // STATE_CHOP_SWEAT and STATE_COLLECT are not in the list, so the finish animation and
            // the collection still run after rain.
            this.removeStates {
                listOf(STATE_FAIL, STATE_FAIL2, STATE_CHOP, STATE_IDLE).contains(it.first)
            }
        }
    }

    override fun resolveWalkAnim(walkAnim: String, reverse: Boolean): String? {
        return when (walkAnim) {
            "woodcutter/choop_wood_finish",
            "woodcutter/choop_wood_collect" ->
                "rotation/0"
            else -> super.resolveWalkAnim(walkAnim, reverse)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        getEventDispatcher().unsubscribe(this)
        detachItem("firewood")
    }

    override fun onStart() {
        // position
        val trees = getPathMap().getLocation(2).getPoint()
        actor.worldX = trees.getData()[0]
        // The actor is placed 2 units deeper than the tree location point.
        actor.worldZ = trees.getData()[1] + 2

        actor.visible = false

        this.addState(1001, 0)
        this.addState(1002, 0)
        // With option 1 he starts directly at location 35. Otherwise he walks from 2 to 35, and
        // state 1009 is added only if the mood wants to fetch and his hand is empty.
        if (hasOption(1)) {
            val basement = this.getPathMap().getLocation(35).getPoint()
            actor.worldX = basement.getData()[0]
            actor.worldZ = basement.getData()[1]
        }
        else {
            this.queueState(18)
            this.queueState(501)
            if (mood.wantsToFetch() && !this.hasItemInHand()) {
                this.addState(1009, 0)
            }

            this.addWalk(2, 35)
        }

        this.addState(STATE_CHOP_SWEAT, 0)

        // schedule chopping
        val r = Random(Clock.now())
        // toInt truncates, with a minimum of 8. For example, energy 0.3 gives 5.4, which truncates
        // to 5 and rises to 8; energy 1 gives 18.
        val n = (mood.getEnergy() * 18).toInt().coerceAtLeast(8)
        for (i in 0 until n) {
            // Values run from 0 to 4, giving a 1/5 chance of each fail and 3/5 of a chop. Since &&
            // binds tighter than ||, idle level 1 always idles and level 2 idles 33% of the time.
            when (r.nextInt(0, 5)) {
                0 -> this.addState(STATE_FAIL, 0)
                1 -> this.addState(STATE_FAIL2, 0)
                else -> {
                    this.addState(STATE_CHOP, 0)
                    if (mood.getIdleLevel() == 1 || mood.getIdleLevel() == 2 && r.nextFloat() < 0.33f) {
                        this.addState(STATE_IDLE, 0)
                    }
                }
            }
            // sweat
            val sweatP = 0.5f * Math.sqrt((1 - mood.getEnergy()).toDouble()).toFloat()
            if (r.nextFloat() < sweatP) {
                this.addState(STATE_CHOP_SWEAT, 2)
            }
        }

        // The ending runs in order: finish animation, collect, state 502, walk back from 35 to 2,
        // then the closing states.
        this.addState(STATE_CHOP_SWEAT, 1)
        this.addState(STATE_COLLECT, 0)
        this.addState(502, 1)
        this.addWalk(35, 2)
        this.addState(1, 2)
        this.queueState(18)
        this.addState(500, 0)
        this.addState(5, 0)

        // The base class starts only after the whole queue has been filled.
        super.onStart()
        getEventDispatcher().subscribe("rain", this)

    }

    override fun onDeactivate() {

    }

    override fun update(deltaMs: Long) {
        super.update(deltaMs)
        // Converts milliseconds to seconds.
        val dt = deltaMs * 0.001f

        when (getCurrentState()) {
            STATE_COLLECT -> {
                this.updateTrack(0, dt, {
                    // The callback attaches the firewood item with a (−10, −91) offset and a value
                    // of 0.5.
                    attachItem(0, 2, "firewood", null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
                })
            }
            STATE_CHOP, STATE_FAIL, STATE_FAIL2, STATE_IDLE, STATE_CHOP_SWEAT ->
                this.advanceTrack(0, dt)

        }
    }

    companion object {

        /**
         * All values are 2000 or above, so setState handles them itself instead of the base class.
         */
        const val STATE_COLLECT = 2002
        const val STATE_CHOP = 2003
        const val STATE_FAIL = 2004
        const val STATE_FAIL2 = 2005
        const val STATE_IDLE = 2006
        const val STATE_CHOP_SWEAT = 2007
    }


    /**
     * STATE_CHOP_SWEAT has no name here, so it uses the base name.
     */
    override fun getStateName(stateIndex: Int): String {
        return when (stateIndex) {
            STATE_COLLECT -> "COLLECT"
            STATE_CHOP -> "CHOP"
            STATE_FAIL -> "FAIL1"
            STATE_FAIL2 -> "FAIL2"
            STATE_IDLE -> "IDLE"
            else -> super.getStateName(stateIndex)
        }
    }
}
