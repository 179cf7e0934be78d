/*
 * Drives grandpa's scenes with other village characters through a HostRun, feeding it command
 * lines and checking the output lines it prints. Helpers turn that output into "STATE, arg"
 * strings from setState lines, clip names from animation lines, or the integer args of one chosen
 * state. until runs the commands, waits for the scripts they started to finish and returns only
 * the lines printed in between. Each test sets up with commands or direct controller calls, then
 * checks the order of states and clips, positions, and the scene the controller holds; the run is
 * closed after every test.
 */
package app.grandpa

import app.characters.Region
import app.characters.VillageLandscape
import debug.DebugFlags
import events.EventDispatcher
import grandma.GrandmaActor
import grandma.ScriptGrandmaController
import grandpa.ScriptGrandpaController
import graph.WaypointGraph
import host.HostRun
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.Stage
import script.ScriptBase
import script.pair.AFirstPairScript
import script.pair.BFirstPairScript
import script.pair.PairScript
import app.characters.CharacterOwner
import app.dog.EntranceWalker
import app.dog.TalkBehavior
import app.dog.VillageSpawner
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** Grandpa with others, run through the host: dog play, artist and Mona Lisa, snowman, pig chase, and the pair scripts. */
class GrandpaWithOthersTest {
    /**
     * The debug flags are set inside the run block before HostRun() is built, so the host starts
     * with them on; JUnit builds a new test instance for every test, so each test gets a fresh
     * host.
     */
    private val run = DebugFlags.run { LOGGING = true; DEBUG = true; debug = true; isDebug = true; HostRun() }
    /**
     * These are getters, not stored values, so each use reads the current part, actor and scripts;
     * the controllers' scenes change while a test runs.
     */
    private val part get() = run.host.part
    private val grandpa get() = part.grandpaActor
    private val controller get() = grandpa.script as ScriptGrandpaController
    private val grandmaController get() = part.grandmaActor.script as ScriptGrandmaController

    /**
     * Runs after every test, including ones whose assertions failed, so no host is left open.
     */
    @AfterEach
    fun quit() = run.close()

    /** Runs the lines, then waits until the scripts they started end; returns what was printed meanwhile. */
    private fun until(max: Int, vararg lines: String, start: () -> List<ScriptBase?> = { listOf(controller.scene) }): List<String> {
        // Noting the output size first lets the method return only what this call printed: with
        // 120 lines already out, the first 120 are dropped.
        val from = run.output().size
        run.run(*lines)
        // start is called after the lines run, so the default picks up the scene they just
        // started; a null entry throws inside the wait because of the !! check.
        val scripts = start()
        // If the scripts are not all finished within max seconds, the test fails with the script
        // list in the message.
        assertTrue(run.waitUntil(max) { scripts.all { it!!.isFinished } }, "$scripts end within $max s")
        return run.output().drop(from)
    }

    /**
     * A line such as "===grandpa.setState(WALK, 10)" becomes "WALK, 10"; "IDLE, 0" is dropped, so
     * sequences and takeLast see only the other states.
     */
    private fun List<String>.states(who: String) =
        filter { it.startsWith("===$who.setState(") }.map { it.substringAfter("(").removeSuffix(")") }.filter { it != "IDLE, 0" }
    /**
     * "grandpa dog/pet_the_dog loop=false" gives "dog/pet_the_dog"; the space after the name keeps
     * "grandma" lines out of a "grandpa" query.
     */
    private fun List<String>.anims(who: String) = filter { it.startsWith("$who ") }.map { it.split(" ")[1] }
    /**
     * "ACTION, 6" gives 6 for state "ACTION"; an arg that is not an integer throws.
     */
    private fun List<String>.args(who: String, state: String) = states(who).filter { it.startsWith("$state, ") }.map { it.substringAfter(", ").toInt() }

