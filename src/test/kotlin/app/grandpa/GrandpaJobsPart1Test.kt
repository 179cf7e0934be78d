/*
 * Runs grandpa's scenes end to end inside a HostRun and checks what the scripts print. Each test
 * types command lines into the host, lets the ticker run, then reads two kinds of output line:
 * state changes ("===grandpa.setState(NAME, arg)") and animation starts ("grandpa name ..."). The
 * job helper notes where the output stands before a scene starts and runs the scene until it
 * finishes. It then wraps only the lines printed since then in a Job, which parses them into
 * states, animation names and state arguments. assertWentHome checks the ending that every job
 * shares: door step, going in, finish, grandpa hidden and no scene left on the controller.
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
import rs.core.Ticker

/** Grandpa's jobs, part 1, run through the host: wander, single animations, shaman, tour, bench, digging, swimming, testbed, single actions. */
class GrandpaJobsPart1Test {
    // Each script logs its state changes under its own switch, as the host example turns them on.
    private val run = DebugFlags.run { LOGGING = true; DEBUG = true; debug = true; HostRun() }
    /**
     * Read afresh on each access, so it always points at the actor of the current host part.
     */
    private val grandpa get() = run.host.part.grandpaActor
    /**
     * The cast throws if the actor's script is not the grandpa controller, which fails the test at
     * once.
     */
    private val controller get() = grandpa.script as ScriptGrandpaController

    @AfterEach
    fun quit() = run.close()

    /**
     * Holds one scene and the output lines it printed; seconds is the job's run time, rounded down
     * to whole seconds.
     */
    class Job(val scene: ActorScript, val out: List<String>, val seconds: Long) {
        // "===grandpa.setState(WALK, 9)" becomes "WALK, 9"; the idle resets "IDLE, 0" are dropped
        // so that positions in the list count only real steps.
        val states get() = out.filter { it.startsWith("===grandpa.setState(") }.map { it.substringAfter("(").removeSuffix(")") }.filter { it != "IDLE, 0" }
        // "grandpa sleigh/idle loop=true" becomes "sleigh/idle", the second space-separated word.
        val anims get() = out.filter { it.startsWith("grandpa ") }.map { it.split(" ")[1] }
        // For "WALK" the states "WALK, 9" and "WALK, 12" give [9, 12]; toInt throws if an argument
        // is not a whole number.
        fun args(state: String) = states.filter { it.startsWith("$state, ") }.map { it.substringAfter(", ").toInt() }
    }

    /**
     * Runs one host line and returns the scene the controller holds afterwards; the cast fails if
     * the line started no scene.
     */
    private fun start(line: String): ActorScript {
        run.run(line)
        return controller.scene as ActorScript
    }

    /** Runs the line until its scene ends, with rain from rainAt seconds on if given. */
    private fun job(line: String, max: Int, rainAt: String? = null, begin: () -> ActorScript = { start(line) }): Job {
        // Taken before the scene starts, so the Job sees only this job's lines.
        val from = run.output().size
        val t0 = Ticker.main.time
        val scene = begin()
        // Rain starts rainAt seconds into the scene, after a host wait.
        if (rainAt != null) run.run("wait $rainAt", "rain on")
        assertTrue(run.waitUntil(max) { scene.isFinished }, "$line ends within $max s")
        // Stops the rain so that the next job in the same test starts dry.
        if (rainAt != null) run.run("rain off")
        // Ticker time is in milliseconds; 95 400 ms becomes 95 s by integer division.
        return Job(scene, run.output().drop(from), (Ticker.main.time - t0) / 1000)
    }

    /**
     * True when the given strings appear next to each other, in order: [A, B, C].has(B, C) is
     * true, but has(A, C) is false.
     */
    private fun List<String>.has(vararg run: String) = java.util.Collections.indexOfSubList(this, run.toList()) >= 0

    private fun assertWentHome(j: Job) {
        // These must be the last three states, in this order.
        assertEquals(listOf("DOOR_STEP, 0", "HOME_IN, 0", "FINISH, 0"), j.states.takeLast(3))
        assertFalse(grandpa.isVisible)
        assertEquals(null, controller.scene)
    }

