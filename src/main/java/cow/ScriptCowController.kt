/*
 * Starts one cow at once through the spawner's random spawn.
 */
package cow

import village.cow.CowSpawner
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The cow's controller: the spawner, which brings a cow now and then; its routine brings one now. */
class ScriptCowController(actor: SpineActor) : CowSpawner(actor) {
    fun startRoutine() = spawnRandomCow()
}
