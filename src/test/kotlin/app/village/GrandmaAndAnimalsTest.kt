/*
 * Checks grandma's jobs, the cow, the horse, the cart ride and the tractor through a HostRun per
 * test, closed by use. Extensions find actors by name, cast their controllers' scenes to the cow
 * and horse types, and measure an actor's ground speed by running half a second of the host. Tests
 * follow a scene until it stops running, recording its states or the time it started leaving, then
 * check its finish, its end position and the printed state and clip lines. assertInOrder checks
 * that given lines come in order with others allowed between, and the milk helpers pick grandma's
 * states and milking clip names out of the output.
 */
package app.village

import app.characters.ActorExtensions
import app.village.grandma.GrandmaMilkCow
import app.village.grandma.GrandmaTestbed
import app.village.grandma.GrandmaWander
import app.village.horse.HorseActor
import cow.ScriptCowController
import events.EventDispatcher
import grandma.ScriptGrandmaController
import grandpa.ScriptGrandpaController
import graph.WaypointGraph
import horse.ScriptHorseController
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.core.Ticker
import tractor.ScriptTractorController
import village.cow.CowActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs
import kotlin.math.hypot

/** Grandma's jobs (b, milk, testbed), the cow, the horse (horse, cart) and the tractor, through the host. */
class GrandmaAndAnimalsTest {
    private fun HostRun.actor(name: String) = host.part.container.getChildByName(name) as SpineActor
    private val HostRun.grandma get() = actor("grandma").script as ScriptGrandmaController
    /**
     * as? gives null while the cow controller holds no scene or a scene that is not a CowActor.
     */
    private val HostRun.cow get() = (actor("cow").script as ScriptCowController).getScene() as? CowActor
    private val HostRun.horse get() = (actor("horse").script as ScriptHorseController).scene as HorseActor?
    private fun point(id: Int) = WaypointGraph.village.requirePoint(id).position
    /**
     * Ticker time in milliseconds, compared below with 60_000, 120_000 and 180_000.
     */
    private fun now() = Ticker.main.time
    /** The actor's ground speed over the next half second. */
    private fun HostRun.speed(name: String): Float {
        // Measuring runs the host for 0.5 s: a move of 15 units in that time gives a speed of 30
        // per second.
        val (x, z) = actor(name).worldX to actor(name).worldZ
        run("wait 0.5")
        return hypot(actor(name).worldX - x, actor(name).worldZ - z) / 0.5f
    }
    /** The walk out (14) is queued or running, or already done. */
    private fun ActorExtensions.leaving() = getCurrentState() == 14 || getCommands().any { it.first == 14 } || !isRunning

    /** The lines appear in this order (others may come between). */
    private fun assertInOrder(out: List<String>, vararg lines: String) {
        // Each line is searched for only after the previous match: if the first is found at 3, the
        // next search starts at 4.
        var from = 0
        for (line in lines) {
            val i = out.subList(from, out.size).indexOf(line)
            assertTrue(i >= 0, "'$line' missing after line $from")
            from += i + 1
        }
    }

    /**
     * Keeps grandma's setState lines except "IDLE, 0".
     */
    private fun List<String>.grandmaStates() = filter { it.startsWith("===grandma.setState(") && "(IDLE, 0)" !in it }
    /**
     * "grandma milk/milk2 loop=false" gives "milk2".
     */
    private fun List<String>.milkClips() = filter { it.startsWith("grandma milk/") }.map { it.substringAfter("milk/").substringBefore(' ') }

    @Test
    fun `b - grandma comes out, walks to random waypoints and goes home after a minute`() = HostRun().use { h ->
        h.run("b")
        val wander = h.grandma.getScene() as GrandmaWander
        val start = now()
        assertTrue(h.waitUntil(180) { !wander.isRunning })
        // More than 60,000 ms must pass before she stops.
        assertTrue(now() - start > 60_000)
        val states = h.output().grandmaStates()
        assertInOrder(states, "===grandma.setState(DOOR_STEP, 0)", "===grandma.setState(HOME_OUT, 1)", "===grandma.setState(WALK_GRAPH, 8)")
        val walks = states.filter { "WALK_GRAPH" in it }.map { it.substringAfter(", ").removeSuffix(")").toInt() }
        assertTrue(walks.size > 3)
        // All graph walks but the last must target one of these points.
        assertTrue(setOf(15, 11, 34, 8, 5, 1, 18, 9).containsAll(walks.dropLast(1)))
        // Each graph walk goes waypoint by waypoint.
        assertTrue(states.count { "(WALK, " in it } > walks.size)
        val home = listOf("WALK, 2", "DOOR_STEP, 0", "HOME_IN, 0", "FINISH, 0").map { "===grandma.setState($it)" }
        assertEquals(home, states.takeLast(4))
        assertTrue(wander.isFinished && !wander.isCancelled)
        assertFalse(h.actor("grandma").isVisible)
    }

