/*
 * Gives grandpa's scene scripts one object through which to reach the village. Actors are looked
 * up by name in the view each time they are asked for, and the door, the window grandpa and the
 * mood are inner helpers built on that same lookup. Only the sound manager is held, so an actor
 * that leaves the view is simply no longer found. The mood is fetched through a function on every
 * use, so the holder always changes the current Mood.
 */
package app.grandpa

import app.mood.Mood
import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.core.p
import sound.SoundManager
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The village as grandpa's scene scripts reach it: its view and the container that holds the
 * actors (found by name: grandma, dog, pig, door, bench, well_spn, tree_spn ...), the landscape's
 * record, the bench seats, the house door and the sounds.
 */
class Village(val view: LandscapeView, val container: Container, private val mood: () -> Mood, private val doorTrack: Int, private val sceneEnded: () -> Boolean) {

    /** Gone with the view, and for the scene script that holds it once that has ended (a prop it loads late is not added). */
    val isDisposed: Boolean get() = view.isDisposed || sceneEnded()
    val actorLayer: Container get() = container
    private val sounds = SoundManager()

    fun getContentContainer() = container
    fun getInfo() = view.getInfo()

    /** An actor of the scene by name, anywhere in the view, or null. */
    fun find(name: String) = view.getChildByNameOrNullRecursive(name)

    /**
     * Throws, naming the actor, when find gives null or something that is not a SpineActor.
     */
    fun actor(name: String) = checkNotNull(find(name) as? SpineActor) { "no $name in the village" }

    fun getGrandma() = actor("grandma")
    fun getDog() = actor("dog")
    fun getBench(): DisplayObject? = find("bench")

    /**
     * Every waypoint of the village graph, in ascending id order.
     */
    fun getZones() = Zones(graph.WaypointGraph.village.nodes.keys.sorted())
    fun getDefaultZoneIds() = graph.WaypointGraph.village.nodes.keys.sorted()

    /** The seats of the bench by waypoint 34: grandpa sits left of its middle, grandma right of it. */
    inner class BenchSeats {
        // Offsets along x from the seat waypoint: grandma at +25, anyone else at -25.
        fun getSeatX(who: DisplayObject) = if (who.name == "grandma") 25f else -25f
        fun findX(who: DisplayObject) = getSeatX(who)
    }

    fun getBenchSeats() = BenchSeats()
    fun getWalkArea() = BenchSeats()

    /** The house door: the door skeleton's animations on this character's track. */
    inner class Home {
        fun play(name: String, timeScale: Float) {
            // Each call replaces what plays on the door's track; the ?. chain makes it do nothing
            // when no door actor is found.
            door()?.spineObject?.state?.setAnimation(doorTrack, name, false)?.setTimeScale(timeScale)
        }

        fun queue(name: String, timeScale: Float, loop: Boolean) {
            // addAnimation with delay 0 queues after the current entry, so play followed by queue
            // gives an opening and then the queued animation.
            door()?.spineObject?.state?.addAnimation(doorTrack, name, loop, 0f)?.setTimeScale(timeScale)
        }

        // door_spn is tried first, then door.
        private fun door() = (find("door_spn") ?: find("door")) as? SpineActor
    }

    fun getHome() = Home()
    fun getSoundManager() = sounds

    /** The grandpa seen in the house window (the "grandpa_window" actor): he speaks and idles there. */
    inner class WindowGrandpa {
        /**
         * Logs the phrase with p.
         */
        fun sayPhrase(phrase: String, scale: Float) = p("=== grandpa says: $phrase")

        /**
         * Always plays on track 0 of the window actor.
         */
        fun setAnimation(name: String, scale: Float, loop: Boolean) {
            (find("grandpa_window") as? SpineActor)?.spineObject?.state?.setAnimation(0, name, loop)?.setTimeScale(scale)
        }
    }

    val grandpaSpineActor = WindowGrandpa()

    /** Grandpa's mood in points (0..100). */
    inner class MoodHolder {
        // Points divide by 100 into the mood level: +10 points raises it by 0.1, and Mood.addValue
        // clamps the result to 0..1.
        fun add(points: Int) = mood().addValue(points / 100f)
    }

    val moodHolder = MoodHolder()

    /** The pig of the chase (the village's own, put back on the actor layer, which a chase leaves at its end) and the fish spots of the pond, which it runs along. */
    val pigActor: SpineActor
        get() = ((view.landscape() as? app.characters.VillageLandscape)?.pigActor ?: actor("pig"))
            .also { if (it.parent == null && !it.isDisposed) container.addChild(it) }
    /**
     * Waypoint ids of the pond's fish spots.
     */
    val fishIndices = listOf(24, 5, 0, 23, 1, 21, 22)
    /**
     * Sorted by x from left to right, so the route runs across the screen in one direction
     * whatever order the ids are listed in.
     */
    val pigRoute = listOf(26, 27, 28, 16, 17, 19, 4).sortedBy { graph.WaypointGraph.village.requirePoint(it).position.x }
}
