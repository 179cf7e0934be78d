/*
 * Wraps the landscape's graph and caches sub-graphs keyed by their id list. update() must follow
 * any change of the landscape's graph, or the old graph and the routes built on it keep being
 * returned.
 */
package app.characters

import graph.WaypointGraph

/**
 * The village's waypoints as the characters use them: spots by id, random picks, and sub-graphs
 * (routes) of a few ids. The sub-graphs are cached until the next update().
 */
class LandscapeHelper(private val landscape: VillageLandscape) {
    var graph: WaypointGraph = landscape.graph
        private set
    /**
     * Keys are copies of the callers' id lists, so a caller that later changes its list does not
     * change a key.
     */
    private val subGraphs = mutableMapOf<List<Int>, WaypointGraph>()

    /** Takes the landscape's graph afresh and drops the routes built on the old one. */
    fun update() {
        graph = landscape.graph
        // Without this, the next subGraph call for the same ids would still return a route from
        // the previous graph.
        subGraphs.clear()
    }

    fun getSpot(id: Int): WaypointGraph.Node = graph.getSpot(id)

    /** One of the ids, at random. */
    fun pick(ids: List<Int>): Int = ids.filter { graph.findPoint(it) != null }.random()

    /** The graph of those points only; project() moves a point onto its segments. */
    fun subGraph(ids: List<Int>): WaypointGraph = subGraphs.getOrPut(ids.toList()) { graph.subGraph(ids) }

    /** The points of a route, in the route's order. */
    fun buildPath(ids: List<Int>): WaypointGraph = WaypointGraph(LinkedHashMap(ids.associateWith { graph.requirePoint(it) }))
}

