/*
 * Puts the actor 160 units past point-graph node 5 on x, at that node's z. It then adds fixed
 * commands and sequences before base activation runs, and runBehaviour adds nothing.
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class BirdFlyAwayScript(actor: SpineActor) : CatBehavior(actor) {

    init {
        setOneShot(true)
    }

    override fun runBehaviour() {
    }

    override fun onActivated() {
        val landscapePoint = pointGraph().node(5).position()
        scriptActor.worldX = landscapePoint.coords()[0] + 160f
        scriptActor.worldZ = landscapePoint.coords()[1]
        addSequence(1013)
        addCommand(1012, 0)
        addCommand(1012, 1)
        addCommand(1012, 2)
        addSequence(1014)
        super.onActivated()
    }
}