    @Test
    fun `milk - the cow comes beside her, she milks, the cow walks off and she carries the full bucket home`() = HostRun().use { h ->
        h.run("milk", "wait 0.1")
        val milk = h.grandma.getScene() as GrandmaMilkCow
        val cow = h.cow!!
        assertTrue(h.waitUntil(30) { cow.getCurrentState() == 19 })
        // Waypoint positions keep depth in y: the cow stands 60 right of and 10 deeper than point
        // 25.
        assertEquals(point(25).x + 60, h.actor("cow").worldX, 1f)
        assertEquals(point(25).y + 10, h.actor("cow").worldZ, 1f)
        assertTrue(h.waitUntil(60) { !milk.isRunning })
        val out = h.output()
        assertInOrder(
            // Round the house (by 10) to the spot behind it.
            out, "===grandma.setState(HOME_OUT, 0)", "===grandma.setState(GO_TO_SPOT, 25)", "===grandma.setState(WALK, 10)",
            "===grandma.setState(GO_TO_SPOT, 25)", "===grandma.setState(WAIT_COW, 0)",
            "===grandma.setState(TURN_TO_COW, 0)", "bucket filling loop=false", "===grandma.setState(WALK_GRAPH, 2)",
            "bucket full loop=false", "===grandma.setState(FINISH, 0)",
        )
        val clips = out.milkClips()
        assertTrue(clips.first().startsWith("start") && clips.last().startsWith("end"), "$clips")
        // At least ten clips whose name begins with "milk" during the milking.
        assertTrue(clips.count { it.startsWith("milk") } >= 10, "$clips")
        assertTrue(out.any { it.startsWith("[sound] play milking_") })
        // Told "cow_finish_milk", the cow no longer holds by her: it walks off.
        assertTrue("===cow.onEvent(cow_finish_milk)" in out && cow.getCurrentState() != 19)
        assertTrue(milk.isFinished && !milk.isCancelled)
        assertFalse(h.actor("grandma").isVisible)
    }

    @Test
    fun `cow - a cow comes to graze on the pasture, leaves after 180 s, and the next one comes later`() = HostRun(spawn = true).use { h ->
        h.run("cow", "wait 0.1")
        val cow = h.cow!!
        val start = now()
        // Its walk-in speed, taken just after it enters, is the base for the 0.6 ratio below.
        val walkIn = h.speed("cow")
        h.run("wait 100")
        assertTrue(cow.isRunning && h.actor("cow").isVisible)
        assertTrue(h.actor("cow").worldZ >= point(15).y)
        // Standing, it takes a step clip: that takes it on a little.
        cow.setState(4, 5000)
        h.run("wait 1")
        cow.setState(CowActor.CowState.WALK_STEP1, 0)
        assertTrue(h.speed("cow") > 10f)
        var leftAt = 0L
        var facing = 0
        assertTrue(h.waitUntil(400) {
            // Until leaving is first seen, facing keeps the cow's latest facing, so it holds the
            // facing it had when it decided to leave.
            if (leftAt == 0L && cow.leaving()) leftAt = now() else if (leftAt == 0L) facing = cow.getFacing()
            cow.getCurrentState() == 14 || !cow.isRunning
        })
        // After its walk in, it walks slowly (SET_SLOW_WALK): at 0.6 of that speed. One that grazed at 32 has no walk out.
        if (cow.isRunning) assertEquals(0.6f, h.speed("cow") / walkIn, 0.02f)
        assertTrue(h.waitUntil(100) { !cow.isRunning })
        // At least 180,000 ms from its start until it began to leave.
        assertTrue(leftAt - start >= 180_000, "left after ${leftAt - start} ms")
        assertTrue(cow.isFinished && !cow.isCancelled)
        assertEquals(point(32).x, h.actor("cow").worldX, 1f)
        assertTrue(h.actor("cow").screenX > 1600f, "it leaves the stage")
        // It walks in its "walk/default"; facing left (1) when it decides to leave, it turns first.
        val out = h.output()
        assertTrue("cow walk/default loop=true" in out)
        assertEquals(facing == 1, "cow walk/turn loop=false" in out, "facing $facing")
        // A new cow scene must appear within 36 s.
        assertTrue(h.waitUntil(36) { h.cow != null })
    }

