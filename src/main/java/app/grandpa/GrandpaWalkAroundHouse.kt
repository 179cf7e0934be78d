/*
 * Sends an actor along a fixed sequence. initialize places it on waypoint 2 after queuing states
 * 1001, 1002 and 502, each with 0. Every call to scheduleActions queues ten state-1 entries.
 * Inertia mode is NO_INERTIA with inertia control on, and movement resumes whenever the script
 * resumes.
 */
package app.grandpa

import app.characters.CharacterScript
import debug.DebugFlags
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.core.log

class GrandpaWalkAroundHouse(controller: GrandpaScript, actor: SpineActor)
    : ActorScript("grandpa_walk_around_house", controller, actor, 0) {

    init {
        setInertiaMode(CharacterScript.InertiaMode.NO_INERTIA)
        setInertiaControlEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        resumeMovement()
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled) {
            if (isLogEnabled()) {
                log("===${actor.name}" + ".setState(" + getStateName(state) + ", " + arg + ")")
            }
        }
        super.setState(state, arg)
    }

    override fun initialize() {
        schedule(1001, 0)
        schedule(1002, 0)
        schedule(502, 0)
        val position = getWaypoints().getPoint(2).getCoordinates()
        actor.worldX = position.getValues()[0]
        actor.worldZ = position.getValues()[1]
        super.initialize()
    }

    override fun scheduleActions() {
		// The order never changes (9, 12, 14, 15, 10, 11, 13, 20, 3, 2), so every batch repeats
		// the same sequence.
		schedule(1, 9)
		schedule(1, 12)
		schedule(1, 14)
		schedule(1, 15)
		schedule(1, 10)
		schedule(1, 11)
		schedule(1, 13)
		schedule(1, 20)
		schedule(1, 3)
		schedule(1, 2)
	}

    companion object {
	}
}