    @Test
    fun `a wanders between the points of one set with mini scenes and goes home after 90 s`() {
        val j = job("a", 300)
        // The door step and the walk out are the third and fourth states of the wander.
        assertEquals(listOf("DOOR_STEP, 0", "HOME_OUT, 0"), j.states.drop(2).take(2))
        // The last graph walk is left out. The targets of all the others must fall within one of
        // two point sets.
        val targets = j.args("WALK_GRAPH").dropLast(1).toSet()
        assertTrue(setOf(8, 9, 34, 2, 3, 18).containsAll(targets) || setOf(1, 23, 0, 5).containsAll(targets), "$targets")
        assertTrue(j.anims.any { it.startsWith("mini_scene/") } && "ACTION" in j.states.map { it.substringBefore(",") })
        // A graph walk sets off from where he stands, turning with rotation/0 from a scene.
        assertTrue(j.states.filter { it.startsWith("WALK, ") }.zipWithNext().none { (a, b) -> a == b } && "rotation/0" in j.anims)
        assertTrue(j.seconds in 90..200, "${j.seconds} s")
        assertWentHome(j)
    }

    @Test
    fun `thinking, sleigh, sunbathe and kite play their animation in a loop, in sight, until the next scene`() {
        // The four scenes are started back to back with no reset, so each new scene replaces the
        // one before it.
        for ((line, animation) in listOf("thinking" to "mini_scene/thinkig_like_steve", "sleigh" to "sleigh/idle", "sunbathe" to "sunbathe", "kite" to "kite")) {
            val scene = start(line)
            run.run("wait 20")
            // After 20 s each scene is still running in state 2000.
            assertTrue(scene.isRunning && scene.state == 2000, line)
            assertEquals(animation, grandpa.spineObject.state.getCurrent(0).animationName)
            assertTrue(grandpa.spineObject.state.getCurrent(0).loop && grandpa.isVisible, line)
        }
        // Each scene that the next one replaces ends, and the controller hears it.
        assertEquals(3, run.output().count { it == "=== grandpa: GrandpaSingleAnimation cancelled" })
    }

    @Test
    fun `tamburin dances with the tambourine on the spot, then goes home`() {
        val j = job("tamburin", 120)
        // The tambourine is attached to his hand, and there is no HOME_OUT: the dance starts on
        // the spot, not at the door.
        assertTrue(j.out.any { "item=buben" in it } && "HOME_OUT, 0" !in j.states)
        // The first three animations are the start, the idle and the dance.
        assertEquals(listOf("schaman/start", "schaman/idle", "schaman/dance"), j.anims.take(3))
        assertTrue("schaman/finish" in j.anims && "joy/joy_jump" !in j.anims)
        assertWentHome(j)
        // In the fullest mood the spot lies farthest out: either of its two spots is on the stage.
        controller.mood.addValue(1f)
        // Repeated eight times because there are two spots to choose from; a reset clears each run
        // before the next one.
        repeat(8) {
            run.run("wait 0.1", "tamburin", "wait 0.1")
            // x is checked against the 0 to 1600 range; the failure message prints worldX.
            assertTrue(grandpa.x in 0f..1600f, "dances at ${grandpa.worldX}")
            controller.reset()
        }
    }

