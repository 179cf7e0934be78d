/*
 * Gives an actor's scripts their scene by looking up named children of one container: "tree_spn"
 * for the tree holder and "door_spn" for the door, whose Animator plays door clips on a track
 * chosen by the caller. Every lookup runs again on each call, so a holder added or replaced later
 * is still found.
 */
package app.characters

import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The scene an actor lives in, as its scripts reach it: the tree whose skeleton has the slot that
 * holds a climbing actor, and the house door that opens when a character comes out.
 */
class ActorHost(private val container: Container) {
    /**
     * Throws IllegalStateException with that message when the container has no tree holder,
     * whereas getSpineObject returns null instead.
     */
    fun getSpineActor(): SpineActor = checkNotNull(findTree()) { "no tree in the scene" }
    fun getSpineObject() = findTree()?.spineObject
    fun getContainer() = container
    /**
     * A new Animator on every call; with no door holder its door is null and both of its calls do
     * nothing.
     */
    fun getAnimator() = Animator(container.getChildByName("door_spn") as? SpineActor)

    private fun findTree() = container.getChildByName("tree_spn") as? SpineActor

    /** Plays the door's animations; each character has its own track on the door. */
    class Animator(private val door: SpineActor?) {
        fun play(name: String, track: Int) {
            door?.spineObject?.state?.setAnimation(track, name, false)
        }

        fun addAnimation(name: String, track: Int, loop: Boolean) {
            door?.spineObject?.state?.addAnimation(track, name, loop, 0f)
        }
    }
}
