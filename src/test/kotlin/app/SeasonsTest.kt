/*
 * Runs the autumn, summer and winter tracks and the garden scene through a HostRun. It checks
 * where the village actors are placed, which scripts they nest and the order of the lines the host
 * prints. scripts follows childScript links down from an actor's controller. assertInOrder looks
 * for each expected line only after the previous match, so other lines may come between them but
 * the expected ones may not swap. Each case opens its own host with use, so nothing carries over
 * between cases.
 */
package app

import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaSki
import app.grandpa.GrandpaWorkout
import app.village.grandma.GrandmaMilkCow
import app.village.grandma.GrandmaWander
import grandma.ScriptGrandmaController
import grandpa.GrandpaAutumnScenario
import grandpa.GrandpaSummerScenario
import grandpa.GrandpaWinterScenario
import grandpa.ScriptGrandpaController
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scene.garden.GarlandScene
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The seasons' tracks (VillageLifePart.onTrackChanged and the scenarios) and the garland scene, through the host. */
class SeasonsTest {
    private val HostRun.grandpa get() = host.part.grandpaActor.script as ScriptGrandpaController
    private val HostRun.grandma get() = host.part.grandmaActor.script as ScriptGrandmaController
    /**
     * The cast fails if no child has that name.
     */
    private fun HostRun.actor(name: String) = host.part.container.getChildByName(name) as SpineActor

    /** The names of the scripts running under the actor's controller, outermost first. */
    private fun scripts(actor: SpineActor): List<String> =
        generateSequence(actor.script?.childScript) { it.childScript }.map { it.javaClass.simpleName }.toList()

    /** Each line occurs in the output, in this order. */
    private fun assertInOrder(out: List<String>, vararg lines: String) {
        // from moves past each match: for the output [a, x, b], lines a then b match at 0 and 2,
        // while b then a fails.
        var from = 0
        for (line in lines) {
            // The index is relative to the sub-list, hence from += i + 1.
            val i = out.subList(from, out.size).indexOf(line)
            assertTrue(i >= 0, "'$line' after line $from of:\n" + out.joinToString("\n"))
            from += i + 1
        }
    }

    @Test
    fun `autumn - grandpa's wheel and slopes on the spot, grandma milks the cow there and walks later, the cat after the bird, the dog digs and runs off`() =
        HostRun().use { h ->
            h.run("track autumn", "wait 0.02")
            val grandpa = h.actor("grandpa")
            val workout = (h.grandpa.scene as GrandpaAutumnScenario).childScript as GrandpaWorkout
            // Flag 1: placed at once, at spot 0 moved back by a quarter of spots 0 and 2's depth.
            assertEquals(430f, grandpa.worldX)
            assertEquals(214.25f, grandpa.worldZ)
            h.run("wait 3")
            val grandma = h.actor("grandma")
            val cow = h.actor("cow")
            assertTrue(h.grandma.getScene() is GrandmaMilkCow)
            // The cow stands 60 to grandma's right, within 1, while she milks.
            assertEquals(grandma.worldX + 60f, cow.worldX, 1f)
            assertTrue(h.waitUntil(60) { h.grandma.getScene() == null })
            // She rests at home for 20 to 40 s; then her walk.
            assertFalse(h.waitUntil(18) { h.grandma.getScene() != null })
            assertTrue(h.waitUntil(25) { h.grandma.getScene() is GrandmaWander })
            val out = h.output()
            assertInOrder(out, "grandpa fitness/wheel/wheel_start loop=false", "grandpa fitness/wheel/wheel_finish loop=false", "grandpa fitness/slopes loop=false")
            assertEquals("naked_flowers", grandpa.spineObject.skeleton.skin)
            assertTrue(workout.isRunning, "the autumn workout stays after the slopes")
            assertInOrder(out, "===cow.onEvent(cow_init_milk)", "grandma milk/milk2 loop=false", "===cow.onEvent(cow_finish_milk)", "===grandma.setState(FINISH, 0)")
            assertInOrder(out, "=== cat: CatScenario", "cat idle/tree/tree_up_bird_1a loop=false", "cat walk/transition/0_tree-to-0 loop=false")
            // The cat's chain is exactly CatScenario then RoadWalkerScript, so after the bird it
            // walks the road inside the scenario.
            assertEquals(listOf("CatScenario", "RoadWalkerScript"), scripts(h.actor("cat")))
            assertInOrder(out, "=== dog: DogAutumnScenario", "dog idle/sniffing loop=false", "dog idle/digs loop=false", "dog idle/barks loop=false",
                "=== dog: DogAutumnScenario finished")
        }

