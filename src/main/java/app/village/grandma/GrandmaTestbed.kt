/*
 * Keeps a persistent villager at a fixed place. onEnter puts it 20 less in x and 2 more in z than
 * point 23, then queues base states 1000, 12 and 11 before super. chooseIdle queues nothing, so
 * idling adds no states.
 */
package app.village.grandma

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import rs.core.p
import debug.DebugFlags

class GrandmaTestbed(controller: VillageController, actor: SpineActor) : VillageActorScript("grandma_testbed", controller, actor, 1) {
    init {
        setPersistent(true)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===" + actor.name + ".setState(${getStateName(state)}, $arg)")
        super.setState(state, arg)
    }

    override fun chooseIdle() {

    }

    override fun onEnter() {
        addState(1000)
        val point = getPoints().getPoint(23).getPosition()
        actor.worldX = point.getData()[0] - 20f
        actor.worldZ = point.getData()[1] + 2f
        addStateWithArg(12, 100)
        addStateWithArg(11, 29)
        super.onEnter()
    }

    companion object
}