    @Test
    fun `horse - types 0, 1 and 6 enter by the road from either side or by the pasture, idle, and leave after 120 s`() {
        // Each type gets its own fresh host, closed before the next.
        for (type in listOf(0, 1, 6)) HostRun().use { h ->
            (h.actor("horse").script as ScriptHorseController).startScenario(type, true)
            h.run("wait 0.04")
            val horse = h.horse!!
            val actor = h.actor("horse")
            val start = now()
            // Type 0 starts left of x 0, the others right of 1600.
            assertTrue(if (type == 0) actor.worldX < 0 else actor.worldX > 1600, "type $type starts at ${actor.worldX}")
            assertEquals(if (type == 6) point(15).y else point(0).y, actor.worldZ, 1f)
            val seen = mutableSetOf<Int>()
            var leftAt = 0L
            assertTrue(h.waitUntil(400) {
                seen += horse.state
                if (leftAt == 0L && horse.leaving()) leftAt = now()
                !horse.isRunning
            })
            // At least one idle state of 1002, 1003 or 1006 must have been seen.
            assertTrue(seen.any { it in setOf(1002, 1003, 1006) }, "type $type idles: $seen")
            // It runs in its "run/default"; each KICKS (arg 1 to 3) plays 2 to 4 kicks in a row.
            val clips = h.output().filter { it.startsWith("horse ") }
            assertTrue("horse run/default loop=true" in clips)
            // Kick clips become "k", other horse clips "-", and splitting on "-" gives each run of
            // kicks: "--kk-kkk-" gives kk and kkk.
            val kicks = clips.joinToString("") { if ("idle/kicks" in it) "k" else "-" }.split("-").filter { it.isNotEmpty() }
            assertTrue(kicks.all { it.length >= 2 }, "kicks in a row: $kicks")
            assertTrue(leftAt - start >= 120_000, "type $type left after ${leftAt - start} ms")
            assertTrue(horse.isFinished && !horse.isCancelled)
            // Type 6 ends at point 32, the road types at point 22.
            assertEquals(point(if (type == 6) 32 else 22).x, actor.worldX, 1f)
            assertTrue(actor.screenX > 1600f, "type $type leaves the stage")
            // Standing on a point of its idle walks, it picks another one.
            val on = if (type == 6) 30 else 1
            actor.worldX = point(on).x
            actor.worldZ = point(on).y
            // A separate HorseActor on the same node, never started, picks 40 idle actions; none
            // may be a command with arg 1 to the point it stands on.
            val picks = HorseActor(actor, type).apply { startLayerIndex = if (type == 6) 1 else 0; setStartPosition(0f); repeat(40) { chooseIdleAction() } }.getCommands()
            assertFalse(1 to on in picks, "$picks")
            // A road horse after it enters on the road, at the stage's edge.
            (actor.script as ScriptHorseController).startScenario(0, true)
            h.run("wait 0.04")
            assertEquals(point(0).y, actor.worldZ, 1f)
            assertTrue(actor.worldX < 0, "enters at ${actor.worldX}")
        }
        // Type 7 starts on the pasture with its steps; a step clip takes it on a little.
        HostRun().use { h ->
            (h.actor("horse").script as ScriptHorseController).startScenario(7, true)
            h.run("wait 0.04")
            // Type 7 is in state 1002 straight away.
            assertEquals(1002, h.horse!!.state)
            assertTrue(h.speed("horse") > 10f)
        }
    }

    @Test
    fun `cart - the horse pulls grandpa on the cart across the road, on the sleigh in winter`() {
        for ((season, name) in listOf("summer" to "cart", "winter" to "sleigh")) HostRun().use { h ->
            h.run("season $season", "fish", "wait 60", "cart", "wait 1")
            val horse = h.horse!!
            val vehicle = h.actor(name)
            val grandpa = h.actor("grandpa")
            val controller = grandpa.script as ScriptGrandpaController
            // His own skeleton sits in the vehicle's "Grandpa" slot while he drives.
            assertSame(grandpa.spineObject, vehicle.spineObject.getSkeletonInSlot("Grandpa"))
            assertTrue(controller.isDriving)
            // The clip is "sleigh/idle" in summer as well as winter.
            assertEquals("sleigh/idle", grandpa.spineObject.state.getCurrent(0).animationName)
            // His actor waits hidden at home, and no scene of his starts during the ride.
            val ride = controller.scene
            h.run("fish", "wait 5")
            assertTrue(ride === controller.scene && !grandpa.isVisible)
            assertEquals(h.actor("horse").worldX, vehicle.worldX)
            assertTrue(h.waitUntil(40) { !horse.isRunning })
            assertTrue(horse.isFinished && !horse.isCancelled)
            // From one end of the road past the other: 150 beyond point 22 (types 2, 4) or point 24 (types 3, 5).
            val x = h.actor("horse").worldX
            // The horse must end within 1 of 150 past point 22 or 150 before point 24.
            assertTrue(listOf(point(22).x + 150, point(24).x - 150).any { abs(it - x) < 1 }, "ends at $x")
            assertTrue(vehicle.isDisposed)
            assertFalse(controller.isDriving)
            // The ride leaves him hidden at point 2's x with no scene, and the vehicle's slot
            // empty.
            assertTrue(controller.scene == null && !grandpa.isVisible && grandpa.worldX == point(2).x)
            assertNull(vehicle.spineObject.getSkeletonInSlot("Grandpa"))
        }
    }

