/*
 * Holds the waypoints keyed by id, with paths as lists of ids, and answers lookups, nearest-point
 * queries and projection onto path segments. Node positions are Vector2 values whose y holds the
 * ground z. The shared village graph is parsed lazily from a classpath resource on first use.
 * subGraph builds route graphs with a single path in the given order.
 */
package graph

import geom.Vector2
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The village's waypoint graph: numbered points on the ground plane (x, z), read from a plain data
 * file with one "id x z" line per point, and the paths that link them ("path" and ids in turn).
 */
class WaypointGraph(val nodes: Map<Int, Node>, val paths: List<List<Int>> = emptyList()) {

    /**
     * position is the node's shared vector, while the accessor functions return fresh copies that
     * callers may change without moving the node.
     */
    class Node(val id: Int, x: Float, z: Float) {
        val position = Vector2(x, z)

        fun position(): Vector2 = position.copy()
        fun getLocation(): Vector2 = position.copy()
        fun getStartPoint(): Vector2 = position.copy()
        fun copy(): Vector2 = position.copy()
    }

    fun getPoint(id: Int): Node = requirePoint(id)
    fun node(id: Int): Node = requirePoint(id)
    fun getNode(id: Int): Node = requirePoint(id)
    fun getSpot(id: Int): Node = requirePoint(id)
    fun getPath(id: Int): Node = requirePoint(id)
    /**
     * Every lookup alias above ends here and throws IllegalStateException for an unknown id;
     * findPoint returns null instead.
     */
    fun requirePoint(id: Int): Node = nodes[id] ?: error("No waypoint $id")
    fun findPoint(id: Int): Node? = nodes[id]

    /** The graph of those points only, with the ids in their order as its one path (a route). */
    fun subGraph(ids: Collection<Int>) = WaypointGraph(nodes.filterKeys { it in ids }, listOf(ids.toList()))
    fun getRoute(ids: Collection<Int>) = subGraph(ids)

    /** The id of the point nearest to p. */
    fun closestId(p: Vector2): Int = nodes.values.minBy { distance(it.position, p) }.id

    /**
     * closestId throws on a graph with no points, since minBy needs one.
     */
    fun closestPoint(p: Vector2): Vector2 = requirePoint(closestId(p)).position()

    /** p moved onto the nearest segment of the graph's paths. */
    fun project(p: Vector2): Vector2 = paths.flatMap { it.zipWithNext() }
        .map { (a, b) -> projectOnSegment(p, requirePoint(a).position, requirePoint(b).position) }.minByOrNull { distance(it, p) } ?: p.copy()

    /** Of the given ids, the one nearest to point id. */
    fun findClosest(id: Int, ids: List<Int>): Int = ids.minBy { distance(requirePoint(it).position, requirePoint(id).position) }

    companion object {
        /**
         * Parsed once, on first access, then shared.
         */
        val village: WaypointGraph by lazy { load("/graph/village.txt") }

        fun load(resource: String): WaypointGraph {
            // A missing resource throws IllegalStateException naming it.
            val text = checkNotNull(WaypointGraph::class.java.getResource(resource)) { resource }.readText()
            // Text after '#' is dropped, and blank lines go. For example, "7 120.5 300 # note"
            // gives ["7", "120.5", "300"].
            val (paths, points) = text.lines().map { it.substringBefore('#').trim().split(Regex("\\s+")) }.filter { it[0].isNotEmpty() }
                .partition { it[0] == "path" }
            // A point line needs at least three fields, or the destructuring throws; extra fields
            // are ignored, and a bad number throws NumberFormatException.
            val nodes = points.map { (id, x, z) -> Node(id.toInt(), x.toFloat(), z.toFloat()) }
            // A repeated id keeps the point from its last line.
            return WaypointGraph(nodes.associateBy { it.id }, paths.map { it.drop(1).map(String::toInt) })
        }

        fun distance(a: Vector2, b: Vector2) = hypot(a.x - b.x, a.y - b.y)

        private fun projectOnSegment(p: Vector2, a: Vector2, b: Vector2): Vector2 {
            val dx = b.x - a.x
            val dz = b.y - a.y
            val len = dx * dx + dz * dz
            // A zero-length segment projects onto its start point.
            if (abs(len) < 1e-6f) return a.copy()
            // Clamping snaps points beyond an end to that end. For example, a=(0,0), b=(10,0) and
            // p=(15,3) give t 1.5, clamped to 1, so the result is (10,0).
            val t = (((p.x - a.x) * dx + (p.y - a.y) * dz) / len).coerceIn(0f, 1f)
            return Vector2(a.x + dx * t, a.y + dz * t)
        }
    }
}
