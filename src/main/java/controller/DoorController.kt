/*
 * Finds the door's skeleton actor by name in the village content layer each time it is read, so
 * the characters can play the door animations.
 */
package controller

import app.characters.VillageLandscape
import landscape.LandscapeView
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The house door. The characters play its open and close animations (each on its own track) as
 * they come out and go home, through ActorHost's animator; this finds it in the village.
 */
class DoorController(private val view: LandscapeView) {
    /**
     * This is null when no child named "door_spn" is a SpineActor, and the cast throws if the
     * landscape is not a VillageLandscape.
     */
    val door: SpineActor?
        get() = (view.landscape() as VillageLandscape).villageView().contentContainer().getChildByName("door_spn") as? SpineActor
}
