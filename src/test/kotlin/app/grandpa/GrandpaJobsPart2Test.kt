/*
 * Drives more of grandpa's scenes through a HostRun and checks the lines they print. Here the
 * state list keeps only the state names, without their arguments. The job helper also captures
 * System.out while the scene starts, so prints from a direct call on the controller count the same
 * as prints from a host line. While it waits, job records, for each state, the scene time at which
 * it first saw that state; this lets tests check when a scene gave up. A watch callback runs on
 * every poll, so tests can sample positions or assert invariants while the scene runs.
 */
package app.grandpa

import debug.DebugFlags
import grandpa.ScriptGrandpaController
import graph.WaypointGraph
import host.HostRun
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Grandpa's jobs, part 2, run through the host: workout, ski, mowing, fishing, mushrooms, coffee, skating, well, woodcutter, apple tree. */
class GrandpaJobsPart2Test {
    /**
     * The debug flags are set before the HostRun is built, isDebug included.
     */
    private val run = DebugFlags.run { LOGGING = true; DEBUG = true; debug = true; isDebug = true; HostRun() }
    private val grandpa get() = run.host.part.grandpaActor
    private val controller get() = grandpa.script as ScriptGrandpaController

    @AfterEach
    fun quit() = run.close()

    /**
     * states keeps names only: "WALK_GRAPH, 2" becomes "WALK_GRAPH". at is filled by job after the
     * Job is built.
     */
    class Job(val scene: ActorScript, val out: List<String>) {
        val states get() = out.filter { it.startsWith("===grandpa.setState(") }.map { it.substringAfter("(").substringBefore(",") }.filter { it != "IDLE" }
        val anims get() = out.filter { it.startsWith("grandpa ") }.map { it.split(" ")[1] }
        /** Scene seconds when it entered the state first. */
        val at = mutableMapOf<String, Float>()
    }

    /** Starts the lines' scene and runs it to its end (at most max s), with rain after rainAt s if given. */
    private fun job(vararg lines: String, max: Int = 400, rainAt: Int? = null, watch: () -> Unit = {}, begin: () -> Unit = { run.run(*lines) }): Job {
        val from = run.output().size
        // What a start called straight on the controller prints, as the host would have.
        val bytes = java.io.ByteArrayOutputStream()
        val out = System.out
        // Autoflush is on, so every println lands in the buffer before it is read.
        System.setOut(java.io.PrintStream(bytes, true))
        // The finally restores the real stream even if begin throws.
        try { begin() } finally { System.setOut(out) }
        val scene = controller.scene as ActorScript
        val at = mutableMapOf<String, Float>()
        // The condition is always false, so this just lets rainAt seconds pass before the rain
        // starts.
        if (rainAt != null) run.waitUntil(rainAt) { false }.also { run.run("rain on") }
        assertTrue(run.waitUntil(max) {
            // Every poll rescans all the new output. putIfAbsent keeps the first time seen, so
            // each time is accurate only to the poll in which the line was noticed.
            run.output().drop(from).filter { it.startsWith("===grandpa.setState(") }.forEach { at.putIfAbsent(it.substringAfter("(").substringBefore(","), scene.getElapsedSeconds()) }
            watch()
            scene.isFinished
        }, "${lines.toList()} ends within $max s")
        // Lines captured during begin come before the host output printed after it.
        return Job(scene, bytes.toString().lines() + run.output().drop(from)).also { it.at += at }
    }

    private fun assertWentHome(j: Job, limit: Float? = null) {
        assertEquals(listOf("DOOR_STEP", "HOME_IN", "FINISH"), j.states.takeLast(3))
        assertFalse(grandpa.isVisible)
        assertEquals(null, controller.scene)
        // On its own, the script leaves once its time is up, not before.
        if (limit != null) assertTrue(j.scene.getElapsedSeconds() in limit..limit + 40f, "${j.scene.getElapsedSeconds()} s")
    }

    private val events get() = run.host.landscape.context.events
    /**
     * Waypoint positions are 2D: x matches worldX and y matches worldZ.
     */
    private fun at(id: Int) = WaypointGraph.village.requirePoint(id).position

