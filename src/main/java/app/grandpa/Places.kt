/*
 * Extends the waypoint graph with the lookups grandpa's scripts use: positions by id, the
 * rightmost and leftmost points as the two ends, and a shortest-path search over links taken from
 * the graph's paths. The links are built once per graph and kept in a weak map, so findPath pays
 * for them only on first use. The small classes wrap a graph or a transform so each script can
 * read points under its own names. All of them resolve ids through requirePoint.
 */
package app.grandpa

import geom.Transform
import geom.Vector2
import graph.WaypointGraph
import kotlin.math.sqrt
import kotlin.random.Random

// The waypoint graph and small value types as grandpa's scripts read them.

fun WaypointGraph.getLocation(id: Int) = requirePoint(id)
fun WaypointGraph.positionOf(id: Int): Vector2 = requirePoint(id).position()
fun WaypointGraph.at(id: Int): Vector2 = requirePoint(id).position()
fun WaypointGraph.Node.getCoordinates(): Vector2 = position()
fun WaypointGraph.Node.getPoint(): Vector2 = position()

/** The point of the graph nearest to p. */
fun WaypointGraph.findClosest(p: Vector2): Vector2 = closestPoint(p)

/** The two ends of the graph across the screen: the start on the right, the end on the left. */
fun WaypointGraph.getStartId() = nodes.values.maxBy { it.position.x }.id
fun WaypointGraph.getEndId() = nodes.values.minBy { it.position.x }.id

/** Each point is linked to the points next to it on the graph's paths (both ways). */
private val WaypointGraph.links: Map<Int, Set<Int>>
    get() = linkCache.getOrPut(this) {
        // Every node gets an entry even when no path passes through it, so getValue in findPath
        // finds any known id.
        val links = nodes.keys.associateWith { mutableSetOf<Int>() }
        // zipWithNext pairs the neighbouring ids of each path: a path [3, 7, 9] gives links 3–7
        // and 7–9, both ways. The sets absorb duplicates where paths share a segment.
        for ((a, b) in paths.flatMap { it.zipWithNext() }) {
            links.getValue(a).add(b)
            links.getValue(b).add(a)
        }
        links
    }

/**
 * Weak keys let a graph that nothing else holds be collected together with its links.
 */
private val linkCache = java.util.WeakHashMap<WaypointGraph, Map<Int, Set<Int>>>()

/** The shortest way from point a to point b over the links, both ends included. */
fun WaypointGraph.findPath(a: Int, b: Int): List<Int> {
    requirePoint(a)
    requirePoint(b)
    // Dijkstra's search: dist holds the best known length to each reached id, from holds the
    // predecessor on that way, and open holds the ids still to settle.
    val dist = mutableMapOf(a to 0f)
    val from = mutableMapOf<Int, Int>()
    val open = mutableSetOf(a)
    while (open.isNotEmpty()) {
        // The open id with the smallest distance is settled next; once b is taken its distance is
        // final, so the loop stops there.
        val n = open.minBy { dist.getValue(it) }
        open.remove(n)
        if (n == b) break
        for (m in links.getValue(n)) {
            val d = dist.getValue(n) + WaypointGraph.distance(requirePoint(n).position, requirePoint(m).position)
            // An id not reached yet counts as infinitely far.
            if (d < (dist[m] ?: Float.MAX_VALUE)) {
                dist[m] = d
                from[m] = n
                open.add(m)
            }
        }
    }
    // If b was never reached, the result is just [a, b], a direct step; when a == b, the loop
    // below returns [a].
    if (b != a && b !in from) return listOf(a, b)
    val path = mutableListOf(b)
    // Follows the predecessors back from b and then reverses: with from = {7→3, 9→7}, a = 3 and b
    // = 9, it builds [9, 7, 3] and returns [3, 7, 9].
    while (path.last() != a) path.add(from.getValue(path.last()))
    return path.reversed()
}

fun Random.nextIntBetween(from: Int, until: Int) = nextInt(from, until)
/**
 * nextInt excludes its upper bound, so adding one includes `to`: (1, 3) yields 1, 2 or 3.
 */
fun Random.nextIntInRange(from: Int, to: Int) = nextInt(from, to + 1)

/**
 * Euclidean length of the x, y and z components.
 */
fun Transform.length() = sqrt(x * x + y * y + z * z)

/** A 3D pose of which the scripts set x and z: a live view of a transform's components. */
class Pose3d(private val t: Transform) {
    // Indices 0, 1 and 2 of values() are x, y and z; each setter writes into the array that
    // values() returns.
    var x: Float
        get() = t.values()[0]
        set(value) {
            t.values()[0] = value
        }
    var y: Float
        get() = t.values()[1]
        set(value) {
            t.values()[1] = value
        }
    var z: Float
        get() = t.values()[2]
        set(value) {
            t.values()[2] = value
        }
}

/** The areas (waypoint ids) an actor may be placed in or tapped at. */
class Zones(val ids: List<Int>) {
    /**
     * Keeps the wanted ids that are among this zone's ids, in wanted's order; duplicates in wanted
     * stay.
     */
    fun select(wanted: List<Int>) = Zones(wanted.filter { it in ids })
}

/**
 * Points of the scene layout as the painting and snowman scripts name them: children 0 and 2 are the
 * easel's bones, small offsets from the painter (the painting script's example); child n is waypoint n otherwise.
 */
class BoneTransform(private val graph: WaypointGraph) {
    /**
     * The easel's two bones sit 100 units along x from the painter, at y 0 and y 40.
     */
    private val easel = mapOf(0 to Vector2(100f, 0f), 2 to Vector2(100f, 40f))

    inner class Child(private val id: Int) {
        // Ids 0 and 2 come from the easel map; any other id, 1 included, is read from the graph.
        fun toVector(): Vector2 = easel[id]?.copy() ?: graph.requirePoint(id).position()
    }

    fun child(id: Int) = Child(id)
}

/** Ways to a waypoint, as the digging script asks for them. */
class PathFinder(private val graph: WaypointGraph) {
    inner class Route(private val id: Int) {
        /**
         * Gives the waypoint's position directly; no route over the graph is computed.
         */
        fun build(): Vector2 = graph.requirePoint(id).position()
    }

    fun route(id: Int) = Route(id)
}

/** The waypoints by index, as the workout script reads them. */
class Points(private val graph: WaypointGraph) {
    fun at(id: Int): Vector2 = graph.requirePoint(id).position()
}

/** The state and its argument as one record. */
class StateTrack(val state: Int, val value: Int)

/** The path a runner follows: waypoints in order and their positions. */
class WalkPath(val ids: List<Int>, val points: List<Vector2>)

/** Builds paths over the graph's points. */
class PathBuilder(private val graph: WaypointGraph) {
    /**
     * ids and points stay index-aligned: points[i] is the position of ids[i].
     */
    fun buildPath(ids: List<Int>) = WalkPath(ids, ids.map { graph.requirePoint(it).position() })
}
