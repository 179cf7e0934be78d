/*
 * Creates three chicken skeletons by waypoint 3 and moves them on the main ticker. Each chicken
 * alternates between pecking in place for 8 to 16 seconds and walking at 40 units per second to a
 * random spot up to 80 units away in x and 20 in z from the yard. dispose removes the ticker
 * listener before it disposes the actors.
 */
package chicken

import app.characters.VillageLandscape
import geom.Vector2
import landscape.LandscapeView
import rs.core.Ticker
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.hypot
import kotlin.random.Random

/**
 * The chickens of the yard by waypoint 3: each pecks for a while, then walks to another spot of
 * the yard. In winter they stay in the coop (hidden); they hold still while the skeletons are paused.
 */
class ChickenFlock(private val view: LandscapeView) {
    private class Chicken(val actor: SpineActor) {
        var target: Vector2? = null
        var pause = 0f
    }

    private val chickens = mutableListOf<Chicken>()
    private val tick = Ticker.Listener { dt -> onTick(dt) }
    private val landscape get() = view.landscape() as VillageLandscape
    private val yard get() = landscape.graph.requirePoint(3).position

    fun start() {
        // A second start does nothing while chickens exist; after dispose has cleared them, start
        // builds a new flock.
        if (chickens.isNotEmpty()) return
        repeat(3) { i ->
            val actor = SpineActor(view)
            actor.setName("chicken${i + 1}")
            actor.setSkeletonFolder("village/chicken")
            actor.setSkeletonFiles(arrayOf("chicken.skel"))
            actor.setScale(0.05f)
            actor.setZOrderUpdateEnabled(true)
            // Spaced 60 apart starting 60 left of the yard, each one 20 deeper in z.
            actor.setWorldX(yard.x - 60f + 60f * i)
            actor.setWorldZ(yard.y + 20f * i)
            landscape.villageView().contentContainer().addChild(actor)
            chickens += Chicken(actor).also { peck(it) }
        }
        update()
        Ticker.main.add(tick)
    }

    /** Follows the season: out in the yard, or in the coop in winter. */
    fun update() {
        val out = view.context.season.value != "winter"
        chickens.forEach { it.actor.setVisible(out) }
    }

    fun dispose() {
        Ticker.main.remove(tick)
        chickens.forEach { if (!it.actor.isDisposed) it.actor.dispose() }
        chickens.clear()
    }

    private fun peck(c: Chicken) {
        c.target = null
        // 8 seconds plus up to 8 more.
        c.pause = 8f + Random.nextFloat() * 8f
        c.actor.spineObject.setAnimation(0, "idle/peck", true)
    }

    private fun onTick(dt: Float) {
        // In winter nothing moves, and the timers keep their values.
        if (view.context.season.value == "winter") return
        for (c in chickens) {
            val a = c.actor
            if (a.spineObject.isPaused) continue
            val to = c.target
            if (to == null) {
                c.pause -= dt
                if (c.pause > 0f) continue
                val next = Vector2(yard.x + Random.nextFloat() * 160f - 80f, yard.y + Random.nextFloat() * 40f - 20f)
                c.target = next
                // Direction 2 when the target lies to the right, otherwise 1.
                a.setDirection(if (next.x > a.worldX) 2 else 1)
                a.spineObject.setAnimation(0, "walk", true)
                continue
            }
            val dx = to.x - a.worldX
            val dz = to.y - a.worldZ
            val d = hypot(dx, dz)
            val step = 40f * dt
            // Snaps onto the target when it is within one step, so she never overshoots: 30 units
            // away with dt 1 (a step of 40) lands exactly on it.
            if (d <= step) {
                a.setWorldX(to.x)
                a.setWorldZ(to.y)
                peck(c)
            } else {
                // Moves by step along the unit vector towards the target.
                a.setWorldX(a.worldX + dx / d * step)
                a.setWorldZ(a.worldZ + dz / d * step)
            }
        }
    }
}