    @Test
    fun `yoga sits both lotus sequences on the spot, then goes home`() {
        val j = job("yoga")
        assertFalse("HOME_OUT" in j.states)
        assertTrue(j.states.containsAll(listOf("LOTOS1_START", "LOTOS1_IDLE", "LOTOS1_STOP", "LOTOS2_START", "LOTOS2_IDLE", "LOTOS2_STOP")))
        assertTrue("fitness/lotos_face_finish" in j.anims && "fitness/lotos_position_finish" in j.anims)
        assertWentHome(j)
    }

    @Test
    fun `workout runs an exercise routine, breathes out and goes home`() {
        val j = job("workout")
        // At least four of the states must be exercises: any WORKOUT... state or one of the named
        // moves.
        assertTrue(j.states.count { it.startsWith("WORKOUT") || it in setOf("SLOPES", "WHEEL", "SIT_UP", "HEADSTAND", "MOONWALK_R") } >= 4, "${j.states}")
        // The state right before the first graph walk is the breathing.
        assertEquals("BREATH", j.states[j.states.indexOf("WALK_GRAPH") - 1])
        assertWentHome(j)
    }

    @Test
    fun `queued animations play in turn - the wheel's start, idles and finish, the moonwalk there and back`() {
        val x0 = grandpa.worldX
        var far = 0f
        // The watch records how far he gets from his start while any wheel animation is playing.
        val j = job(watch = { if (grandpa.spineObject.state.getCurrent(0)?.animationName?.contains("wheel") == true) far = maxOf(far, kotlin.math.abs(grandpa.worldX - x0)) }) {
            controller.runScene(GrandpaWorkout.create(controller, grandpa, 1, controller.mood, 1))
        }
        // The cartwheel moves him by its own speed.
        assertTrue(far > 50f, "$far")
        val wheel = j.anims.dropWhile { it != "fitness/wheel/wheel_start" }.take(3)
        assertEquals(listOf("fitness/wheel/wheel_start", "fitness/wheel/wheel_idle"), wheel.take(2))
        assertTrue("fitness/wheel/wheel_finish" in j.anims && "fitness/moon_walk" in j.anims)
        assertTrue(j.states.containsAll(listOf("MOONWALK_R", "MOONWALK_L", "PLANK_IDLE", "PRESS")))
    }

    @Test
    fun `ski skis the road across once with his strides, steps aside when the tractor warns, and ends off-screen at his size`() {
        val size = grandpa.scale
        // In place of a scene that ends as it starts, at his half size all the same.
        run.run("cup", "wait 10", "ski", "wait 2")
        val ski = controller.scene as GrandpaSki
        assertEquals("ski/push2", ski.getTrackNames()[0])
        assertEquals(size * 0.5f, grandpa.scale)
        val x0 = grandpa.worldX
        // He starts on screen, moving in direction 2.
        assertTrue(x0 > 0f && grandpa.direction == 2, "$x0")
        val out = run.run("tractor", "wait 5")
        assertTrue("===grandpa.onEvent(beware_road)" in out && "grandpa ski/walk loop=false" in out)
        // After the warning he stands more than 10 units off the depth of road point 24.
        assertTrue(grandpa.worldZ - at(24).y > 10f, "aside: ${grandpa.worldZ}")
        assertTrue(run.waitUntil(120) { ski.isFinished })
        // He ends beyond x 1600, back within 1 unit of the road, with his scale restored.
        assertTrue(grandpa.worldX > 1600f && grandpa.worldZ - at(24).y < 1f)
        assertEquals(size, grandpa.scale)
    }

    @Test
    fun `scythe mows in passes, turns at the line ends and goes home after 180 s`() {
        val j = job("scythe")
        assertTrue(j.states.count { it == "MOWS" } >= 4 && j.states.count { it == "BEGIN_LINE" } >= 2)
        assertTrue("mow/mow" in j.anims && "mow/mow_finish2" in j.anims)
        // Counts each TURN that is directly followed by a BEGIN_LINE.
        val turns = j.states.zipWithNext().count { (a, b) -> a == "TURN" && b == "BEGIN_LINE" }
        assertTrue(turns >= 2, "${j.states}")
        assertWentHome(j, 180f)
    }

