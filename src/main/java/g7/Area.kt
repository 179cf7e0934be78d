/*
 * Classifies a ground point by its depth against the span of the graph's point depths; x plays no
 * part, and either bound itself counts as within.
 */
package g7

import geom.Vector2
import graph.WaypointGraph

/**
 * Where a ground point lies against the walkable area that the graph's points span in depth: 0 within
 * it, 1 in front of it, 2 behind it.
 */
fun WaypointGraph.classifyPoint(p: Vector2): Int {
    // max and min throw on a graph with no points.
    val depths = nodes.values.map { it.position.y }
    return when {
        p.y > depths.max() -> 2
        p.y < depths.min() -> 1
        else -> 0
    }
}
