/*
 * Drives the tractor once across the village. It queues its whole route at start, from the
 * leftmost road point to the rightmost, and announces three moments on the landscape's event bus
 * while that queue plays. The controller waits until the actor is ready before it plays the drive.
 * The engine sound starts on APPEAR and stops on DISAPPEAR, or in doStop when the drive ends
 * early.
 */
package tractor

import app.characters.ActorController
import audio.Sound
import app.characters.ActorExtensions
import app.characters.VillageLandscape
import events.EventDispatcher
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The tractor's controller: a drive across the village along the road. */
class ScriptTractorController(actor: SpineActor) : ActorController(actor) {
    /** Flag 1: the tractor starts on the road at once, with no drive-in. */
    fun startDrive(flags: Int) = actor.runWhenReady { play(TractorDrive(it, flags)) }
}

/**
 * The tractor drives along the road from its left end to past its right end. It tells the village
 * on the landscape's event bus: "appear" as it sets off, "beware_road" when it reaches the road's
 * first waypoint (those on the road step aside), "disappear" once it has left the screen.
 */
class TractorDrive(actor: SpineActor, private val flags: Int) : ActorExtensions("tractor", actor) {
    private val engine = Sound("tractor", true)

    init {
        setBaseWalkSpeed(150f)
        setOneShot(true)
    }

    override fun doStart() {
        // The road ids are sorted by their waypoint's x, so first() is the leftmost point and
        // last() is the rightmost, whatever order the landscape lists them in.
        val road = (actor.landscapeView.landscape() as VillageLandscape).roadPointIds.sortedBy { graph.requirePoint(it).position.x }
        val start = graph.requirePoint(road.first()).position
        // Without flag 1 it starts 300 to the left of the first point: a first point at x 200
        // gives a start x of -100.
        actor.setWorldX(start.x - if (flags and 1 != 0) 0f else 300f)
        actor.setWorldZ(start.y)
        actor.setVisible(true)
        // The direction is set before applyDirection so that the actor faces its travel direction
        // from the first frame.
        direction = 2
        applyDirection()
        addCommand(APPEAR)
        addCommand(1, road.first())
        // BEWARE is queued right after the move to the first road point, so it fires only when
        // that move ends.
        addCommand(BEWARE)
        road.drop(1).forEach { addCommand(1, it) }
        addCommand(12, 300)
        addCommand(11, road.last())
        addCommand(DISAPPEAR)
        addCommand(5)
        super.doStart()
    }

    override fun applyState(state: Int, arg: Int) {
        // The base state runs first; any state other than the three custom ones returns here and
        // skips the event code.
        super.applyState(state, arg)
        val event = when (state) {
            APPEAR -> "appear"
            BEWARE -> "beware_road"
            DISAPPEAR -> "disappear"
            else -> return
        }
        if (state == APPEAR) engine.play()
        if (state == DISAPPEAR) {
            engine.stop()
            actor.setVisible(false)
        }
        getEventBus().dispatch(EventDispatcher.Event(event, this))
        // The custom states only announce, so the script moves on at once to state 3.
        setState(3, 0)
    }

    override fun doStop() {
        engine.stop()
        super.doStop()
    }

    override fun getStateName(state: Int) = when (state) {
        APPEAR -> "APPEAR"
        BEWARE -> "BEWARE_ROAD"
        DISAPPEAR -> "DISAPPEAR"
        else -> super.getStateName(state)
    }

    /**
     * The speed is ignored: any motion plays drive.
     */
    override fun pickAnimation(speed: Float, isMoving: Boolean) = if (isMoving) "drive" else "idle"

    companion object {
        const val APPEAR = 1000
        const val BEWARE = 1001
        const val DISAPPEAR = 1002
    }
}
