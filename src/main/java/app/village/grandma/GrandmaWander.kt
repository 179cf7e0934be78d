/*
 * Runs a villager that, after its entry states, queues state 14 with a random point from
 * wanderPoints at each idle. Once getScriptTime exceeds 60, it queues a fixed closing sequence
 * instead. States from 2000 up are only recorded and do nothing else.
 */
package app.village.grandma

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.core.p
import debug.DebugFlags

class GrandmaWander(controller: VillageController, actor: SpineActor, usage: Int = 0) : VillageActorScript("grandma_wander", controller, actor, usage) {
    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===" + actor.name + ".setState(${getStateName(state)}, $arg)")
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setCurrentState(state)
        setCurrentArg(arg)
    }

    private val wanderPoints = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    override fun chooseIdle() {
        // Past 60 the idle path stops picking waypoints and ends with this fixed sequence.
        if (getScriptTime() > 60) {
            addStateWithArg(14, 2)
            addState(18)
            addState(500)
            addState(5)
            return
        }

        // Each idle passes a random waypoint from wanderPoints as the arg to state 14.
        val point = wanderPoints.random()
        addStateWithArg(14, point)
    }

    override fun onEnter() {
        addState(1000)
        // Only a usage other than 1 queues 18 and 501 with arg 1 first; every usage then heads to
        // point 8.
        if (!isUsage(1)) {
            addState(18)
            addStateWithArg(501, 1)
        }
        addStateWithArg(14, 8)
        super.onEnter()
    }

    companion object
}
