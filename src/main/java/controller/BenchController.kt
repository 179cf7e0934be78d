/*
 * Maps an actor to a seat offset around waypoint 34, 35 units to either side, by its name alone.
 */
package controller

import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor

/**
 * The bench by waypoint 34 and its two seats: grandma takes the right one, anyone else the left
 * one. Seats are offsets along x from the waypoint.
 */
class BenchController(view: LandscapeView) {
    private val seats = floatArrayOf(-35f, 35f)

    fun getSeatX(actor: Actor): Float = seats[if (actor.name == "grandma") 1 else 0]
}