    /**
     * Also checks the actor's node is hidden; !! fails the test if no child has that name.
     */
    private fun assertWentHome(out: List<String>, who: String = "grandpa") {
        assertEquals(listOf("DOOR_STEP, 0", "HOME_IN, 0", "FINISH, 0"), out.states(who).takeLast(3))
        assertFalse(part.container.getChildByName(who)!!.isVisible)
    }

    @Test
    fun `dog_play throws or feeds 3 to 5 times, pets the dog and goes home`() {
        val out = until(400, "dog_play")
        // Only the three play states are kept, in the order he entered them.
        val plays = out.states("grandpa").map { it.substringBefore(",") }.filter { it in setOf("THROW_IN_MOUTH", "THROW_OVER", "SAUSAGE") }
        assertTrue(plays.size in 3..5, "$plays")
        // The dog rests at spot 0, more than 200 from him: the game opens with a jump throw or the sausage.
        assertTrue(plays.first() in setOf("THROW_IN_MOUTH", "SAUSAGE"), "$plays")
        // containsAll ignores order; it only requires that the dog got each of the three events.
        assertTrue(out.containsAll(listOf("===dog.onEvent(dog_fetch_start)", "===dog.onEvent(dog_fetch_pet)", "===dog.onEvent(dog_fetch_finish)")))
        assertTrue(out.states("grandpa").containsAll(listOf("PET_HEAD, 0", "END_GAME, 0")) && "dog/pet_the_dog" in out.anims("grandpa"))
        assertWentHome(out)
    }

    @Test
    fun `dog_play without the on-the-spot flag comes out to spot 1, and a dog out of reach cancels it`() {
        // No start flags (0u): the scene begins in state 501 and its only GO_TO_SPOT arg is 1.
        controller.startDogPlay(part.dogActor, 0u) {}
        val scene = controller.scene as ActorScript
        assertEquals(501, scene.state)
        // No lines are run here; until only waits for this scene.
        val out = until(400) { listOf(scene) }
        assertEquals(listOf(1), out.args("grandpa", "GO_TO_SPOT"))
        assertWentHome(out)
        // The dog, still about, far back (deeper than 350): the play does not start.
        part.dogActor.worldZ = 500f
        controller.startDogPlay(part.dogActor, 0u) {}
        // With the dog out of reach, this call leaves no scene on the controller.
        assertNull(controller.scene)
    }

    @Test
    fun `dog_play set finished while the dog waits plays only its ending`() {
        run.run("dog_play")
        val scene = controller.scene as GrandpaDogPlay
        // The frame-stepping below starts only once the scene's state is between 2001 and 2003,
        // reached within 60 s.
        assertTrue(run.waitUntil(60) { scene.state in 2001..2003 })
        // The cast fails the test if the dog's spawner walker is not an EntranceWalker.
        val fetch = (part.dogActor.script as VillageSpawner).walker as EntranceWalker
        // A frame at a time, for at most a minute, until he waits on an idle dog (a coarser step can miss it).
        assertTrue((1..1800).any { (scene.state == 3 && fetch.isIdle()).also { waits -> if (!waits) run.run("wait 0.033") } })
        // Finishing from outside while he waits in state 3 must still send the dog's finish events
        // and end with END_GAME and the walk home.
        scene.setFinished(true)
        val out = until(300) { listOf(scene) }
        // Exact list: two dog_fetch_finish events and no other dog event after the finish was set.
        assertEquals(listOf("===dog.onEvent(dog_fetch_finish)", "===dog.onEvent(dog_fetch_finish)"), out.filter { it.startsWith("===dog.onEvent(") })
        assertTrue("END_GAME, 0" in out.states("grandpa"))
        assertWentHome(out)
    }

