/*
 * Creates the village's characters lazily by name from a table of scale and starting waypoint, and
 * places prop holders at waypoints with offsets. The load methods return tasks that build a prop's
 * skeleton object and pass it to a callback, which the caller then hands to the matching add
 * method. Characters are cached by name and rebuilt when the cached one is found disposed. tap()
 * only consults the listener map that start() fills, so start must run before any tap reaches a
 * listener.
 */
package app.characters

import grandpa.ScriptGrandpaController
import rs.core.event.EventListener
import rs.core.task.Task
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The village's things on the screen: it loads the props (door, well, stump, tree and its storm
 * overlay, snowman) and puts them in the part's container as holders named "<prop>_spn", makes
 * the characters (one actor each, named as the scripts look them up), and hands taps on a
 * character to that character's listener.
 */
class TouchHandler(private val part: VillageLifePart) {
    /**
     * One table entry: the character's scale and the waypoint id it first stands on.
     */
    private class Cast(val scale: Float, val spot: Int)

    private val cast = mapOf(
        // The dog's scripts check its scale.
        "grandpa" to Cast(0.125f, 2), "grandma" to Cast(0.125f, 2), "dog" to Cast(0.09374999f, 24),
        "cat" to Cast(0.0625f, 5), "horse" to Cast(0.15625f, 24), "cow" to Cast(0.15625f, 39),
        "pig" to Cast(0.078125f, 26), "tractor" to Cast(0.1875f, 24), "grandpa_window" to Cast(0.125f, 2),
    )
    /**
     * Characters by name; a disposed entry stays until its next lookup replaces it.
     */
    private val actors = mutableMapOf<String, SpineActor>()
    /**
     * Filled only by start(); any other name gets false from tap().
     */
    private val listeners = mutableMapOf<String, EventListener<InteractionEvent>>()

    /**
     * Each read goes through actor(), so the first read creates the character.
     */
    val grandpaActor get() = actor("grandpa")
    val grandmaActor get() = actor("grandma")
    val dogActor get() = actor("dog")
    val catActor get() = actor("cat")
    val horseActor get() = actor("horse")
    val cowActor get() = actor("cow")
    val pigActor get() = actor("pig")
    val tractorActor get() = actor("tractor")

    /** The character of that name, made (hidden, at its spot) on first use and again after it was disposed. */
    private fun actor(name: String): SpineActor {
        /**
         * A cached character is reused unless it has been disposed.
         */
        actors[name]?.takeUnless { it.isDisposed }?.let { return it }
        /**
         * A name missing from the table throws NoSuchElementException.
         */
        val c = cast.getValue(name)
        val actor = SpineActor(part.view)
        actor.setName(name)
        actor.setSkeletonFolder("village/$name")
        actor.setSkeletonFiles(arrayOf("$name.skel"))
        actor.setScale(c.scale)
        /**
         * It stays hidden until a script shows it.
         */
        actor.setVisible(false)
        actor.setZOrderUpdateEnabled(true)
        /**
         * The waypoint's x becomes worldX and its y becomes the depth worldZ.
         */
        val p = part.graph.requirePoint(c.spot).position
        actor.setWorldX(p.x)
        actor.setWorldZ(p.y)
        part.container.addChild(actor)
        actors[name] = actor
        return actor
    }

    /**
     * Taps on grandpa, grandma and the horse reach the part's listeners from now on, and grandpa
     * gets his controller, which the part's commands use.
     */
    fun start() {
        // Only the first start attaches the controller; a later call keeps whatever script is
        // running.
        if (grandpaActor.script == null) grandpaActor.runScript(ScriptGrandpaController(grandpaActor))
        // The grandpa of the house window (GrandpaSingleAction's phrases and idle), seen there: 100 left of the door, 25 up, in the wall.
        actor("grandpa_window").apply { setWorldX(worldX - 100f); setWorldY(-25f); setWorldZ(House.getDepth()); setVisible(true) }
        // The part's listeners are read now, so a listener the part replaces later is not picked
        // up.
        listeners["grandpa"] = part.grandpaClickListener
        listeners["grandma"] = part.grandmaClickListener
        listeners["horse"] = part.horseClickListener
    }

