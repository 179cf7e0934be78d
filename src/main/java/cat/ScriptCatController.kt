/*
 * Gives the cat's controller three ways to start, each playing a new script: a road walk with a
 * random argument of 0 or 1, the wildlife routine, or the waiting-birds script.
 */
package cat

import app.cat.RoadWalkerScript
import app.cat.VillageWildlifeController
import app.cat.WaitingBirdsScript
import app.characters.ActorController
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.random.Random

/** The cat's controller: a walk along the road, the wildlife loop (road walks and birds), or a round of the house. */
class ScriptCatController(actor: SpineActor) : ActorController(actor) {
    fun startWalk() = play(RoadWalkerScript(actor, Random.nextInt(2)))

    fun startRoutine() = play(VillageWildlifeController(actor))

    fun startTurns() = play(WaitingBirdsScript(actor))
}