    @Test
    fun `artist sets up the easel, paints six steps in order and goes home through the artist's door`() {
        val out = until(300, "artist") {
            // The start lambda returns the scene for until to wait on, but first waits up to 60 s
            // for state 2000 and checks his position there, so these checks run mid-scene.
            listOf(controller.scene).also { run.waitUntil(60) { (controller.scene as ActorScript).state == 2000 } }
                .also { assertTrue(grandpa.x in 0f..1600f && grandpa.worldZ > 0f, "paints in sight, not at ${grandpa.worldX}, ${grandpa.worldZ}") }
        }
        val actions = out.args("grandpa", "ACTION")
        // First ACTION must be 6 and last 7, with 8 to 13 each once and in rising order between
        // them.
        assertEquals(6, actions.first())
        assertEquals(7, actions.last())
        assertEquals((8..13).toList(), actions.filter { it in 8..13 })
        // An idle (14..19) comes only just before its paint step.
        assertTrue(actions.zipWithNext().filter { it.first in 14..19 }.all { it.second == it.first - 6 }, "$actions")
        assertTrue("artist/summer_tree/home_in" in out.anims("grandpa"))
        // His steep walk, in depth too, takes the 45° clip.
        assertTrue("artist/diagonal_walk_45" in out.anims("grandpa"), "${out.anims("grandpa")}")
        assertWentHome(out)
    }

    @Test
    fun `mona pairs grandpa and grandma through the request and its answer, and both finish`() {
        val out = until(400, "mona") {
            listOf(controller.scene, grandmaController.getScene()).also { run.waitUntil(60) { (controller.scene as ActorScript).state == 2000 } }
                .also { assertTrue(part.grandmaActor.x - grandpa.x in 0f..300f, "paints by her, not at ${grandpa.worldX}") }
                // He paints facing her, the way the Mona Lisa's start turns him.
                .also { run.waitUntil(60) { (controller.scene as ActorScript).stateIndex() in 23..28 }; assertEquals(2, grandpa.direction) }
        }
        assertTrue("===grandpa.onEvent(interaction_response)" in out)
        assertEquals(listOf(36, 22), out.args("grandpa", "ACTION").filter { it == 36 || it == 22 })
        assertEquals((23..28).toList(), out.args("grandpa", "ACTION").filter { it in 23..28 })
        assertEquals(listOf(7, 8, 9), out.args("grandma", "ACTION").filter { it in 7..9 })
        assertTrue("PAIR_WAIT, 0" in out.states("grandpa") && "PAIR_WAIT, 0" in out.states("grandma") && "PAIR_END, 0" in out.states("grandma"))
        assertTrue("artist/monalisa/home_in" in out.anims("grandpa"))
        assertWentHome(out)
        assertWentHome(out, "grandma")
    }

    @Test
    fun `the painter with no one to answer paints the summer tree`() {
        // startPainting(1) is called directly with no command lines; also returns the controller,
        // whose scene is then the one waited on.
        val out = until(300) { listOf(controller.also { it.startPainting(1) }.scene) }
        assertEquals(listOf(6, 7), out.args("grandpa", "ACTION").filter { it == 6 || it == 7 })
        // No graph walk with arg 9 may appear in his states.
        assertTrue("WALK_GRAPH, 9" !in out.states("grandpa"))
    }

    /**
     * as? gives null when no such child exists or it is not a SpineActor.
     */
    private fun snowman() = part.container.getChildByNameOrNullRecursive("snowman_spn") as? SpineActor

    /**
     * Builds a second landscape on a 1600-wide stage with region "ru" and the given custom JSON,
     * attaches its life part and looks for the snowman there.
     */
    private fun attachedWith(json: JsonObject): SpineActor? {
        val village = VillageLandscape(Stage(1600f), Region("ru"), json)
        village.villageLifePart().attach()
        // The part is disposed after the lookup, so the actor returned has been read before
        // disposal; callers compare only its position, scale and skeleton file.
        return (village.villageLifePart().container.getChildByNameOrNullRecursive("snowman_spn") as? SpineActor).also { village.villageLifePart().dispose() }
    }

