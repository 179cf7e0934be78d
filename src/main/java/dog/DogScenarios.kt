/*
 * Three seasonal dog scripts. Each one queues a fixed list of DogActor actions and then hands over
 * to the base doStart. Road waypoints are sorted by x, so the first is the leftmost and the last
 * the rightmost. Autumn and winter place the dog 300 units beyond a road end before it comes in.
 * Summer starts from wherever the dog stands. Every queue ends by walking to a road end, followed
 * by one closing action.
 */
package dog

import app.characters.VillageLandscape
import app.dog.DogActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The road's waypoints from left to right, where the dog's seasonal runs enter and leave. */
private fun DogActor.road(): List<Int> =
    (actor.landscapeView.landscape() as VillageLandscape).roadPointIds.sortedBy { graph.requirePoint(it).position.x }

/** Puts the dog off-screen beside a road end, facing into the village. */
private fun DogActor.enterFrom(id: Int, fromRight: Boolean) {
    // The graph keeps ground depth in the vector's y, so that value becomes the world Z below.
    val p = graph.requirePoint(id).position
    // For example, a road end at x 900 entered from the right puts the dog at 1200, and entered
    // from the left puts it at 600.
    actor.setWorldX(p.x + if (fromRight) 300f else -300f)
    actor.setWorldZ(p.y)
    actor.setVisible(true)
    direction = if (fromRight) 1 else 2
    applyDirection()
}

/** Autumn: the dog runs in from the right, sniffs and digs in the leaves, shakes, barks, and runs off to the left. */
class DogAutumnScenario(actor: SpineActor) : DogActor(actor) {
    override fun doStart() {
        // This throws on a road with no points, since last(), first() and indexing each need one.
        val road = road()
        enterFrom(road.last(), true)
        addAction(1006, 0)
        // For example, nine road points give index 6, two thirds of the way from the left.
        addAction(1, road[road.size * 2 / 3])
        addAction(1005, 0)
        addAction(1024, 0)
        addAction(1015, 0)
        addAction(1016, 0)
        addAction(1023, 0)
        addAction(1022, 0)
        addAction(1006, 0)
        addAction(1, road.first())
        addAction(5, 0)
        super.doStart()
    }
}

/** Summer: from where the part put it, the dog walks to the pond (waypoint 18), sits, lies in the sun, gets up, shakes and leaves by the road. */
class DogSummerScenario(actor: SpineActor) : DogActor(actor) {
    override fun doStart() {
        // Summer never repositions the dog; it only makes the dog visible where it already is.
        actor.setVisible(true)
        addAction(1, 18)
        addAction(1009, 0)
        addAction(4, 20_000)
        addAction(1018, 0)
        addAction(4, 30_000)
        addAction(1011, 0)
        addAction(1023, 0)
        addAction(1006, 0)
        addAction(1, road().last())
        addAction(5, 0)
        super.doStart()
    }
}

/** Winter: after the delay (ms), the dog runs through the snow along the road from left to right, howling once on the way. */
class DogWinterScenario(actor: SpineActor, private val delay: Int) : DogActor(actor) {
    override fun doStart() {
        val road = road()
        addAction(4, delay)
        addAction(1006, 0)
        // For example, nine road points give index 4, the middle one.
        addAction(1, road[road.size / 2])
        addAction(1017, 0)
        addAction(1006, 0)
        addAction(1, road.last())
        addAction(5, 0)
        super.doStart()
        enterFrom(road.first(), false)
    }
}
