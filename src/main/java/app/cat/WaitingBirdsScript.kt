/*
 * Puts the actor at node 34, 2 units further along z, facing 1 with no inertia, before base
 * activation. runBehaviour adds ten kind-1 commands with fixed arguments, then (1011, 0).
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.characters.ActorExtensions

class WaitingBirdsScript(actor: SpineActor) : CatBehavior(actor) {

    init {
        setOneShot(true)
    }

    override fun runBehaviour() {
        addCommand(1, 9)
        addCommand(1, 12)
        addCommand(1, 14)
        addCommand(1, 15)
        addCommand(1, 10)
        addCommand(1, 11)
        addCommand(1, 13)
        addCommand(1, 20)
        addCommand(1, 3)
        addCommand(1, 2)
        addCommand(1011, 0)
    }

    override fun onActivated() {
        val landscapePoint = pointGraph().node(34).position()
        scriptActor.worldX = landscapePoint.coords()[0]
        scriptActor.worldZ = landscapePoint.coords()[1] + 2f
        setFacing(1)
        setInertia(ActorExtensions.Inertia.NO_INERTIA)
        // updatePosition comes after the position, facing and inertia changes and before
        // super.onActivated().
        updatePosition()
        super.onActivated()
    }
}