    @Test
    fun `summer - grandpa catches the golden fish at once at the pond, grandma comes out, the dog lies in the sun by the pond and leaves, and he goes home after 180 s`() =
        HostRun().use { h ->
            h.run("track summer", "wait 0.02")
            val dog = h.actor("dog")
            // Placed 180 left of the pond (node 18 at 260, 170) and 10 back.
            assertEquals(80f, dog.worldX, 1f)
            assertEquals(160f, dog.worldZ, 1f)
            val fishing = (h.grandpa.scene as GrandpaSummerScenario).childScript as GrandpaFishing
            // The dog's scenario has ended once its controller runs no child script.
            assertTrue(h.waitUntil(120) { dog.script?.childScript == null })
            val out = h.output()
            // Placed at the pond with no walk, his first animation is the catch.
            assertEquals("grandpa fishing_success loop=false", out.first { it.startsWith("grandpa ") })
            assertEquals("naked_flowers", h.actor("grandpa").spineObject.skeleton.skin)
            assertTrue(fishing.isRunning && h.actor("grandpa").isVisible)
            assertInOrder(out, "===grandma.setState(DOOR_STEP, 0)", "===grandma.setState(HOME_OUT, 1)")
            assertInOrder(out, "=== dog: DogSummerScenario", "dog idle/seat_start loop=false", "dog idle/lie_down loop=false", "dog idle/getting_up loop=false",
                "=== dog: DogSummerScenario finished")
            // It leaves at x 2000.
            assertEquals(2000f, dog.worldX, 1f)
            // The fishing stops after 180 s; he goes home and the scenario ends with it.
            assertTrue(h.waitUntil(200) { h.grandpa.scene == null })
            assertTrue(fishing.isFinished && h.output().contains("grandpa fishing_finish loop=false"))
        }

    @Test
    fun `winter - grandpa runs through on skis from the left, grandma walks at once with no door, the dog runs along the road and howls`() =
        HostRun().use { h ->
            h.run("track winter", "wait 0.02")
            val grandpa = h.actor("grandpa")
            val ski = (h.grandpa.scene as GrandpaWinterScenario).childScript as GrandpaSki
            // The ski scene starts straight on run_through.
            assertEquals("run_through", ski.currentAnimation)
            val x0 = grandpa.worldX
            // The end of the dog's winter scenario serves as the clock for grandpa's run.
            assertTrue(h.waitUntil(30) { h.output().contains("=== dog: DogWinterScenario finished") })
            assertTrue(grandpa.worldX > x0 + 20f, "he runs to the right")
            assertEquals(2, grandpa.direction)
            val out = h.output()
            assertInOrder(out, "===grandma.setState(PRELUDE, 0)", "===grandma.setState(IDLE, 0)", "===grandma.setState(WALK_GRAPH, 8)")
            // Grandma never enters a door state in winter.
            assertTrue(out.none { it.startsWith("===grandma.setState(DOOR_STEP") || it.startsWith("===grandma.setState(HOME_OUT") })
            assertInOrder(out, "=== dog: DogWinterScenario", "dog run/start loop=false", "[sound] play village_dog_howl", "dog idle/howls loop=false")
            assertEquals(2000f, h.actor("dog").worldX, 1f)
        }

    @Test
    fun `an unknown track starts nothing`() = HostRun().use { h ->
        val before = h.grandpa
        // run returns the printed lines; no "=== " line means no script started.
        assertTrue(h.run("track spring", "wait 2").none { it.startsWith("=== ") })
        assertTrue(before === h.grandpa)
        assertNull(before.scene)
    }

    @Test
    fun `the garland scene loads by its path - its rooms, their actions and link, the hidden one, the two doors, and every room hidden in rain`() =
        HostRun().use { h ->
            val out = h.run("scene garden")
            val scene = h.host.scene as GarlandScene
            val rooms = scene.director().layout.rooms.associateBy { it.name }
            // The room names are w1 to w14 without w2, w9 and w11, then "1", in that order.
            assertEquals((1..14).map { "w$it" }.filter { it !in listOf("w2", "w9", "w11") } + "1", rooms.keys.toList())
            for (name in listOf("w1", "w3", "w4", "w5", "w6", "w7", "w8", "w10", "w12", "w13")) {
                val v = rooms.getValue(name).visual
                // Each listed room fades to 0.9, with offsets near (8, 16).
                assertEquals(0.9f, v.fadeTarget, name)
                assertTrue(v.offsetX in 8f..8.1f && v.offsetY in 15f..17f, name)
            }
            // The action and link targets w2, w11 and w9 are the rooms absent from the layout.
            assertEquals(listOf("w2"), rooms.getValue("w1").actions.map { it.target })
            assertEquals(listOf("w11"), rooms.getValue("w10").actions.map { it.target })
            assertEquals(listOf("w9"), rooms.getValue("w8").links)
            assertTrue(rooms.getValue("w14").isHidden && !rooms.getValue("w14").visual.visible)
            assertInOrder(out,
                "[door] door1 in room 1: open door_open-01, close door_close-03, at (798.0, 1040.0), layer 4, speed 120.0, variant 1",
                "[door] door2 in room 1: open door_open-02, close door_close-02, at (834.0, 1040.0), layer 4, speed 120.0, variant 2")
            // With rain on, the scene reloads with 12 rooms, each hidden, with NaN offsets.
            h.run("rain on", "scene garden")
            val wet = (h.host.scene as GarlandScene).director().layout.rooms
            assertEquals(12, wet.size)
            assertTrue(wet.all { !it.visual.visible && it.visual.offsetX.isNaN() && it.visual.offsetY.isNaN() })
            // An unknown path prints a message instead of throwing.
            assertTrue(h.run("scene nowhere").contains("host: no scene at 'nowhere'"))
        }
}