    @Test
    fun `turns tours the house waypoints round after round`() {
        val scene = start("turns")
        val from = run.output().size
        // 300 s is enough for at least two full rounds.
        run.run("wait 300")
        val walks = Job(scene, run.output().drop(from), 0).args("WALK")
        val round = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2)
        // The first 20 WALK targets are the ten-point round twice over.
        assertEquals(round + round, walks.take(20))
        assertTrue(scene.isRunning)
        // On resume the scene turns him to his walk again.
        run.run("pause")
        // Flips the direction: 1 becomes 2 and 2 becomes 1, so the resume has something to
        // correct.
        grandpa.direction = 3 - scene.direction
        run.run("resume")
        assertEquals(scene.direction, grandpa.direction)
        // A scene started while paused is held until the resume too.
        run.run("pause", "a", "wait 5")
        val wander = controller.scene as ActorScript
        assertEquals(0f, wander.getElapsedSeconds())
        run.run("resume", "wait 1")
        assertTrue(wander.getElapsedSeconds() > 0f)
    }

    @Test
    fun `bench, guitar, balalayka and book sit, play their variant and leave after their time`() {
        // Each row mixes a name, a range of ACTION arguments for the play, the ACTION argument
        // that closes the play, and a time limit. Destructuring a List<Any> is why the casts below
        // are needed.
        for ((line, play, end, limit) in listOf(
            listOf("bench", 1..8, 7, 180), listOf("guitar", 12..15, 13, 180), listOf("balalayka", 9..11, 11, 30), listOf("book", 16..22, 17, 180),
        )) {
            val j = job(line as String, 400)
            // The third state, after the door step and the walk out, is the sit.
            assertEquals("SIT, 0", j.states[2], line)
            // The first ACTION argument must lie in the variant's range, for example 12 to 15 for
            // the guitar.
            assertTrue((play as IntRange).contains(j.args("ACTION").first()), "$line ${j.states}")
            // The closing action, the getup and a graph walk to point 2 must come one right after
            // another.
            assertTrue(j.states.has("ACTION, $end", "GETUP, 0", "WALK_GRAPH, 2"), "$line ${j.states}")
            // The time is checked only between batches of idles: the book's batch of 8 to 11 readings can end it over 40 s past its time.
            assertTrue(j.seconds in (limit as Int)..limit + 60, "$line ${j.seconds} s")
            assertWentHome(j)
        }
    }

    @Test
    fun `spade digs on the spot, and a deep hole ends one of four ways, its animations played in turn`() {
        val endings = listOf(
            listOf("diging/climb_out"), listOf("diging/throw_out_oil", "mini_scene/scratch_head"),
            listOf("diging/throw_out_treasure", "diging/climb_out_treasure", "diging/hole_treasure"),
            listOf("diging/throw_out_shovel", "diging/climb_out_shovel", "diging/hole_shovel"),
        )
        // The deep hole is left to chance, so the dig runs up to 16 times; any stops at the first
        // run that reaches one.
        assertTrue((1..16).any {
            val j = job("spade", 400)
            assertTrue("HOME_OUT, 0" !in j.states && "diging/dig" in j.anims)
            assertWentHome(j)
            // A run with no DIG_DEEP still has to go home, but it does not count.
            val n = j.args("DIG_DEEP").firstOrNull() ?: return@any false
            // The DIG_DEEP argument, 0 to 3, picks the ending. Its animations must directly follow
            // diging/dig_hole: for 1, the oil throw and then the head scratch.
            assertEquals(endings[n], j.anims.dropWhile { it != "diging/dig_hole" }.drop(1).take(endings[n].size))
            true
        })
    }

    @Test
    fun `swim goes to the pond, swims laps, comes ashore and goes home`() {
        val j = job("swim", 900)
        assertTrue(j.states.map { it.substringBefore(",") }.containsAll(listOf("JUMP", "SWIM", "DIVE", "COME_ASHORE")))
        assertEquals(listOf("swimming/get_out_of_water", "swimming/shake_after_water"), j.anims.dropWhile { it != "swimming/get_out_of_water" }.take(2))
        assertWentHome(j)
        // In the energetic mood he runs out of the door.
        controller.mood.addEnergy(1f)
        val scene = start("swim")
        // Polls in 0.1 s steps, up to 3 s, until the scene reaches state 2008.
        repeat(30) { if (scene.state != 2008) run.run("wait 0.1") }
        // He is on the depth of waypoint 2, within 2 units; a waypoint's y is compared with
        // worldZ.
        assertEquals(WaypointGraph.village.requirePoint(2).position.y, grandpa.worldZ, 2f)
        // The hurry lasts the run to the pond: he walks home.
        val home = job("swim", 900) { scene }
        // Once he leaves the water, no run animation follows.
        assertTrue(home.anims.dropWhile { it != "swimming/get_out_of_water" }.none { it.startsWith("run/") }, "${home.anims}")
    }

    @Test
    fun `duck drifts and flips in the ring, comes ashore and goes home`() {
        val j = job("duck", 1200)
        assertTrue(j.states.map { it.substringBefore(",") }.containsAll(listOf("JUMP", "DUCK_SWIM", "DUCK_FLIP", "DUCK_COME_ASHORE")))
        assertTrue(j.anims.containsAll(listOf("duck/swimming", "duck/get_out_of_water", "duck/home_in")))
        // Out from the jump, the first flip turns him back.
        val afterFlip = j.out.dropWhile { it != "===grandpa.setState(DUCK_FLIP, 0)" }.drop(1).filter { it.startsWith("grandpa ") || it.startsWith("===grandpa.setState(D") }
        assertTrue(afterFlip.first().startsWith("grandpa duck/rotation"), "${afterFlip.take(3)}")
        assertWentHome(j)
    }

    @Test
    fun `testbed puts him on waypoint 23, walks him 50 short of waypoint 29, and he stands`() {
        val scene = start("testbed")
        val p23 = WaypointGraph.village.requirePoint(23).position
        assertEquals(p23.x, grandpa.worldX, 0.01f)
        val p29 = WaypointGraph.village.requirePoint(29).position
        // Waits up to 60 s for worldX to hit exactly 50 short of point 29.
        assertTrue(run.waitUntil(60) { grandpa.worldX == p29.x - 50f })
        run.run("wait 1")
        assertEquals(p29.x - 50f, grandpa.worldX, 0.5f)
        assertEquals(p29.y, grandpa.worldZ, 0.5f)
        assertEquals("idle", scene.getTrackNames()[0])
        assertTrue(scene.isRunning && grandpa.isVisible)
        // Along the graph he follows the road: from point 1, where he stands, to point 0 by point 23.
        val p1 = WaypointGraph.village.requirePoint(1).position
        grandpa.worldX = p1.x
        grandpa.worldZ = p1.y
        // The command is given while he stands on point 1.
        scene.addCommand(14, 0)
        // run.run returns the lines printed during the 30 s wait; the walk visits 23 and then 0.
        assertEquals(listOf(23, 0), Job(scene, run.run("wait 30"), 0).args("WALK"))
    }

    @Test
    fun `single plays a mini scene, and each action plays and ends with grandpa home or parked hidden`() {
        job("single", 120)
        for ((action, animation) in listOf(0 to "mini_scene/shake_ones_fist", 1 to "feed_chicken", 3 to "mini_scene/go_out_with_a_gun", 4 to "mini_scene/peep_out", 5 to "mini_scene/peep_out_candle")) {
            // The action is started by a direct call on the controller, not by a host line.
            val j = job("action $action", 120) { controller.startSingleAction(action); controller.scene as ActorScript }
            // Each action must play its animation and end on FINISH. Every action but 1 must also
            // loop the window's idle.
            assertTrue(animation in j.anims && j.states.last() == "FINISH, 0" && (action == 1 || "grandpa_window idle loop=true" in j.out), "$action")
            assertFalse(grandpa.isVisible)
        }
        // After the loop the grandpa_window child is still visible.
        assertTrue(run.host.part.container.getChildByName("grandpa_window")!!.isVisible)
    }

    @Test
    fun `rain sends him home early from the wander, bench, shaman dance (with a joy jump), digging, swim and duck ring`() {
        // Rain 20 s in must end the wander in under 60 s, with both a rain start and a rain end.
        val wander = job("a", 90, "20")
        assertTrue(wander.states.containsAll(listOf("RAIN_START, 0", "RAIN_END, 0")) && wander.seconds < 60, "${wander.seconds} s ${wander.states}")
        assertWentHome(wander)
        val guitar = job("guitar", 60, "10")
        // Rain at 10 s: he hurries, plays the closing guitar action 13, then gets up.
        assertTrue(guitar.states.has("HURRY, 0", "ACTION, 13", "GETUP, 0") && guitar.seconds < 40, "${guitar.states}")
        val shaman = job("tamburin", 60, "1.5")
        assertTrue(shaman.anims.has("schaman/finish", "joy/joy_jump"), "${shaman.anims}")
        // Digging in lines, he hurries and leaves off with the spade (a deep hole or an early treasure only stop the dig run).
        assertTrue((1..16).any {
            val spade = job("spade", 60, "5")
            assertWentHome(spade)
            if ("HURRY, 0" !in spade.states) return@any false
            // The hurry is followed at once by action 3 and the spade shown.
            assertTrue(spade.states.has("HURRY, 0", "ACTION, 3", "SHOW_SPADE, 1"), "${spade.states}")
            true
        })
        val swim = job("swim", 120, "30")
        assertTrue(swim.states.has("SWIM, 140") && swim.anims.has("swimming/get_out_of_water", "swimming/shake_after_water"), "${swim.states}")
        assertWentHome(swim)
        val duck = job("duck", 150, "40")
        assertTrue(duck.states.has("DUCK_SWIM, 90", "DUCK_COME_ASHORE, 0"), "${duck.states}")
        assertWentHome(duck)
    }

    @Test
    fun `start flag 1 puts him on the spot at once, and without it he comes out of the door`() {
        // Each line is typed into the host and also started by a direct call with 0 as its first
        // argument.
        for ((line, begin) in listOf<Pair<String, () -> Unit>>(
            "bench" to { controller.startBenchActivity(0, 0) }, "tamburin" to { controller.startTambourine(0) }, "spade" to { controller.startDigging(0) },
        )) {
            run.run(line, "wait 0.1")
            assertTrue(grandpa.isVisible, line)
            // Started from the host line, he is visible within 0.1 s, and none of the last 20
            // output lines mentions HOME_OUT.
            assertFalse(run.output().takeLast(20).any { "HOME_OUT" in it }, line)
            controller.reset()
            run.run("wait 0.1")
            val from = run.output().size
            begin()
            run.run("wait 5")
            // Started with 0, he plays a home_out animation within 5 s.
            assertTrue(run.output().drop(from).any { it.startsWith("grandpa home_out/") }, line)
            controller.reset()
        }
    }
}
