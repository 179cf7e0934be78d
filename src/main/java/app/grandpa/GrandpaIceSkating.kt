/*
 * Runs the grandpa's ice-skating session at spot 18 with a single state, 2000, which plays the
 * skateAnims entry chosen by its sub state. setupTracks opens with sub state 0, start. Each
 * pickNextState call then adds a random figure, or after 180 s adds finish and the leave commands.
 * Skate animations take the inverse actor scale as their parameter. Culling is turned on for every
 * state change and turned off again only while skating.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import debug.DebugFlags
import app.mood.Mood
import rs.core.log

class GrandpaIceSkating(
    controller: GrandpaScript,
    actor: SpineActor,
    private val myMood: Mood,
    startState: Int = 0
) : ActorScript("grandpa_ice_skating", controller, actor, startState) {
    private var isSkating = false
    /**
     * Inverse of the actor scale; with getScale() of 0.8 every skate animation gets 1.25.
     */
    private val speedScale = 1f / getScale()
    private val skateAnims = arrayOf(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka"
    )
    override fun getAnimationParam(track: Int, animationName: String): Float {
        return if (animationName in skateAnims) {
            speedScale
        } else {
            super.getAnimationParam(track, animationName)
        }
    }

    override fun setState(newState: Int, subState: Int) {
        if (DebugFlags.isDebug) {
            if (this.isLogging()) {
                log("===" + actor.getName() + ".setState(" + this.getStateName(newState) + ", " + subState + ")")
            }
        }
        // Culling is re-enabled here for every state, including states passed to the base class,
        // and state 2000 switches it off.
        this.getSpine().setUseCulling(true)

        if (newState < 2000) {
            super.setState(newState, subState)
            return
        }
        this.setStateId(newState)
        this.setSubState(subState)

        when (newState) {
            2000 -> {
                // The sub state indexes skateAnims: 0 start, 1 finish, and 2 to 5 the skating
                // figures.
                this.playAnimation(0, skateAnims[this.getSubState()], false)
                this.getSpine().setUseCulling(false)
                this.setDirection(1)
                // Direction stays fixed at 1 for the whole time on the ice.
                setAutoDirection(false)
            }
        }
    }

    override fun setupTracks() {
        this.queueCommand(1001)
        this.queueCommand(1002)
        if (this.hasFlag(1)) {
            val spot = getLocations().getSpot(18)
            val position = spot.getPosition()
            // Takes X and Z from the first two components of the spot position.
            actor.setWorldX(position.getData()[0])
            actor.setWorldZ(position.getData()[1])
        } else {
            this.queueCommand(18)
            this.queueCommand(501)
            pushCommand(1, 3)
            pushCommand(1, 18)
        }

        this.pushCommand(2000, 0)
        super.setupTracks()
    }

    override fun update(deltaTime: Long) {
        super.update(deltaTime)
        val dt = deltaTime * 0.001f

        when (getStateId()) {
            2000 -> updateTrack(0, dt)
        }
    }

    override fun pickNextState() {
        if (isSkating || getElapsedSeconds() > 180f) {
            // Sub state 1 plays "skates/finish" before the walk-away and leave commands.
            pushCommand(2000, 1)
            pushCommand(1, 2)
            this.queueCommand(18)
            queueCommand(500)
            queueCommand(5)

        } else {

            // nextInt(2, 6) gives 2 to 5, one of skating, skating2, toe_loop or lastochka.
            pushCommand(2000, getRandom().nextInt(2, 6))
        }
    }

    companion object
}
