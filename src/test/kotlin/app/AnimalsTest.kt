/*
 * Runs the dog and the cat through a headless host, using text commands and simulated waits, and
 * checks their script states, positions, speeds and printed animation lines. Each case starts from
 * host(), which runs one short wait, and uses it inside use so the run is always closed. until
 * steps time in 0.05 s slices and stops as soon as its condition holds, so positions are read
 * close to the moment a state changes. A waypoint's x is compared with worldX, and its y with
 * worldZ, the depth.
 */
package app

import app.cat.BirdFlyAwayScript
import app.cat.CatBehavior
import app.cat.RoadWalkerScript
import app.cat.TreeBirdScript
import app.cat.VillageWildlifeController
import app.cat.WaitingBirdsScript
import app.characters.CharacterOwner
import app.dog.BenchBehavior
import app.dog.EntranceWalker
import app.dog.TalkBehavior
import app.grandpa.GrandpaBench
import cat.CatScenario
import cat.ScriptCatController
import dog.ScriptDogController
import grandpa.ScriptGrandpaController
import graph.WaypointGraph
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import script.WaitScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class AnimalsTest {
    private fun point(id: Int) = WaypointGraph.village.requirePoint(id).position
    private val HostRun.dog get() = host.part.dogActor
    private val HostRun.dogs get() = dog.script as ScriptDogController
    /**
     * This is null when the dog's controller runs some other scene, which lets a caller spawn a
     * fresh dog in its place.
     */
    private val HostRun.walker get() = dogs.scene as? EntranceWalker
    private val HostRun.cat get() = host.part.touchHandler.catActor
    private val HostRun.cats get() = cat.script as ScriptCatController

    /** A host whose actors have loaded (they do on the first tick). */
    private fun host() = HostRun().also { it.run("wait 0.05") }

    /** Steps simulated time finely (0.05 s) until the test holds; false if it did not within the time. */
    private fun HostRun.until(seconds: Double, test: () -> Boolean): Boolean {
        // It takes 20 steps per simulated second, so until(60.0) checks at most 1200 times, then
        // once more after the last wait.
        repeat((seconds * 20).toInt()) {
            if (test()) return true
            run("wait 0.05")
        }
        return test()
    }

    /** The dog's speed over half a second of a walk (one that lasts that long). */
    private fun HostRun.walkingSpeed(walker: EntranceWalker): Float {
        // It waits for a walk that is still more than 60 px from its target, so the half-second
        // sample does not reach the waypoint and slow down. The 300 s allow for idles between
        // walks.
        assertTrue(until(300.0) {
            walker.getCurrentState() == 1 && walker.getGait() == "walk" && Math.abs(point(walker.getStateArg()).x - dog.worldX) > 60f
        })
        val x = dog.worldX
        run("wait 0.5")
        // Distance over time: 50 px moved in 0.5 s gives 100 px/s.
        return Math.abs(dog.worldX - x) / 0.5f
    }

    // The jobs, as the host runs them

    @Test
    fun `dog comes in, walks the road with its idles and leaves`() = host().use { h ->
        h.run("dog", "wait 0.1")
        val walker = h.walker!!
        // An ordinary entrance uses start types 0 to 4; type 5 appears only in the bench case
        // below.
        assertTrue(walker.startType in 0..4)
        assertTrue(h.waitUntil(900) { walker.isFinished })
        val printed = h.output()
        assertTrue("dog walk/default loop=true" in printed)
        assertTrue(printed.any { it.startsWith("dog idle/") })
        assertTrue("=== dog: EntranceWalker finished" in printed)
        // It left by an end of the road (24, 22) or, mirrored, by point 32.
        assertTrue(h.dog.worldX <= point(24).x || h.dog.worldX >= point(22).x)
        // x is the on-screen coordinate, unlike worldX, so anywhere outside 0 to 1600 counts as
        // gone.
        assertTrue(h.dog.x < 0f || h.dog.x > 1600f, "out of sight at ${h.dog.x}")
    }

    @Test
    fun `c walks the cat from the road's left end along its route`() = host().use { h ->
        h.run("c")
        // c gives the cat a RoadWalkerScript at once, so this cast holds right after the command.
        val walker = h.cats.scene as RoadWalkerScript
        // It comes in from off the left edge of the screen, at the road's depth.
        assertTrue(h.cat.x < 0f)
        assertEquals(point(5).y, h.cat.worldZ, 1f)
        assertEquals(15, walker.getCurrentState())
        assertTrue(h.until(60.0) { walker.getCurrentState() != 15 })
        // Once it leaves state 15, the cat stands at point 1 to within 5 px.
        assertEquals(point(1).x, h.cat.worldX, 5f)
        h.run("wait 60")
        // A minute later the same walker still runs.
        assertTrue(h.cats.scene is RoadWalkerScript)
        // Either of the two walk clips may be chosen.
        assertTrue(h.output().any { it == "cat walk/0 loop=true" || it == "cat walk/0_lazy loop=true" })
    }

    @Test
    fun `cat_turns walks the cat round the house and finishes`() = host().use { h ->
        // Each cat script varies the cat's size a little, around its own size (the variations do not add up).
        repeat(50) {
            h.run("cat_turns")
            // A ratio within 0.1 of 1 keeps the scale between 0.05625 and 0.06875 on each of the
            // 50 starts.
            assertEquals(1f, h.cat.scale / 0.0625f, 0.1f)
        }
        val script = h.cats.scene as WaitingBirdsScript
        assertTrue(h.waitUntil(120) { script.isFinished })
        assertTrue("=== cat: WaitingBirdsScript finished" in h.output())
    }

    @Test
    fun `cat runs the wildlife loop - a wait, a walker, and after the birds a wait and a walker again`() = host().use { h ->
        h.run("cat", "wait 24")
        val loop = h.cats.scene as VillageWildlifeController
        assertTrue(loop.childScript is WaitScript)
        assertTrue(h.waitUntil(12) { loop.childScript is RoadWalkerScript })
        // This forces the bird flight instead of waiting for it; the flight replaces the walker as
        // the loop's child.
        loop.playBirdFlight()
        val birds = loop.childScript as BirdFlyAwayScript
        val tree = h.host.part.container.getChildByName("tree_spn") as SpineActor
        // Up the tree: the tree's slot "cat" holds the cat, drawn there only.
        assertTrue(h.until(30.0) { birds.getCurrentState() == 1012 && birds.getCurrentSubState() == 1 })
        assertTrue(tree.spineObject.getSkeletonInSlot("cat") === h.cat.spineObject)
        // While the tree's slot holds the cat, the cat itself is not drawn; afterwards it is shown
        // again at point 5's depth.
        assertFalse(h.cat.isVisible)
        assertTrue(h.waitUntil(30) { birds.isFinished })
        assertNull(tree.spineObject.getSkeletonInSlot("cat"))
        assertTrue(h.cat.isVisible)
        assertEquals(point(5).y, h.cat.worldZ, 1f)
        assertTrue(loop.childScript is WaitScript)
        assertTrue(h.waitUntil(36) { loop.childScript is RoadWalkerScript })
    }

    // The dog's rules

    @Test
    fun `each start type brings the dog in from its side and a run-in stops running before the route`() = host().use { h ->
        // type to (where it stands when it stops running, the state it comes in with)
        val stops = mapOf(0 to (point(0) to 2000), 1 to (point(5) to 2003), 2 to (point(5) to 1), 3 to (point(5) to 1), 4 to (point(15) to 1))
        for ((type, stop) in stops) {
            h.dogs.spawnDog(type)
            val walker = h.walker!!
            // spawnDog sets the first state at once, with no wait needed.
            assertEquals(stop.second, walker.getCurrentState(), "type $type")
            // Types 0 and 1 run in at their clips' speed, 40 px/s.
            if (type < 2) {
                // The 2 s wait skips the start of the run; the next 1 s should then cover 40 px in
                // the x-z plane, within 2 px.
                h.run("wait 2")
                val (x, z) = h.dog.worldX to h.dog.worldZ
                h.run("wait 1")
                assertEquals(40.0, Math.hypot((h.dog.worldX - x).toDouble(), (h.dog.worldZ - z).toDouble()), 2.0, "type $type")
            }
            // The test takes 1005 as the end of the run-in, checking the position to within 10 px
            // and the run/end track.
            assertTrue(h.until(60.0) { walker.getCurrentState() == 1005 }, "type $type")
            assertEquals(stop.first.x, h.dog.worldX, 10f, "type $type")
            assertEquals(stop.first.y, h.dog.worldZ, 10f, "type $type")
            assertEquals("run/end", walker.getTrackNames()[0])
        }
        // Types 2 and 3 come in from off the screen, at the road's depth.
        h.dogs.spawnDog(2)
        // Type 2 starts to the right of point 1 and type 3 to the left of point 5, both exactly at
        // point 24's depth.
        assertTrue(h.dog.worldX > point(1).x && h.dog.worldZ == point(24).y)
        h.dogs.spawnDog(3)
        assertTrue(h.dog.worldX < point(5).x && h.dog.worldZ == point(24).y)
    }

    @Test
    fun `the dog walks at its walk speed, plays each idle to its end and holds still while it waits`() = host().use { h ->
        h.dogs.spawnDog(2)
        // The walk speed must be 100 px/s, within 4.
        assertEquals(100f, h.walkingSpeed(h.walker!!), 4f)
        // An idle that a wait follows (a route may have none: the next dog comes then).
        val idles = setOf(1009, 1010, 1017, 1018)
        // If the walker finishes before reaching one of these idles, a new type 2 dog is spawned
        // and watched instead.
        assertTrue(h.until(900.0) { (h.walker ?: h.dogs.spawnDog(2).let { h.walker!! }).getCurrentState() in idles })
        val walker = h.walker!!
        val idle = walker.getTrackNames()[0]
        // 0.9 s into the idle its first track is unchanged, so the idle was not cut short.
        h.run("wait 0.9")
        assertEquals(idle, walker.getTrackNames()[0])
        // The wait state 4 follows within a second; through 5 s of it, x moves less than 0.5 px.
        assertTrue(h.until(1.0) { walker.getCurrentState() == 4 })
        val x = h.dog.worldX
        h.run("wait 5")
        assertEquals(4, walker.getCurrentState())
        assertEquals(x, h.dog.worldX, 0.5f)
    }

    @Test
    fun `a new dog comes in with its whole entrance even when the last one left running`() = host().use { h ->
        h.dogs.spawnDog(3)
        // The type 3 dog is caught while running, and 2.5 s later a type 0 dog replaces it.
        assertTrue(h.until(30.0) { h.walker!!.getTrackNames()[0] == "run/default" })
        h.run("wait 2.5")
        h.dogs.spawnDog(0)
        h.run("wait 5")
        // Five seconds in, the new dog is still in its first state, 2000, so the old run did not
        // skip its entrance.
        assertEquals(2000, h.walker!!.getCurrentState())
    }

    @Test
    fun `on the tractor's warning the dog steps off the road at a run, then walks at its own speed`() = host().use { h ->
        h.dogs.spawnDog(2)
        val walker = h.walker!!
        assertTrue(h.until(60.0) { walker.getCurrentState() == 1005 })
        // The tractor starts only once the dog reaches 1005, so its warning finds the dog on the
        // road.
        h.run("tractor")
        assertTrue(h.until(10.0) { walker.getCurrentState() == 1006 })
        assertTrue(h.until(10.0) { walker.getCurrentState() == 11 })
        assertTrue(h.until(30.0) { walker.getCurrentState() != 11 })
        // After the warning the dog passes through 1006 and 11, then stands 20 past point 24's
        // depth.
        assertEquals(point(24).y + 20f, h.dog.worldZ, 1f)
        // Back on its route it walks at 100 px/s again, not at the run's speed.
        assertEquals(100f, h.walkingSpeed(walker), 4f)
    }

    @Test
    fun `with grandpa on the bench the dog visits him, then runs off and comes back for its route`() = host().use { h ->
        h.run("bench", "wait 40", "d", "wait 0.1")
        val walker = h.walker!!
        assertEquals(5, walker.startType)
        assertTrue(h.until(30.0) { walker.childScript is BenchBehavior })
        // The dog stops 200 to the left of point 34, within 2 px.
        assertEquals(point(34).x - 200f, h.dog.worldX, 2f)
        // 1034 is reached only after grandpa's pet_dog clip has printed.
        assertTrue(h.waitUntil(60) { walker.getCurrentState() == 1034 })
        assertTrue(h.output().any { it.startsWith("grandpa bench/pet_dog") })
        // Back in from off the screen, it stops running before its route.
        assertTrue(h.waitUntil(30) { walker.getCurrentState() == 1005 })
        // Asked on his way home, he lets the dog make friends with no petting, and walks on home.
        host().use { h2 ->
            h2.run("balalayka")
            val bench = (h2.host.part.grandpaActor.script as ScriptGrandpaController).scene as GrandpaBench
            // The TalkBehavior plays only once the bench scene reaches code 1 or 14.
            assertTrue(h2.waitUntil(60) { bench.getStateCode() in setOf(1, 14) })
            h2.dogs.play(TalkBehavior(h2.dog, CharacterOwner.GRANDPA))
            assertTrue(h2.waitUntil(30) { bench.isFinished })
            assertFalse(h2.output().any { it.startsWith("grandpa bench/pet_dog") })
            // The balalayka finish prints exactly once, so the dog's talk neither repeats it nor
            // skips it.
            assertEquals(1, h2.output().count { it.startsWith("grandpa balalayika/balalayka_finish") })
        }
    }

    @Test
    fun `the dog's start checks its scale and its start type`() = host().use { h ->
        assertThrows<IllegalArgumentException> { h.dogs.spawnDog(7) }
        h.dog.scale = 0.1f
        assertThrows<IllegalStateException> { h.dogs.spawnDog(0) }
        h.dog.scale = 0.09374999f
    }

    // The cat's rules

    @Test
    fun `autumn - the cat finishes its climb after the bird, then the bird flies off`() = host().use { h ->
        h.run("track autumn")
        val scenario = h.cats.scene as CatScenario
        // The autumn track starts the cat in TreeBirdScript on the tree_up_bird_1a clip.
        assertTrue(scenario.childScript is TreeBirdScript)
        assertEquals("idle/tree/tree_up_bird_1a", h.cat.spineObject.state.getCurrent(0).animationName)
        // At 0.8 s the climb still plays; by 1.2 s the bird flight has taken over.
        h.run("wait 0.8")
        assertTrue(scenario.childScript is TreeBirdScript)
        h.run("wait 0.4")
        val birds = scenario.childScript as BirdFlyAwayScript
        // The host quits with the cat up in the tree: it lets go of the tree's slot with no error.
        assertTrue(h.until(20.0) { birds.getCurrentState() == 1012 && birds.getCurrentSubState() == 1 })
    }

    @Test
    fun `a cat's idle after a walk plays its clip, and the depth moves take it to the bench, the backyard and back`() = host().use { h ->
        val script = object : CatBehavior(h.cat) {
            override fun runBehaviour() {
                // The queue is a walk to point 8, idle 1003, the depth moves 1015, 1017, 1018 and
                // 1016, then finish 5.
                listOf(1 to 8, 1003 to 0, 1015 to 0, 1017 to 0, 1018 to 0, 1016 to 0, 5 to 0).forEach { addCommand(it.first, it.second) }
            }
        }
        h.cats.play(script)
        assertTrue(h.until(30.0) { script.getCurrentState() == 1003 })
        // 0.9 s in, 1003 still plays, because its clip runs to its end.
        h.run("wait 0.9")
        assertEquals(1003, script.getCurrentState())
        // The depth at which each state starts (0: the finish).
        val entered = mutableMapOf<Int, Float>()
        var x = h.cat.worldX
        var jump = 0f
        assertTrue(h.until(60.0) {
            entered.putIfAbsent(if (script.isFinished) 0 else script.getCurrentState(), h.cat.worldZ)
            // This is the largest x change between 0.05 s steps; 30 px in one step would be 600
            // px/s.
            jump = maxOf(jump, Math.abs(h.cat.worldX - x)).also { x = h.cat.worldX }
            script.isFinished
        })
        // The moves go on with no jump, and end where they lead: back at the tree.
        assertTrue(jump < 30f, "jump $jump")
        // It finishes at point 8; 1017 and 1016 start at point 9's depth and 1018 at point 15's.
        assertEquals(point(8).x, h.cat.worldX, 2f)
        assertEquals(point(9).y, entered[1017]!!, 2f)
        assertEquals(point(15).y, entered[1018]!!, 2f)
        assertEquals(point(9).y, entered[1016]!!, 2f)
        assertEquals(point(8).y, entered[0]!!, 2f)
    }
}
