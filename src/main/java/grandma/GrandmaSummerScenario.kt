/*
 * Every summer round is a wander; only round 0 gets the scenario's start flags, and later rounds
 * get 0.
 */
package grandma

import app.village.grandma.GrandmaWander
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** Summer: grandma walks about the village now and then. */
class GrandmaSummerScenario(controller: ScriptGrandmaController, actor: SpineActor, flags: Int) : GrandmaScenario(controller, actor, flags) {
    override fun nextScene(round: Int) = GrandmaWander(controller, actor, if (round == 0) flags else 0)
}
