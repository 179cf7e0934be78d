/*
 * Builds a bare cat actor on a 1280-wide stage and landscape view, with no host, and drives cat
 * scripts by advancing the shared main ticker in milliseconds. One case checks that a one-shot
 * script walks its waypoints, ends at point 2 and yawns. The other checks that a wait holds the
 * queue while leftover speed decays. After the wait, the script's own state plays until its track
 * completes.
 */
package app.characters

import app.cat.CatBehavior
import app.cat.WaitingBirdsScript
import graph.WaypointGraph
import landscape.LandscapeView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.core.Ticker
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class ActorExtensionsTest {
    private fun cat(): SpineActor {
        val stage = Stage(1280f)
        val view = LandscapeView(Any())
        stage.addChild(view)
        val actor = SpineActor(view)
        actor.name = "cat"
        view.addChild(actor)
        return actor
    }

    @Test
    fun `a one-shot cat walks its waypoints in order, yawns and finishes`() {
        val actor = cat()
        val script = WaitingBirdsScript(actor)
        actor.runScript(script)
        // After one second the script runs in state 1.
        Ticker.main.advance(1000)
        assertTrue(script.isRunning)
        assertEquals(1, script.getCurrentState())
        val node2 = WaypointGraph.village.requirePoint(2).position
        var seconds = 0
        // It advances one second at a time, for at most 600 s, and stops as soon as the script
        // finishes.
        while (script.isRunning && seconds++ < 600) Ticker.main.advance(1000)
        assertTrue(script.isFinished)
        assertEquals(node2.x, actor.worldX, 0.01f)
        assertEquals(node2.y, actor.worldZ, 0.01f)
        assertEquals("idle/yawns_in_profile", script.getTrackNames()[0])
    }

    @Test
    fun `a wait holds the queue for its time, then the script's own state plays until its track completes`() {
        val actor = cat()
        val script = object : CatBehavior(actor) {
            init {
                setOneShot(true)
            }

            override fun runBehaviour() {
                // A 2000 ms wait, then 1003, then the finish 5, so the 1004 queued after the
                // finish never plays.
                addCommand(4, 2000)
                addCommand(1003)
                addCommand(5)
                addCommand(1004)
            }
        }
        actor.runScript(script)
        // A speed left from a walk slows to a stop at the cat's deceleration while it waits.
        script.getVelocity().values()[0] = 60f
        val x = actor.worldX
        // At 1900 ms the wait still holds and x has moved under 10 px; at 2100 ms, 1003 plays
        // idle/seat.
        Ticker.main.advance(1900)
        assertEquals(4, script.getCurrentState())
        assertEquals(x, actor.worldX, 10f)
        Ticker.main.advance(200)
        assertEquals(1003, script.getCurrentState())
        assertEquals("idle/seat", script.getTrackNames()[0])
        // 1003 ends within 1100 ms more, and the queue stops at 5.
        Ticker.main.advance(1100)
        assertTrue(script.isFinished)
        assertFalse(script.getTrackNames().contains("idle/jumping_butterfly"))
    }
}