    /** A tap on the named character; false when nothing listens to it. */
    fun tap(name: String): Boolean {
        val listener = listeners[name] ?: return false
        // Each tap delivers a new, empty InteractionEvent.
        listener.onEvent(InteractionEvent())
        return true
    }

    /**
     * Each load method returns a task that does nothing until it is started; the skeleton path
     * defaults to village/<name>/<name>.skel.
     */
    fun loadDoor(callback: (SpineObject?) -> Unit) = load("door", callback)
    fun loadWell(callback: (SpineObject?) -> Unit) = load("well", callback)
    fun loadStump(callback: (SpineObject?) -> Unit) = load("stump", callback)
    fun loadTree(callback: (SpineObject?) -> Unit) = load("tree", callback)
    fun loadTreeAdd(callback: (SpineObject?) -> Unit) = load("tree_add", callback)
    /** The snowman grandpa built, on his skeleton for it. */
    fun loadSnowman(callback: (SpineObject?) -> Unit) = load("snowman", callback, "grandpa/snowman.skel")

    /** A task that loads the prop's skeleton and hands it to the callback. */
    private fun load(name: String, callback: (SpineObject?) -> Unit, skeleton: String = "village/$name/$name.skel"): Task = object : Task() {
        override fun doStart() {
            // The object is named after the prop and given its skeleton file before the callback,
            // and done() runs only after the callback returns.
            val o = SpineObject(name)
            o.setSkeleton(skeleton)
            callback(o)
            done()
        }
    }

    /**
     * dz is the wall depth minus the entrance depth, which is 5, and the point is waypoint 2 at
     * the entrance's depth, so the door lands exactly at House.getDepth().
     */
    fun addDoor(o: SpineObject) = addHolder("door_spn", o, 2, 0f, House.getDepth() - House.getEntranceZ()).also { o.setAnimation(0, "idle", true) }
    /**
     * The well stands 60 left of waypoint 33 and 10 deeper; the stump stands 40 right of waypoint
     * 35 and 20 deeper.
     */
    fun addWell(o: SpineObject) = addHolder("well_spn", o, 33, -60f, 10f).also { o.setAnimation(0, "idle", true) }
    fun addStump(o: SpineObject) = addHolder("stump_spn", o, 35, 40f, 20f).also { o.setAnimation(0, "idle", true) }
    /**
     * The storm overlay shares the tree's waypoint at 1 nearer instead of 5 deeper, and no
     * animation is started on it here.
     */
    fun addTreeAdd(o: SpineObject) = addHolder("tree_add_spn", o, 8, 0f, -1f)

    /** The apple tree: its idle on track 0 and its sway in the wind on track 1 (the wind sets that track's alpha). */
    fun addTree(o: SpineObject): SpineActor = addHolder("tree_spn", o, 8, 0f, 5f).also {
        o.setAnimation(0, "idle", true)
        // Track 1 starts at alpha 0, so the sway adds nothing until its alpha is raised.
        o.setAnimation(1, "wind", true).setAlpha(0f)
    }

    fun addSnowman(o: SpineObject?) {
        // A failed load, passed as null, adds nothing.
        if (o == null) return
        // At his size, as he built it.
        addHolder("snowman_spn", o, 8, -90f, 0f).setScale(cast.getValue("grandpa").scale)
        o.setAnimation(0, "idle", true)
    }

    /**
     * Wraps a loaded skeleton in a holder named the way scripts look it up, at the waypoint
     * shifted by dx across and dz in depth. Unlike actor(), holders are not cached, so each call
     * adds another child.
     */
    private fun addHolder(name: String, o: SpineObject, spot: Int, dx: Float, dz: Float): SpineActor {
        val holder = SpineActor(part.view, o)
        holder.setName(name)
        // Z-order updates are on, as for the characters.
        holder.setZOrderUpdateEnabled(true)
        val p = part.graph.requirePoint(spot).position
        holder.setWorldX(p.x + dx)
        holder.setWorldZ(p.y + dz)
        part.container.addChild(holder)
        return holder
    }
}