    @Test
    fun `snowman builds the snowman, jumps for joy and goes home, and the snowman stays and shows again for a week`() {
        val out = until(300, "season winter", "snowman")
        // States named "2000" carry the build step as arg: 0 to 3 once each, then 4 three times.
        assertEquals(listOf(0, 1, 2, 3, 4, 4, 4), out.args("grandpa", "2000"))
        assertEquals(listOf("part_1", "part_2", "part_3", "snow_appear"), out.anims("snowman_spn"))
        assertWentHome(out)
        val built = snowman()!!
        assertTrue(built.isVisible && !built.isDisposed && controller.getSnowman() === built.spineObject)
        val shown = attachedWith(run.host.landscape.info.customJson)!!
        assertEquals(built.worldX, shown.worldX)
        // As he built it: his size, his skeleton for it.
        assertEquals(built.scale, shown.scale)
        assertEquals(built.spineObject.skeletonFile, shown.spineObject.skeletonFile)
        // 8 × 24 × 3600 × 1000 ms = 691,200,000 ms, eight days back; the 1000L makes the product a
        // Long.
        val weekAgo = run.host.landscape.context.moment.getTimeMs() - 8 * 24 * 3600 * 1000L
        // A build timestamp older than a week shows no snowman.
        assertNull(attachedWith(JsonObject(mapOf("snowman_build_timestamp" to JsonPrimitive(weekAgo)))))
        // Built once, he does not build again unless the start flags say so (flag 2).
        val from = run.output().size
        // Flags 0u: flag 2 is not set.
        controller.startSnowman(0u) {}
        run.run("wait 1")
        // No scene starts, he prints no states, and the snowman actor is still the same object.
        assertTrue(controller.scene == null && run.output().drop(from).states("grandpa").isEmpty() && snowman() === built)
        // The part keeps it over a detach and shows it again, where he built it, at his size.
        val x = built.worldX
        // "wait 5" lets the part re-create its actors after the attach before the snowman is
        // looked up again.
        run.run("detach", "attach", "wait 5")
        val again = snowman()!!
        assertTrue(again.spineObject === built.spineObject && again.worldX == x && again.scale == built.scale && again.isVisible, "at ${again.worldX}, ${again.worldZ} x${again.scale}")
        // And it is his after the attach too: a scene's end leaves it in the village.
        controller.startSnowman(0u) {}
        run.run("wait 1")
        // A second snowman scene after the attach leaves the same actor in place, not disposed.
        assertTrue(snowman() === again && !again.isDisposed)
    }

    @Test
    fun `pig_chase runs after the pig across the screen`() {
        val pig = part.pigActor
        // Checked 0.1 s in, before he has moved far from where he set off.
        run.run("pig_chase", "wait 0.1")
        // He sets off 30 in front of the path he runs: the road (z 80) or the pig's run (z 200 and 210).
        assertTrue(grandpa.worldZ + 30f in setOf(80f, 200f, 210f), "at z ${grandpa.worldZ}")
        run.run("wait 4.9")
        val scene = controller.scene as ActorScript
        assertEquals("run", scene.getGait())
        assertTrue(pig.isVisible && pig.direction == grandpa.direction)
        // The pig runs 200 ahead of him in his facing: direction 2 puts it at +200, the other at
        // -200, within 0.01.
        assertEquals(200f * (if (grandpa.direction == 2) 1 else -1), pig.worldX - grandpa.worldX, 0.01f)
        val out = until(200) { listOf(scene) }
        assertEquals("FINISH, 0", out.states("grandpa").last())
        // He ends at or left of point 24's x, or past the 1600-wide stage.
        assertTrue(grandpa.worldX <= WaypointGraph.village.requirePoint(24).position.x || grandpa.worldX > 1600f, "ends at ${grandpa.worldX}")
        // The pig is off the stage once the chase has ended.
        assertNull(pig.stage)
        // Again, over the run clip the last chase left playing: this run moves too, and ends.
        assertEquals("FINISH, 0", until(200, "pig_chase").states("grandpa").last())
    }

