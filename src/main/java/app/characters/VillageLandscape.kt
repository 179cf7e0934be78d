/*
 * Sets the village up on construction: it attaches the landscape view to the stage with the
 * village view inside, stores the custom JSON in the view's info, and only then builds the life
 * part, which receives this landscape. Most members read through to the life part or to the shared
 * village graph, under the names each animal's script expects. Id lists that must run left to
 * right are sorted by their waypoints' x.
 */
package app.characters

import common.Direction
import geom.Vector2
import graph.WaypointGraph
import kotlinx.serialization.json.JsonObject
import landscape.LandscapeInfo
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Stage
import village.VillageView
import yo.lib.mp.gl.landscape.core.LandscapeContext
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The village landscape, as the host loads it: its view on the stage (with the village layer), its
 * context (season, wind, weather, the event bus), the waypoint graph, and its life part, which
 * holds the characters. The animals' scripts reach the village through it.
 */
class VillageLandscape(stage: Stage, val region: Region = Region(), customJson: JsonObject = JsonObject(emptyMap())) {

    /** Keeps added actors (the horse's cart and sleigh) in the actor layer, in depth order. */
    inner class ActorManager {
        /**
         * Only actors without a parent go into the village view's content container; an actor that
         * already has a parent stays where it is.
         */
        fun add(actor: Actor) {
            actor.setZOrderUpdateEnabled(true)
            if (actor.parent == null) villageView.contentContainer().addChild(actor)
        }
    }

    /** The depth layers of the village: 0 in front of the house's wall, 1 behind it. */
    inner class LayerFinder {
        /**
         * Averages the points' depths and compares the average with the wall's depth. An empty
         * list averages to NaN, which is never less, so it gives layer 1.
         */
        fun findLayer(ids: List<Int>): Int = if (ids.map { graph.requirePoint(it).position.y }.average() < House.getDepth()) 0 else 1
    }

    val view = LandscapeView(this)
    /** The landscape's saved record (its custom JSON keeps the snowman's build time). */
    val info: LandscapeInfo get() = view.info
    val context: LandscapeContext get() = view.context
    /**
     * The same shared graph object as WaypointGraph.village, not a copy of it.
     */
    val graph: WaypointGraph = WaypointGraph.village
    private val villageView = VillageView()
    private val lifePart: VillageLifePart

    init {
        view.info.customJson = customJson
        view.setName("landscape")
        view.addChild(villageView)
        stage.addChild(view)
        // Built last, after the view holds the village view and sits on the stage.
        lifePart = VillageLifePart(this, "village/life")
    }

    fun villageView() = villageView
    fun villageLifePart() = lifePart

    /**
     * Sorts the ids by their waypoints' x; sortedBy is stable, so ids with equal x keep their
     * input order.
     */
    private fun leftToRight(ids: List<Int>) = ids.sortedBy { graph.requirePoint(it).position.x }

    // The village as the animals' scripts and the pig chase read it

    val grandpaActor: SpineActor get() = lifePart.grandpaActor
    val pigActor: SpineActor get() = lifePart.pigActor
    val actorLayer get() = lifePart.actorLayer
    val landscapeHelper: LandscapeHelper get() = lifePart.landscapeHelper
    /** The road's waypoints, where the animals cross it. */
    val fishIndices: List<Int> get() = lifePart.fishIndices
    /** The pasture's waypoints, from left to right. */
    val dogSceneIndicesList: List<Int> get() = lifePart.dogSceneIndices
    /** The pig's run across the yard, from left to right. */
    val pigRoute: List<Int> get() = leftToRight(listOf(26, 27, 28, 16, 17, 19, 4))

    /** The nearest road crossing at least minDistance away on the side of the sign (+1 right, -1 left); -1 if none. */
    fun findClosestFishIndex(pos: Vector2, sign: Int, minDistance: Float) =
        lifePart.findNearestFishSpot(pos, Direction.fromSign(sign), minDistance)

    // What the horse's script reads on its scene

    val actorManager = ActorManager()
    val layerFinder = LayerFinder()
    /**
     * The same actor as grandpaActor and getScriptOwner().
     */
    val grandpa: SpineActor get() = lifePart.grandpaActor
    /** The road, from its left end to its right end. */
    val roadPointIds: List<Int> get() = leftToRight(lifePart.fishIndices)
    val pasturePointIds: List<Int> get() = lifePart.dogSceneIndices

    // What the dog's script reads on its landscape

    /** The actor whose script runs grandpa's scenes (the dog looks there for a game of fetch). */
    fun getScriptOwner(): SpineActor = lifePart.grandpaActor
    /** Where the dog leaves the screen: from the pasture (far) or from the road (near). */
    fun getFarExitPaths() = listOf(32, 39)
    /**
     * The road's leftmost and rightmost waypoints; first() and last() throw when the road has no
     * points.
     */
    fun getNearExitPaths() = leftToRight(lifePart.fishIndices).let { listOf(it.first(), it.last()) }
    /** The road's line of waypoints, and its crossing nearest ahead of a walker. */
    fun getRoadLine() = roadPointIds
    /**
     * The same lookup as findClosestFishIndex, under the dog's name for it.
     */
    fun findCrossing(pos: Vector2, sign: Int, minDistance: Float) = findClosestFishIndex(pos, sign, minDistance)

    // The characters, as the grandpa scenes ask for them

    fun getGrandma(): SpineActor = lifePart.grandmaActor
    fun getDog(): SpineActor = lifePart.dogActor
    /**
     * Returns the life part's bench controller itself.
     */
    fun getBenchSeats() = lifePart.benchController
}