    @Test
    fun `fish in summer walks to the pond, casts, catches or fails, and goes home after 180 s`() {
        val own = grandpa.spineObject.skeletonFile
        val j = job("season summer", "fish")
        assertTrue(j.scene is GrandpaFishing)
        assertEquals(listOf("DOOR_STEP", "HOME_OUT"), j.states.filter { it in setOf("DOOR_STEP", "HOME_OUT") }.take(2))
        assertTrue("fishing_start" in j.anims && ("fishing_success" in j.anims || "fishing_fail" in j.anims))
        // He stops fishing only after 180 s of scene time.
        assertTrue(j.at.getValue("STOP_FISHING") > 180f)
        assertWentHome(j, 180f)
        assertEquals(own, grandpa.spineObject.skeletonFile)
        // Replaced while he fishes: the next scene starts on his own skeleton with no fishing clip left, and leaves him his own.
        run.run("fish", "wait 60", "ski", "wait 0.1")
        assertEquals(own to "ski/push2", grandpa.spineObject.skeletonFile to grandpa.spineObject.state.getCurrent(0)?.animationName)
        // An empty begin: the job picks up the ski already running and runs it to its end.
        job {}
        assertEquals(own, grandpa.spineObject.skeletonFile)
    }

    @Test
    fun `fish in winter drills the ice hole, fishes and goes home after 180 s`() {
        val j = job("season winter", "fish")
        assertTrue(j.scene is WinterFishingScene)
        assertTrue(j.anims.containsAll(listOf("winter_fishing/drill_hole", "winter_fishing/idle", "winter_fishing/finish")))
        assertTrue("winter_fishing/success" in j.anims || "winter_fishing/fail" in j.anims)
        assertWentHome(j, 180f)
    }

    @Test
    fun `mushroom picks and wanders near point 36 with the basket and goes home after 120 s`() {
        var far = 0f
        // The distance from point 36 is sampled only while the scene is in state 2000, 2001 or 11.
        val j = job("mushroom", watch = { if (controller.scene?.let { (it as ActorScript).state } in setOf(2000, 2001, 11)) far = maxOf(far, kotlin.math.abs(grandpa.worldX - at(36).x)) })
        assertFalse("HOME_OUT" in j.states)
        assertTrue(j.out.any { it.contains("attachItemToHand") && it.contains("item=basket") })
        assertTrue("IT_SEEMS" in j.states || "PLUCK" in j.states)
        assertTrue(far in 1f..100f, "$far")
        assertWentHome(j, 120f)
    }

    @Test
    fun `cup sits on the bench with coffee, sips, and goes home after 180 s`() {
        var seat = 0f
        // Records his x on entering state 2000. The bench event must be active on every poll while
        // any scene runs.
        val j = job("cup", watch = { if ((controller.scene as? ActorScript)?.state == 2000) seat = grandpa.worldX; if (controller.scene != null) assertTrue(events.isActive("grandpa_bench")) })
        // The seat is exactly 25 left of point 34.
        assertEquals(at(34).x - 25f, seat)
        assertTrue(j.anims.containsAll(listOf("bench/bench_sit", "coffee/idle_sniff")) && "GETUP" in j.states)
        assertTrue(j.at.getValue("GETUP") > 180f)
        assertFalse(events.isActive("grandpa_bench"))
        assertWentHome(j, 180f)
    }

    @Test
    fun `skating skates on the pond and goes home after 180 s`() {
        var skated = false
        val j = job("skating", watch = {
            val scene = controller.scene as? ActorScript
            if (scene?.state == 2000) skated = true.also { assertEquals(at(18).x, grandpa.worldX, 0.01f) }
            // Off the ice the walk home does not turn him (setAutoDirection(false)).
            if (skated && scene?.state == 1) assertEquals(1, scene.direction)
        })
        assertTrue(j.anims.count { it in setOf("skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka") } >= 10)
        assertEquals("skates/finish", j.anims.last { it.startsWith("skates/") })
        assertWentHome(j, 180f)
    }

    @Test
    fun `bucket walks to the well, takes water and carries it home`() {
        var atWell = false
        // He takes water at 33, facing the well.
        val well = run.host.part.container.getChildByName("well_spn")!!
        // At state 2000 he must be exactly on point 33, in direction 1 exactly when the well
        // sprite is left of him.
        val j = job("bucket", watch = { if ((controller.scene as? ActorScript)?.state == 2000) atWell = grandpa.worldX == at(33).x && (well.x < grandpa.x) == (grandpa.direction == 1) })
        assertTrue(atWell && "well/home_out" in j.anims && "well/take_water" in j.anims && "well animation loop=false" in j.out)
        assertEquals("well/home_in_45", j.anims.last())
        assertTrue("well/walk_empty_bucket" in j.anims && "well/walk_full_bucket" in j.anims, "${j.anims}")
        assertWentHome(j)
    }

