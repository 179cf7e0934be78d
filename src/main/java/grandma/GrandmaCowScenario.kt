/*
 * Autumn for grandma: round 0 milks the cow with the scenario's flags and mode, and every later
 * round is a wander.
 */
package grandma

import app.village.grandma.GrandmaMilkCow
import app.village.grandma.GrandmaWander
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** Autumn: grandma milks the cow (in the scenario's milk mode, e.g. "instant_milk"), then walks about now and then. */
class GrandmaCowScenario(controller: ScriptGrandmaController, actor: SpineActor, flags: UInt) : GrandmaScenario(controller, actor, flags.toInt()) {
    /**
     * An empty mode becomes null for milkMode, so a scenario without a mode sets none.
     */
    override fun nextScene(round: Int) =
        if (round == 0) GrandmaMilkCow(controller, actor, flags).also { it.milkMode = getMode().ifEmpty { null } } else GrandmaWander(controller, actor)
}
