package app.characters

import graph.WaypointGraph

/** The characters' depth layer: the village's waypoints span it, from the front to the back. */
object CharacterLayer {
    /** A depth in front of every waypoint, where a character passes before all the others. */
    fun frontPseudoZ(): Float = WaypointGraph.village.nodes.values.minOf { it.position.y } - 10f
}
