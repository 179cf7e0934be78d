/*
 * Schedules the dog's arrivals: a ScriptTimer waits a random time from 25 000 up to but excluding
 * 35 000 ms, plus the landscape's spawn jitter, and then spawnDog(-1) runs unless the debug flag
 * disables spawning. Every scene end that was not cancelled schedules the next timer, so arrivals
 * repeat for as long as the controller runs.
 */
package app.dog

import app.characters.ActorController
import debug.DebugFlags
import script.ScriptBase
import script.ScriptTimer
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.random.Random

/**
 * Brings the dog into the village 25..35 s after it starts, and again after each of the dog's
 * scenes ends: an EntranceWalker of a random start type. spawnDog starts one at once.
 */
open class VillageSpawner(actor: SpineActor) : ActorController(actor) {
    /**
     * Read once, when the spawner is built.
     */
    private val landscapeView = actor.landscapeView

    /** The dog's running walker (or scenario). */
    val walker: ScriptBase? get() = scene

    override fun onEnter() {
        super.onEnter()
        scheduleSpawn()
    }

    private fun scheduleSpawn() {
        // Random.nextLong(25_000, 35_000) excludes its upper bound, so the longest base delay is
        // 34 999 ms.
        val timer = ScriptTimer(Random.nextLong(25_000, 35_000))
        timer.setJitter(landscapeView.getSpawnSettings().delay)
        // The isRunning check drops a timer that fires after the controller has stopped.
        runScript(timer) { if (isRunning && !DebugFlags.disableSpawn) spawnDog(-1) }
    }

    /** Runs the dog's entrance walk of that start type (-1: picked by the walker) now. */
    fun spawnDog(startType: Int) {
        // A new dog comes in: the last scene's looping walk must not hold up the entrance's queued clips.
        actor.runWhenReady {
            it.spineObject.state.clearTrack(0)
            play(EntranceWalker(it, startType))
        }
    }

    override fun onSceneEnd(script: ScriptBase) {
        super.onSceneEnd(script)
        // A cancelled scene schedules nothing; only scenes that end on their own lead to another
        // timer.
        if (isRunning && !script.isCancelled) scheduleSpawn()
    }
}
