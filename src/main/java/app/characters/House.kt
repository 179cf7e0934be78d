/*
 * Both depths come from waypoint 2 of the shared village graph; the wall is 5 units deeper than
 * the door.
 */
package app.characters

import graph.WaypointGraph

/** The characters' house: its door opens at waypoint 2, and its wall stands just behind the door step. */
object House {
    fun getEntranceZ() = WaypointGraph.village.requirePoint(2).position.y

    fun getDepth() = getEntranceZ() + 5f
}