    /** Grandpa on the bench and grandma seated beside him. */
    private fun bench(): Pair<GrandpaBench, GrandmaActor> {
        // Ten seconds let him settle on the bench before her scene starts; GrandmaActor's last
        // argument is 1.
        run.run("bench", "wait 10")
        grandmaController.startScene { GrandmaActor(grandmaController, part.grandmaActor, 1) }
        return controller.scene as GrandpaBench to grandmaController.getScene() as GrandmaActor
    }

    @Test
    fun `grandma asks grandpa asleep on the bench, and his yes starts a pair that runs to its end`() {
        run.run("bench", "wait 10", "grandma_bench")
        val (bench, grandma) = controller.scene as GrandpaBench to grandmaController.getScene() as GrandmaActor
        val from = run.output().size
        // A pair must start within 300 s and then end within 120 s.
        assertTrue(run.waitUntil(300) { grandma.partners().isNotEmpty() } && run.waitUntil(120) { grandma.partners().isEmpty() })
        // His yes to another (the dog) once their pair is over starts no second one.
        bench.getEvents().dispatch(EventDispatcher.Event("interaction_response", bench, 1))
        run.run("wait 1")
        assertTrue(grandma.partners().isEmpty())
        val out = until(120) { listOf(grandma) }
        // He said yes asleep: the pair's first step (his 23 or her 10) follows his sleep (6 or 8).
        val all = run.output().drop(from)
        // If neither line appears, first is -1 and take(-1) throws, failing the test.
        val first = all.indexOfFirst { it == "===grandpa.setState(ACTION, 23)" || it == "===grandma.setState(ACTION, 10)" }
        // The last ACTION of his before that step must have arg 6 or 8.
        assertTrue(all.take(first).last { it.startsWith("===grandpa.setState(ACTION") }.let { it.endsWith(" 6)") || it.endsWith(" 8)") })
        assertTrue("PAIR_END, 0" in all.states("grandpa") + all.states("grandma"))
        // The bench scene goes on after the pair and holds no partner.
        assertTrue(bench.isRunning && bench.partners().isEmpty())
        assertWentHome(out, "grandma")
    }

    @Test
    fun `the bench pairs keep the two in step with 21 and end with 20`() {
        val (bench, grandma) = bench()
        // His yes to another (the dog) is not to her ask: it starts no pair.
        bench.getEvents().dispatch(EventDispatcher.Event("interaction_response", bench, 1))
        run.run("wait 0.1")
        assertTrue(grandma.partners().isEmpty())
        val from = run.output().size
        // Started by hand with StartMode.BOTH, both get their first step at once: he 23, she 3.
        AFirstPairScript(bench, grandma, PairScript.StartMode.BOTH).start()
        assertTrue(bench.getStateValue() == 23 && grandma.getCurrentArg() == 3)
        run.run("wait 20")
        val a = run.output().drop(from)
        // Only the first three ACTION args of each are compared; later ones may differ.
        assertEquals(listOf(24, 25, 26), a.args("grandpa", "ACTION").take(3))
        assertEquals(listOf(4, 5, 6), a.args("grandma", "ACTION").take(3))
        // Each steps on only when both wait (21): the third wait of one comes after the third action of the other.
        assertTrue(a.indexOf("===grandma.setState(ACTION, 5)") < a.lastIndexOf("===grandpa.setState(PAIR_WAIT, 0)"))
        assertTrue(a.indexOf("===grandpa.setState(ACTION, 25)") < a.lastIndexOf("===grandma.setState(PAIR_WAIT, 0)"))
        assertTrue("PAIR_END, 0" in a.states("grandpa") && bench.partners().isEmpty() && grandma.partners().isEmpty())

        // She went home; she comes back for the other pair, while grandpa still sits.
        val from2 = run.output().size
        grandmaController.startScene { GrandmaActor(grandmaController, part.grandmaActor, 1) }
        val g2 = grandmaController.getScene() as GrandmaActor
        BFirstPairScript(bench, g2, PairScript.StartMode.BOTH).start()
        // The B-first pair opens with him on 8 and her on 10, set at once.
        assertTrue(bench.getStateValue() == 8 && g2.getCurrentArg() == 10)
        assertTrue(run.waitUntil(60) { g2.isFinished })
        val b = run.output().drop(from2)
        val strolls = b.args("grandma", "ACTION")
        // Her stroll: ACTION 11 six or seven times, and at least one 12.
        assertTrue(strolls.count { it == 11 } in 6..7 && 12 in strolls, "$strolls")
        // At least six of his ACTION args, from the start, are 8 while she strolls.
        assertTrue(b.args("grandpa", "ACTION").takeWhile { it == 8 }.size >= 6)
        assertTrue(bench.isRunning && bench.partners().isEmpty())
        // From the end of her stroll (20) she walks home.
        assertEquals(WaypointGraph.village.requirePoint(2).position.x, part.grandmaActor.worldX, 1f)
        assertWentHome(b, "grandma")
    }