    @Test
    fun `axe chops at the stump, collects the firewood and carries it home`() {
        val stump = run.host.part.container.getChildByName("stump_spn")!!
        var far = -1f
        // Starts at -1, so if state 2003 is never reached the range check below fails.
        val j = job("axe", watch = { if ((controller.scene as? ActorScript)?.state == 2003) far = maxOf(far, kotlin.math.abs(grandpa.x - stump.x)) })
        assertTrue(far in 0f..100f, "chops $far from the stump")
        assertTrue(j.states.count { it == "CHOP" } >= 1 && "[sound] play chop.ogg" in j.out)
        // The firewood must appear in hand only from the first COLLECT state on.
        val collect = j.out.indexOfFirst { it.startsWith("===grandpa.setState(COLLECT") }
        assertTrue(j.out.drop(collect).any { it.contains("item=firewood") })
        assertWentHome(j)
        // The firewood the script loaded is the one he carried, and it went with the script.
        assertEquals(null, grandpa.parent!!.getChildByName("firewood"))
        // Ended before he took it in hand, once it is loaded or before that, the scene leaves none either.
        for (wait in listOf("wait 15", "wait 0")) {
            run.run("axe", wait, "cup", "wait 1")
            assertEquals(null, grandpa.parent!!.getChildByName("firewood"), wait)
        }
    }

    @Test
    fun `tree kicks or shakes the apple tree by season, tells the bus, and goes home`() {
        for ((season, tree) in listOf("summer" to "kick_apple_tree", "autumn" to "shake_autumn_tree_mega", "winter" to "shake_winter_tree_mega")) {
            // The event is cancelled first, so isActive below proves that this run set it.
            events.cancel("tree_shake")
            val j = job("season $season", "tree")
            assertTrue("tree $tree loop=false" in j.out, season)
            assertTrue(events.isActive("tree_shake"))
            // The apple collection is played in summer and only then.
            assertEquals(season == "summer", "apple/collection" in j.anims, season)
            assertWentHome(j)
        }
    }

    @Test
    fun `rain sends the mower, the mushroom picker, the coffee drinker, the woodcutter and the apple shaker home early`() {
        for (line in listOf("scythe", "mushroom", "cup", "axe", "tree")) {
            // Rain comes 20 s in; each scene must then finish within 60 s.
            val j = job(line, rainAt = 20, max = 60)
            assertTrue(j.scene.getElapsedSeconds() < 80f, line)
            // Among the last six animations there is a run, except for the scythe and the axe.
            assertTrue(j.anims.takeLast(6).any { it.startsWith("run/") } || line == "scythe" || line == "axe", "$line ${j.anims}")
            // After the chop's finish no further CHOP state starts.
            if (line == "axe") assertFalse(j.out.dropWhile { it != "grandpa woodcutter/choop_wood_finish loop=false" }.any { it.contains("setState(CHOP") })
            assertWentHome(j)
            // Dries the weather and lets a second pass before the next line.
            run.run("rain off", "wait 1")
        }
    }

    @Test
    fun `without start flag 1 he comes out of the house and walks to the scene's spot`() {
        // Each scene is started directly with 0, paired with the waypoint it must walk to.
        val starts = listOf<Pair<() -> Unit, Int>>({ controller.startMushrooms(0) } to 36, { controller.startSkating(0) } to 18,
            { controller.startCup(0u) } to 34, { controller.startTreeWork(0) } to 8)
        for ((start, spot) in starts) {
            val j = job(max = 600, begin = start)
            assertEquals(listOf("DOOR_STEP", "HOME_OUT"), j.states.filter { it == "DOOR_STEP" || it == "HOME_OUT" }.take(2), "$spot")
            // The walk out comes before the first GO_TO_POINT, WALK or WALK_GRAPH state whose
            // argument is the spot.
            assertTrue(j.out.indexOfFirst { it.startsWith("===grandpa.setState(HOME_OUT") } < j.out.indexOfFirst { Regex("setState\\((GO_TO_POINT|WALK|WALK_GRAPH), $spot\\)").containsMatchIn(it) }, "$spot")
        }
    }
}
