/*
 * Checks the village life part through HostRun: what attach loads and which controller each actor
 * gets, the snowman's age rule, tap skin cycles by region, wind and rain, the fish spot search and
 * shadow colour, and the command table. It also checks what quit and detach leave behind. actor
 * returns null for a missing child, while controller and scene read the class names of an actor's
 * controller and of its running scene. Each case, and each loop pass, opens its own host with use,
 * so it is closed even when an assertion fails.
 */
package app.characters

import geom.Vector2
import host.HostRun
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class VillageTest {
    /**
     * The nullable cast lets a missing actor give null, which the snowman check needs.
     */
    private fun HostRun.actor(name: String) = host.part.container.getChildByName(name) as SpineActor?
    private fun HostRun.controller(name: String) = actor(name)!!.script!!.javaClass.simpleName
    /**
     * This is null when the controller runs no scene.
     */
    private fun HostRun.scene(name: String) = actor(name)!!.script?.childScript?.javaClass?.simpleName

    @Test
    fun `attach loads the props, gives the actors their controllers and starts the chickens, and quit disposes`() {
        HostRun().use { h ->
            val lines = h.run("wait 1")
            // Each prop prints its looped idle within the first second.
            listOf("door", "well", "stump", "tree").forEach { assertTrue("$it idle loop=true" in lines, it) }
            assertNotNull(h.actor("tree_add_spn"))
            // Without a recent build time there is no snowman.
            assertNull(h.actor("snowman_spn"))
            val controllers = mapOf(
                "grandpa" to "ScriptGrandpaController", "grandma" to "ScriptGrandmaController", "dog" to "ScriptDogController",
                "cat" to "ScriptCatController", "horse" to "ScriptHorseController", "cow" to "ScriptCowController",
                "tractor" to "ScriptTractorController",
            )
            controllers.forEach { (actor, controller) -> assertEquals(controller, h.controller(actor)) }
            (1..3).forEach { assertTrue("chicken$it idle/peck loop=true" in lines) }
            val chicken = h.actor("chicken1")!!
            val x = chicken.worldX
            // The chickens start moving by themselves within 20 s.
            assertTrue(h.waitUntil(20) { chicken.worldX != x })
            assertEquals(250f, (h.host.part.container.getChildByName("ball") as Actor).worldZ)

            val grandpa = h.actor("grandpa")!!
            // quit detaches and then disposes the part, leaving disposed actors and an empty
            // container.
            val quit = h.run("quit")
            assertTrue(quit.containsAll(listOf("=== LifePart.doDetach()", "=== LifePart.doDispose()")))
            assertTrue(h.host.part.isDisposed)
            assertTrue(grandpa.isDisposed)
            assertTrue(h.host.part.container.children.isEmpty())
        }
    }

    @Test
    fun `the snowman is loaded only when it was built within the last week`() {
        for ((days, built) in listOf(6 to true, 8 to false)) {
            // 6 and 8 days fall on either side of the one-week limit: 6 days is 518,400,000 ms
            // ago.
            val time = System.currentTimeMillis() - days * 24 * 3600 * 1000L
            val json = JsonObject(mapOf("snowman_build_timestamp" to JsonPrimitive(time)))
            // Builds a part directly, without a host, and attaches it itself.
            val part = VillageLandscape(Stage(1600f), Region(), json).villageLifePart()
            part.attach()
            assertEquals(built, part.container.getChildByName("snowman_spn") != null, "$days days")
            part.dispose()
        }
    }

    @Test
    fun `taps cycle the skins as the part lists them, grandpa's and grandma's by culture`() {
        fun taps(region: String, who: String, n: Int) = HostRun(region).use { h ->
            h.run(*Array(n) { "tap $who" }).map { it.substringAfterLast(' ') }
        }
        // In ru grandpa cycles six skins; in us he cycles five, with american in place of normal
        // and holiday.
        assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "normal", "winter", "holiday"), taps("ru", "grandpa", 6))
        assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "winter", "american"), taps("us", "grandpa", 5))
        assertEquals(listOf("swim", "winter", "russian"), taps("ru", "grandma", 3))
        assertEquals(listOf("swim", "winter", "american"), taps("us", "grandma", 3))
        // The horse wraps round to white after four skins.
        assertEquals(listOf("white", "grey", "brown", "black", "white"), taps("ru", "horse", 5))
        // In a scene each wears the region's everyday skin, whatever a tap gave.
        HostRun("us").use { h ->
            h.run("tap grandpa", "tap grandma", "a", "b", "wait 1")
            assertEquals(listOf("american", "american"), listOf("grandpa", "grandma").map { h.actor(it)!!.spineObject.skeleton.skin })
        }
    }

    @Test
    fun `the wind sways the tree and raises the storm in three levels, snow in winter, and it plays out when calm`() {
        HostRun().use { h ->
            val sway = h.actor("tree_spn")!!.spineObject.state
            val storm = h.actor("tree_add_spn")!!.spineObject.state
            // Wind 6 sets the sway track's alpha to -0.16 and no storm plays; 8, 10 and 15 then
            // pick the three looped storm levels.
            h.run("wind 6")
            assertEquals(-0.16f, sway.getCurrent(1).alpha, 1e-4f)
            assertNull(storm.getCurrent(0))
            for ((wind, level) in listOf(8 to "autumn_storm_leaf", 10 to "autumn_storm_leaf2", 15 to "autumn_storm_leaf3")) {
                h.run("wind $wind")
                assertEquals(level, storm.getCurrent(0).animationName)
                assertTrue(storm.getCurrent(0).loop)
            }
            // At wind 15 the storm plays at 1.55.
            assertEquals(1.55f, storm.getCurrent(0).timeScale, 1e-4f)
            // A negative wind gives an alpha of 1 and turns the storm layer to direction 2.
            h.run("wind -15")
            assertEquals(1f, sway.getCurrent(1).alpha, 1e-4f)
            assertEquals(2, h.actor("tree_add_spn")!!.direction)

            // In calm the sway drops to zero, and the last storm level stops looping and slows to
            // 0.05, so it plays out.
            h.run("wind 0")
            assertEquals(0f, sway.getCurrent(1).alpha, 1e-6f)
            assertEquals("autumn_storm_leaf3", storm.getCurrent(0).animationName)
            assertFalse(storm.getCurrent(0).loop)
            assertEquals(0.05f, storm.getCurrent(0).timeScale, 1e-4f)
            h.run("wait 20", "wind 15")
            assertTrue(storm.getCurrent(0).loop, "the storm starts again when the wind rises after a calm")

            // In winter the storm plays the snow clip instead of leaves.
            h.run("season winter", "wind 8")
            assertEquals("winter_storm_snow", storm.getCurrent(0).animationName)
        }
    }

    @Test
    fun `rain starts the rain sound once, and its end stops it, while the part is attached`() {
        HostRun().use { h ->
            assertEquals(listOf("[sound] play rain loop"), h.run("rain on", "wait 1", "rain on").filter { "[sound]" in it })
            assertTrue(h.host.part.soundManager.isPlaying("rain"))
            assertEquals(listOf("[sound] stop rain"), h.run("rain off"))
            assertFalse(h.host.part.soundManager.isPlaying("rain"))
            // Detached, the part no longer hears the weather; attached again, it hears it.
            h.run("detach")
            assertFalse("[sound] play rain loop" in h.run("rain on", "rain off"))
            h.run("attach")
            assertEquals(listOf("[sound] play rain loop"), h.run("rain on").filter { "[sound]" in it })
        }
    }

    @Test
    fun `the nearest fish spot lies on the side asked, far enough, and the shadow follows the season`() {
        HostRun().use { h ->
            val part = h.host.part
            // The road: 24 at x -108, 5 at 200, 0 at 430, 23 at 565, 1 at 650, 21 at 1320, 22 at 2000.
            assertEquals(5, part.findNearestFishSpot(Vector2(100f, 80f), 2, 50f))
            assertEquals(23, part.findNearestFishSpot(Vector2(300f, 80f), 2, 200f))
            assertEquals(5, part.findNearestFishSpot(Vector2(500f, 80f), 1, 100f))
            // Nothing lies to the right of 2100, so the search gives -1.
            assertEquals(-1, part.findNearestFishSpot(Vector2(2100f, 80f), 2, 0f))

            // The shadow's RGBA is black at alpha 70/255, and in winter blue 128/255 at alpha
            // 35/255.
            assertArrayEquals(floatArrayOf(0f, 0f, 0f, 70 / 255f), part.getShadowColor().values, 1e-6f)
            h.run("season winter")
            assertArrayEquals(floatArrayOf(0f, 0f, 128 / 255f, 35 / 255f), part.getShadowColor().values, 1e-6f)
        }
    }

    @Test
    fun `every command starts its scene on its actor's controller, and quit then ends it cleanly`() {
        val grandpa = mapOf(
            "a" to "GrandpaWander", "thinking" to "GrandpaSingleAnimation", "sleigh" to "GrandpaSingleAnimation",
            "sunbathe" to "GrandpaSingleAnimation", "kite" to "GrandpaSingleAnimation", "tamburin" to "GrandpaShamanAction",
            "bench" to "GrandpaBench", "guitar" to "GrandpaBench", "balalayka" to "GrandpaBench", "book" to "GrandpaBench",
            "spade" to "DiggingScene", "swim" to "GrandpaSwimmingScene", "duck" to "GrandpaSwimmingScene",
            "turns" to "GrandpaWalkAroundHouse", "yoga" to "GrandpaWorkout", "workout" to "GrandpaWorkout", "ski" to "GrandpaSki",
            "scythe" to "GrandpaMow", "fish" to "GrandpaFishing", "mushroom" to "MushroomScene", "cup" to "GrandpaCoffee",
            "dog_play" to "GrandpaDogPlay", "artist" to "GrandpaArtistScript", "mona" to "GrandpaArtistScript",
            "bucket" to "WellScene", "snowman" to "SnowmanGrandpaScript", "skating" to "GrandpaIceSkating",
            "pig_chase" to "PigPursuitScene", "axe" to "GrandpaWoodcutter", "tree" to "AppleTreeScene",
            "testbed" to "GrandpaTestbed", "single" to "GrandpaSingleAction",
        ).mapValues { "grandpa" to it.value }
        // mona is listed for both grandpa and grandma, and testbed also starts GrandmaTestbed.
        val others = mapOf(
            "b" to ("grandma" to "GrandmaWander"), "milk" to ("grandma" to "GrandmaMilkCow"), "mona" to ("grandma" to "GrandmaActor"),
            "d" to ("dog" to "EntranceWalker"), "dog" to ("dog" to "EntranceWalker"), "c" to ("cat" to "RoadWalkerScript"),
            "cat" to ("cat" to "VillageWildlifeController"), "cat_turns" to ("cat" to "WaitingBirdsScript"),
            "horse" to ("horse" to "HorseActor"), "cart" to ("horse" to "HorseActor"), "cow" to ("cow" to "CowActor"),
            "tractor" to ("tractor" to "TractorDrive"), "testbed" to ("grandma" to "GrandmaTestbed"),
        )
        for ((command, expected) in grandpa.entries + others.entries) {
            // A fresh host for each command keeps scenes from carrying over; handleCommand must
            // return true.
            HostRun().use { h ->
                assertTrue(h.host.part.handleCommand(command), command)
                h.run("wait 1")
                val (actor, scene) = expected
                // After 1 s the named actor's controller must run the expected scene class.
                assertEquals(scene, h.scene(actor), command)
                h.run("quit")
            }
        }
    }

    @Test
    fun `an unknown command, no command, or a command once detached answers false`() {
        HostRun().use { h ->
            assertFalse(h.host.part.handleCommand("dance"))
            assertFalse(h.host.part.handleCommand(null))
            h.host.part.detach()
            assertFalse(h.host.part.handleCommand("a"))
        }
    }
}
