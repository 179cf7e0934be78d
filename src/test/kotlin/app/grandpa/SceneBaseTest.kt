/*
 * Checks rules shared by grandpa's and grandma's scene bases on a fresh HostRun per test, closed
 * by use. Small extensions look actors up by name in the host's container, read their current
 * skin, and cast their scripts to the two controllers. The tests cover season skins and a given
 * skin winning, walk offsets queued before a walk, grandma's trip out and back through the door,
 * and rain sending grandpa home. The rain test keeps only grandpa's leaving-related state names,
 * in order, to compare whole sequences.
 */
package app.grandpa

import app.village.grandma.GrandmaTestbed
import grandma.ScriptGrandmaController
import grandpa.ScriptGrandpaController
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The rules of grandpa's and grandma's scene-script bases, through first-commit scripts on the village. */
class SceneBaseTest {
    /**
     * The cast fails the test if the named child is missing or not a SpineActor.
     */
    private fun HostRun.actor(name: String) = host.part.container.getChildByName(name) as SpineActor
    private fun HostRun.skin(name: String) = actor(name).spineObject.skeleton.skin
    private val HostRun.grandpa get() = actor("grandpa").script as ScriptGrandpaController
    private val HostRun.grandma get() = actor("grandma").script as ScriptGrandmaController

    @Test
    fun `the prelude dresses grandpa and grandma for the season`() {
        HostRun().use { h ->
            h.run("thinking", "wait 1")
            assertEquals("normal", h.skin("grandpa"))
            assertTrue(h.actor("grandpa").isVisible)
            // run returns the lines printed while it ran; the PRELUDE line is looked for in them.
            assertTrue("===grandma.setState(PRELUDE, 0)" in h.run("b", "wait 1"))
            assertEquals("russian", h.skin("grandma"))

            h.run("season winter", "thinking", "b", "wait 1")
            assertEquals("winter", h.skin("grandpa"))
            assertEquals("winter", h.skin("grandma"))
            // Made in winter, her controller dresses her back in her culture's everyday skin when the winter is over.
            h.run("season summer", "b", "wait 1")
            assertEquals("russian", h.skin("grandma"))
            h.run("season winter")
            // A skin the controller was given (the summer scenario's) wins over the season.
            h.grandpa.setSkin("naked_flowers")
            h.run("thinking", "wait 1")
            assertEquals("naked_flowers", h.skin("grandpa"))
        }
    }

    @Test
    fun `a walk to a point takes the x and z offsets queued before it`() {
        HostRun().use { h ->
            // Grandpa's testbed starts on point 23 and walks to point 29 (1420, 590) with x offset -50.
            val testbed = GrandpaTestbed(h.grandpa, h.actor("grandpa"), h.grandpa.mood, 0)
            h.grandpa.runScene(testbed)
            // Grandma's starts beside point 23 and walks to point 29 with x offset 100.
            h.grandma.startScene { GrandmaTestbed(h.grandma, h.actor("grandma")) }
            // Both walks must be done and idle within 40 s.
            assertTrue(h.waitUntil(40) { testbed.isIdle() && h.grandma.getScene()!!.isIdle() })
            // 1420 - 50 = 1370 for him; for her 1420 + 100 = 1520, both at z 590.
            assertEquals(1370f, h.actor("grandpa").worldX, 0.01f)
            assertEquals(590f, h.actor("grandpa").worldZ, 0.01f)
            assertEquals(1520f, h.actor("grandma").worldX, 0.01f)
            assertEquals(590f, h.actor("grandma").worldZ, 0.01f)

            // The duck walks out to the pond's point 18 (260, 170) with z offset 40.
            h.run("duck")
            val duck = h.grandpa.scene as ActorScript
            assertTrue(h.waitUntil(30) { duck.state == 11 })
            // At most 400 steps of 0.05 s, 20 s in all, while the duck scene is still in state 11.
            repeat(400) { if (duck.state == 11) h.run("wait 0.05") }
            assertTrue(duck.state != 11)
            assertEquals(260f, h.actor("grandpa").worldX, 0.5f)
            // The pond point's z 170 plus the offset 40 gives 210.
            assertEquals(210f, h.actor("grandpa").worldZ, 0.5f)
        }
    }

    @Test
    fun `grandma comes out through the door and goes home through it, and her finish clears the controller's scene`() {
        HostRun().use { h ->
            h.run("b", "wait 0.5")
            val wander = h.grandma.getScene()!!
            // Half a second after "b" the scene is in state 501, with the home_out/swap clip on
            // track 0.
            assertEquals(501, wander.state)
            val grandma = h.actor("grandma")
            assertTrue(grandma.isVisible)
            assertEquals(800f, grandma.worldX)
            assertEquals(457f, grandma.worldZ)
            assertEquals("home_out/swap", wander.getTrackNames()[0])

            // Within 150 s she must be back in state 500 with a home_in clip on track 0, at the
            // door's x 800.
            assertTrue(h.waitUntil(150) { wander.state == 500 && wander.getTrackNames()[0].startsWith("home_in/") })
            assertEquals(800f, grandma.worldX)
            assertEquals(1, grandma.direction)
            assertTrue(h.waitUntil(5) { wander.isFinished })
            assertFalse(wander.isCancelled)
            assertFalse(grandma.isVisible)
            // Her finish leaves the controller with no child script.
            assertNull(h.grandma.childScript)
        }
    }

    @Test
    fun `rain sends grandpa home running, through the door, and ends his scene, also when it rains as he starts`() {
        HostRun().use { h ->
            h.run("a", "wait 10")
            val wander = h.grandpa.scene as ActorScript
            val from = h.output().size
            h.run("rain on")
            assertTrue(h.waitUntil(10) { wander.getGait() == "run" })
            assertTrue(h.waitUntil(60) { !wander.isRunning })
            // Only the leaving names are kept, in order, from the lines printed since the rain
            // began.
            assertEquals(listOf("RAIN_START", "RAIN_END", "DOOR_STEP", "HOME_IN", "FINISH"), leavingStates(h, from))
            assertTrue(wander.isFinished && !wander.isCancelled)
            // After he is home the gait is back to walk.
            assertEquals("walk", wander.getGait())
            assertFalse(h.actor("grandpa").isVisible)
            assertNull(h.grandpa.childScript)

            val again = h.output().size
            h.run("a")
            val second = h.grandpa.scene as ActorScript
            assertTrue(h.waitUntil(60) { second.isFinished })
            // With the rain still on, a new scene comes out through the door and is sent straight
            // home.
            assertEquals(listOf("DOOR_STEP", "HOME_OUT", "RAIN_START", "RAIN_END", "DOOR_STEP", "HOME_IN", "FINISH"), leavingStates(h, again))
        }
    }

    /**
     * "===grandpa.setState(HOME_IN, 0)" becomes "HOME_IN"; names not in leaving are dropped.
     */
    private fun leavingStates(h: HostRun, from: Int) = h.output().drop(from).filter { it.startsWith("===grandpa.setState(") }
        .map { it.substringAfter('(').substringBefore(',') }.filter { it in leaving }

    /**
     * Initialised when the class is built, before any test method reads it.
     */
    private val leaving = setOf("RAIN_START", "RAIN_END", "DOOR_STEP", "HOME_IN", "FINISH", "HOME_OUT")
}
