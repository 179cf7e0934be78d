/*
 * Grandma's actor script, running at most one child: a scene, or a GrandmaScenario that runs
 * scenes in turn. Every start goes through a guard that refuses while the running scene reports
 * itself persistent, so such a scene cannot be cut off; otherwise runScript puts the new script in
 * place. getScene walks down the child chain to the first VillageActorScript, so the guard also
 * sees a scene running under a scenario.
 */
package grandma

import app.characters.isWest
import app.village.grandma.GrandmaMilkCow
import app.village.grandma.GrandmaWander
import app.village.grandma.VillageActorScript
import rs.lib.mp.gl.actor.ActorScript
import script.ScriptBase
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandma's controller: the script her actor runs. It runs one scene script (or a scenario that
 * runs scenes) as its child; starting another replaces it, unless the running scene is persistent.
 */
class ScriptGrandmaController(val actor: SpineActor) : ActorScript(actor) {
    /**
     * Chosen once at construction from the landscape's region, and not updated afterwards.
     */
    private val everydaySkin = if (actor.landscapeView.isWest()) "american" else "russian"

    /** The skin she wears outside winter: her region's everyday one. */
    fun getEverydaySkin(): String? = everydaySkin

    /** The cow she milks: the actor named "cow" beside her. */
    fun getCowActor(): SpineActor = checkNotNull(actor.parent?.getChildByName("cow") as? SpineActor) { "no cow beside ${actor.name}" }

    /** The scene script running now, directly or under a scenario. */
    fun getScene(): VillageActorScript? {
        var child: ScriptBase? = childScript
        // Skips scenario levels; for example, a GrandmaScenario running a GrandmaWander yields the
        // wander.
        while (child != null && child !is VillageActorScript) child = child.childScript
        // A scene that has stopped running but is still attached counts as none.
        return (child as? VillageActorScript)?.takeIf { it.isRunning }
    }

    /** True while the controller runs and grandma is out in a scene. */
    fun isActive() = isRunning && getScene() != null

    /** Makes the scene and runs it as the controller's child; false (and nothing made) when a persistent scene holds her. */
    fun startScene(make: () -> VillageActorScript): Boolean {
        // make runs only after this check, so a refused start builds nothing.
        if (getScene()?.isPersistent() == true) return false
        runScript(make())
        return true
    }

    fun startScenario(scenario: GrandmaScenario) {
        // The same persistence guard as startScene, without reporting the outcome.
        if (getScene()?.isPersistent() == true) return
        runScript(scenario)
    }

    /** "b": she comes out and walks about the village. */
    fun startRoutine() = startScene { GrandmaWander(this, actor) }

    /** Her walk with start flags (winter: 3u, on the spot at once). */
    fun startWalk(flags: UInt) = startScene { GrandmaWander(this, actor, flags.toInt()) }

    /** "milk": she milks the cow (usage 2: a fresh cow comes to her). */
    fun startMilking(usage: Int) = startScene { GrandmaMilkCow(this, actor, usage) }

    /** "testbed" (with grandpa's): she walks from beside waypoint 23 to 100 right of 29 and stays there. */
    fun startTestbed() = startScene { app.village.grandma.GrandmaTestbed(this, actor) }

    /** "grandma_bench": she comes out and sits on the bench alone; grandpa asleep there pairs with her (AFirstPairScript or BFirstPairScript). */
    fun startBench() = startScene { GrandmaActor(this, actor, 0) }

    /** "mona": she takes her seat on the bench to be painted, then [startPainter] starts grandpa. */
    fun startMonaLisa(flags: UInt, startPainter: () -> Unit) {
        // The painter starts only if her bench scene was actually started.
        if (startScene { GrandmaActor(this, actor, flags.toInt()) }) startPainter()
    }
}
