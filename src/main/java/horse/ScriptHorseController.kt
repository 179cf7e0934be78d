/*
 * Starts a HorseActor scene of the given start type once the actor is ready.
 */
package horse

import app.characters.ActorController
import app.village.horse.HorseActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The horse's controller. A scenario is a HorseActor start type: 0 and 1 by the road from the left
 * or right, 2 to 5 pulling the cart (the sleigh in winter) with grandpa, 6 and 7 on the pasture.
 */
class ScriptHorseController(actor: SpineActor) : ActorController(actor) {
    /** Starts the horse of that type, unless one is out already and force is false. */
    fun startScenario(startType: Int, force: Boolean) {
        // Without force, a request is dropped while a scene is set, so a horse already out keeps
        // going.
        if (!force && scene != null) return
        actor.runWhenReady { play(HorseActor(it, startType)) }
    }
}