    @Test
    fun `tractor - it crosses the road telling appear, beware_road and disappear, and grandpa on skis slows at the road`() = HostRun().use { h ->
        val heard = mutableListOf<String>()
        val bus = h.host.landscape.context.events
        // Listeners are added before the commands run, so all three events are caught in order.
        for (name in listOf("appear", "beware_road", "disappear")) bus.addListener(name, EventDispatcher.Listener<EventDispatcher.Event> { heard += it.name })
        h.run("ski", "tractor", "wait 0.04")
        val drive = (h.actor("tractor").script as ScriptTractorController).scene!!
        // The tractor's x is below 0 when the drive starts.
        assertTrue(h.actor("tractor").x < 0f, "it sets off out of sight")
        assertTrue(h.waitUntil(40) { !drive.isRunning })
        assertEquals(listOf("appear", "beware_road", "disappear"), heard)
        assertTrue(drive.isFinished && !drive.isCancelled)
        assertTrue(h.actor("tractor").worldX > point(22).x)
        assertFalse(h.actor("tractor").isVisible)
        val out = h.output()
        // His beware_road event and push2 clip come between the tractor sound's start and its
        // stop.
        assertInOrder(out, "[sound] play tractor loop", "===grandpa.onEvent(beware_road)", "grandpa ski/push2 loop=false", "[sound] stop tractor")
    }

    @Test
    fun `rain ends the milking after the clip that plays, and she goes home`() = HostRun().use { h ->
        h.run("milk")
        val milk = h.grandma.getScene() as GrandmaMilkCow
        // Rain comes while state 2000 has arg 2 or 3, so the milking is cut short.
        assertTrue(h.waitUntil(30) { milk.getCurrentState() == 2000 && milk.getCurrentArg() in 2..3 })
        val before = h.output().size
        h.run("rain on", "wait 2")
        val clips = h.output().milkClips()
        // The last clip must be an end clip, after fewer than five milk clips.
        assertTrue(clips.last().startsWith("end") && clips.count { it.startsWith("milk") } < 5, "$clips")
        // Told "cow_finish_milk", the cow waits a moment, then walks off to point 31.
        assertTrue(h.cow!!.let { it.getCurrentState() to it.getStateArg() } in listOf(4 to 1500, 1 to 31))
        assertTrue(h.waitUntil(30) { !milk.isRunning })
        assertInOrder(h.output().drop(before), "===grandma.setState(WALK_GRAPH, 2)", "===grandma.setState(HOME_IN, 0)", "===grandma.setState(FINISH, 0)")
    }

    @Test
    fun `start flag 1 puts grandma on the spot with no door, and the cow it brings holds beside her at once`() = HostRun().use { h ->
        // Autumn's milking: flags 3 (1 on the spot, 2 a fresh cow) in the instant mode, at the pond (point 18, the cow 100 to the left).
        h.run("track autumn", "wait 0.1")
        assertTrue(h.grandma.getScene() is GrandmaMilkCow)
        assertEquals(19, h.cow!!.getCurrentState())
        assertEquals(point(18).x - 100, h.actor("cow").worldX, 1f)
        // She stands 60 left of the cow: point 18 minus 160, the cow at point 18 minus 100.
        assertEquals(point(18).x - 160, h.actor("grandma").worldX, 1f)
        assertTrue(h.actor("grandma").isVisible)
        h.run("wait 1")
        assertFalse(h.output().grandmaStates().any { "DOOR_STEP" in it || "HOME_OUT" in it || "WALK" in it || "GO_TO" in it })
        // Her first milking clip is milk2, with no start clip before it.
        assertEquals("milk2", h.output().milkClips().first())
    }

    @Test
    fun `testbed - grandma's testbed walks beside grandpa's to point 29, stays, and holds off other scenes`() = HostRun().use { h ->
        h.run("testbed", "wait 30")
        val testbed = h.grandma.getScene() as GrandmaTestbed
        // Grandma stands at point 29 plus 100 and grandpa at point 29 minus 50.
        assertEquals(point(29).x + 100, h.actor("grandma").worldX, 1f)
        assertEquals(point(29).x - 50, h.actor("grandpa").worldX, 1f)
        assertEquals("idle", h.actor("grandma").spineObject.state.getCurrent(0).animationName)
        h.run("milk", "wait 1")
        // Her testbed is still her scene after "milk", and it keeps running.
        assertSame(testbed, h.grandma.getScene())
        assertTrue(testbed.isRunning)
    }
}