    @Test
    fun `the dog at the bench asks grandpa, who pets it in a pair, then it makes friends and leaves`() {
        val dog = part.dogActor
        // Each call makes a new TalkBehavior from the dog to grandpa, runs it on the dog's script
        // and returns it.
        fun ask() = TalkBehavior(dog, CharacterOwner.GRANDPA).also { dog.script!!.runScript(it) }
        // Asked at home, he gives no answer; his yes to another once he is out for the bench is not the dog's: it barks and goes.
        val talk = ask()
        run.run("bench")
        val bench = controller.scene as GrandpaBench
        bench.getEvents().dispatch(EventDispatcher.Event("interaction_response", bench, 1))
        // The first ask ends within 20 s, and the dog never plays its be_friends clip for it.
        assertTrue(run.waitUntil(20) { talk.isFinished } && "dog idle/be_friends loop=false" !in run.output())
        run.run("wait 10", "d")
        assertTrue(run.waitUntil(60) { "===grandpa.setState(ACTION, 27)" in run.output() })
        run.run("wait 20")
        val all = run.output()
        assertTrue("grandpa bench/pet_dog loop=false" in all)
        assertTrue(all.indexOf("===grandpa.setState(PAIR_END, 0)") > all.indexOf("===grandpa.setState(ACTION, 27)"))
        // The order must be his ACTION 27, then his PAIR_END, then the dog's be_friends clip; its
        // getting_up clip must also play.
        assertTrue(all.indexOf("dog idle/be_friends loop=false") > all.indexOf("===grandpa.setState(PAIR_END, 0)") && "dog idle/getting_up loop=false" in all)
        // The bench scene is still the controller's scene after the dog leaves.
        assertTrue(controller.scene === bench)
        // Paired with grandma, he answers the dog but pets it no more, and their pair runs to its end.
        grandmaController.startScene { GrandmaActor(grandmaController, part.grandmaActor, 1) }
        val grandma = grandmaController.getScene() as GrandmaActor
        BFirstPairScript(bench, grandma, PairScript.StartMode.BOTH).start()
        ask()
        // The dog's ask adds no partner: grandma stays his only one.
        assertEquals(listOf(grandma), bench.partners())
        val from = run.output().size
        assertTrue(run.waitUntil(60) { grandma.partners().isEmpty() } && "grandma bench/walk_end loop=false" in run.output().drop(from))
        // Nor once his hurry home in the rain is queued: he runs home.
        run.run("rain on", "wait 0.04")
        ask()
        // until waits for the bench scene, so the rain ends it; "run/0" among its lines shows he
        // ran home.
        val home = until(60) { listOf(bench) }
        assertTrue("===grandpa.setState(ACTION, 27)" !in run.output().drop(from) && "grandpa run/0 loop=true" in home)
    }
}
