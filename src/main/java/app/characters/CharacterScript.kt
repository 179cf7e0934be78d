/*
 * Extends the hand-and-head controller with a watch list. On each tick, after the base tick, every
 * watched entry that still has no actor looks up a container child of its name. When that actor's
 * horizontal distance is within the entry's radius, the entry keeps it and onGrandmaData runs once
 * for it.
 */
package app.characters

import rs.lib.mp.gl.actor.Actor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs

/** The base of the human characters' scene scripts: HandAndHeadController's hands, head and door states. */
abstract class CharacterScript(id: String, actor: SpineActor, kind: Int) : HandAndHeadController(id, actor, kind) {

    enum class InertiaMode { NORMAL, NO_INERTIA }

    /** An actor watched by name: once it comes within the radius, it is kept here and the script is told. */
    class ActorData(val name: String, val radius: Float = 0f) {
        var actor: Actor? = null
    }

    private val watched = mutableListOf<ActorData>()
    /**
     * Maps the two-value mode onto the base's Inertia values.
     */
    fun setInertiaMode(mode: InertiaMode) = setInertia(if (mode == InertiaMode.NO_INERTIA) Inertia.NO_INERTIA else Inertia.NORMAL)

    fun watchActor(data: ActorData) {
        watched += data
    }

    open fun onGrandmaData(data: ActorData) {}

    override fun doTick(elapsed: Long) {
        super.doTick(elapsed)
        // filter copies the list first, so a hook that calls watchActor does not disturb this
        // loop; an entry that has found its actor is never checked again.
        for (data in watched.filter { it.actor == null }) {
            val other = getContainer().getChildByName(data.name) as? Actor ?: continue
            // Only worldX counts; with the default radius 0 the two actors must stand at exactly
            // the same x.
            if (abs(other.worldX - actor.worldX) <= data.radius) {
                data.actor = other
                onGrandmaData(data)
            }
        }
    }
}
