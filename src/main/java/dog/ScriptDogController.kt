/*
 * Starts one dog at once through the spawner's spawnDog, with -1 as its argument.
 */
package dog

import app.dog.VillageSpawner
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The dog's controller: the village spawner, whose routine is one entrance walk now. */
class ScriptDogController(actor: SpineActor) : VillageSpawner(actor) {
    fun startRoutine() = spawnDog(-1)
}
