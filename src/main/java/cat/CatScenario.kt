package cat

import app.cat.BirdFlyAwayScript
import app.cat.RoadWalkerScript
import app.cat.TreeBirdScript
import app.characters.ScriptSequence
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The cat's autumn: up the apple tree after a bird, the bird flies away, then a walk along the road. */
class CatScenario(actor: SpineActor) : ScriptSequence({ TreeBirdScript(actor) }, { BirdFlyAwayScript(actor) }, { RoadWalkerScript(actor, 0) })
