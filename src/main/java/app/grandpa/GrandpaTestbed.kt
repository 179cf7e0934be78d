/*
 * Holds an actor in a fixed setup. initialize places it on waypoint 23 and queues states 1001,
 * 1002, 12 with -50 and 11 with 29 before the base initialize. scheduleActions adds nothing
 * afterwards. The mood and priority arguments are unused: the base receives priority 1 and
 * getPriority reports 2.
 */
package app.grandpa

import debug.DebugFlags
import app.mood.Mood
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.core.log

class GrandpaTestbed(controller: GrandpaScript, actor: SpineActor, mood: Mood, priority: Int)
    : ActorScript("grandpa_testbed", controller, actor, 1) {

    init { setInertiaControlEnabled(true) }
    private var phase = 1

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled) {
            if (isLogEnabled()) {
                log("===${actor.name}" + ".setState(" + getStateName(state) + ", " + arg + ")")
            }
        }
        super.setState(state, arg)
    }

    override fun initialize() {
        scheduleState(1001)
        scheduleState(1002)
        val position = getWaypoints().getPoint(23).getCoordinates()
        actor.worldX = position.getValues()[0]
        actor.worldZ = position.getValues()[1]
        schedule(12, -50)
        schedule(11, 29)
        super.initialize()
    }

    override fun scheduleActions() {
	}

    override fun getPriority(): Int {
        return 2
    }

    companion object {
	}
}
