/*
 * Runs grandma's scenes in turn as child scripts. Each round asks the subclass for a scene and
 * runs it. When the scene ends, a random rest is drawn, and the tick counts it down before
 * starting the next round. A null scene finishes the scenario.
 */
package grandma

import app.village.grandma.VillageActorScript
import script.ScriptBase
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.random.Random

/**
 * A season's day for grandma: scenes one after another under her controller, with a rest at home
 * between them. The first scene takes the scenario's start flags.
 */
abstract class GrandmaScenario(protected val controller: ScriptGrandmaController, protected val actor: SpineActor, protected val flags: Int) : ScriptBase() {
    private var mode = ""
    private var round = 0
    private var restMs = 0L

    fun setMode(value: String) {
        mode = value
    }

    fun getMode() = mode

    /** The scene for this round (0 first), or null to end the scenario. */
    protected abstract fun nextScene(round: Int): VillageActorScript?

    override fun onEnter() {
        super.onEnter()
        runNext()
    }

    private fun runNext() {
        val scene = nextScene(round++) ?: return finish()
        // nextLong excludes its upper bound, so rests run from 20000 to 39999 ms.
        runChild(scene) { restMs = Random.nextLong(REST_MIN_MS, REST_MAX_MS) }
    }

    override fun onScriptTick(ms: Long) {
        // This stays at zero or below while a scene runs, so ticks do nothing until the scene's
        // end sets a rest.
        if (restMs <= 0) return
        restMs -= ms
        if (restMs <= 0) runNext()
    }

    companion object {
        private const val REST_MIN_MS = 20_000L
        private const val REST_MAX_MS = 40_000L
    }
}
