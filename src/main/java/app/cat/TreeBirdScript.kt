/*
 * Puts the actor 120 units short of node 8's x, at that node's z, facing 2. It then makes the
 * actor visible and starts one tree animation on track 0 after base activation. runBehaviour adds
 * nothing.
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class TreeBirdScript(actor: SpineActor) : CatBehavior(actor) {

    init {
        setOneShot(true)
    }

    override fun runBehaviour() {
    }

    override fun onActivated() {
        super.onActivated()
        val landscapePoint = pointGraph().node(8).position()
        scriptActor.worldX = landscapePoint.coords()[0] - 120f
        scriptActor.worldZ = landscapePoint.coords()[1]
        scriptActor.direction = 2
        setFacing(2)
        updatePosition()

        scriptActor.visible = true

        val track = checkNotNull(setAnimation(0, "idle/tree/tree_up_bird_1a", false,  false))
        // 120 / 30f evaluates to 4, so playback starts at track time 4.
        track.trackTime = 120 / 30f

    }
}
