/*
 * Runs one scene script at a time as the actor's child. play hands each script to runChild, which
 * calls onSceneEnd when it ends, and each start and end is logged while DebugFlags is on.
 */
package app.characters

import debug.DebugFlags
import rs.core.log
import rs.lib.mp.gl.actor.ActorScript
import script.ScriptBase
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * An animal's (or the tractor's) controller: the actor's own script, which runs one scene script or
 * scenario at a time as its child; a new one replaces the one before.
 */
open class ActorController(val actor: SpineActor) : ActorScript(actor) {
    /** The scene script running now. */
    val scene: ScriptBase? get() = childScript

    fun play(script: ScriptBase) {
        if (DebugFlags.enabled) log("=== ${actor.name}: ${script.javaClass.simpleName}")
        runChild(script) { onSceneEnd(it) }
    }

    fun startScenario(scenario: ScriptBase) = play(scenario)

    /**
     * Subclasses can override this to react to each end; isCancelled tells a cancelled script from
     * one that finished.
     */
    protected open fun onSceneEnd(script: ScriptBase) {
        if (DebugFlags.enabled) log("=== ${actor.name}: ${script.javaClass.simpleName} ${if (script.isCancelled) "cancelled" else "finished"}")
    }
}
