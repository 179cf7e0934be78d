/*
 * Runs a chase where the grandpa follows a path while the landscape's pig actor runs ahead of him,
 * squealing at random intervals. The path's index list is chosen once and read by both init and
 * onStart, so they use the same list. onStart places the actor at one screen edge and queues a
 * walk toward the far end of the list. decideNextAction only appends state 5.
 */
package app.grandpa

import kotlin.random.Random
import debug.DebugFlags
import common.Direction
import geom.Vector2
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class PigPursuitScene(controller: SceneController, actor: SpineActor) :
    ActorScript("grandpa_pig_pursuit", controller, actor, 0) {
    private var nextSoundTime = 0f
    /**
     * Lazy, so the random choice in loadPigs is made once; another call to loadPigs would choose
     * again.
     */
    private val pigsProvider: Lazy<List<Int>> = lazy { loadPigs() }
    private val pigSpine = landscape.pigActor.spineObject
    private fun getPigs(): List<Int> {
        return pigsProvider.value
    }

    private fun loadPigs(): List<Int> {
        return if (randomSource.nextBoolean()) landscape.fishIndices else landscape.pigRoute
    }

    private fun playRunAnimation(pig: SpineActor) {
        pigSpine.setAnimation(0, "run", true)
    }

    /**
     * Seeded with 2, so every new scene plays the same sequence of squeal files.
     */
    private val squealRandom = Random(2)

    override fun loadAssets() {
        super.loadAssets()
        landscape.pigActor.whenLoaded { pig -> playRunAnimation(pig) }
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) log("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        super.setState(state, arg)
    }

    init {
        setPath(landscape.landscapeHelper.buildPath(getPigs()))
        pathOffset.values[1] = -30f
    }

    override fun onDispose() {
        super.onDispose()
        // The pig is removed only while it is still on a stage.
        if (landscape.pigActor.stage != null) {
            landscape.actorLayer.removeChild(landscape.pigActor)
        }
    }

    override fun onStart() {
        appendState(1001)
        appendState(1002)
        appendState(9)
        // -1 or 1
        val dir = randomSource.nextInt(2)*2-1

        val pt = Vector2(if (dir > 0) 0f else context.view.viewport.width, 0f)
        for(i in 0 until 5){
            val wp = walkPoints.findClosest(actor.worldPositionXZ)
            actor.worldZ = wp.values[1] + pathOffset.values[1]
            actor.screenX = container.globalToLocal(pt).values[0]
        }

        // For dir 1 the actor starts at screen x 0 and is moved 240 toward lower x. For dir -1 he
        // starts at the viewport's width and is moved 240 toward higher x.
        actor.worldX -= dir * 240f
        setDirection(Direction.fromSign(dir))
        // Starting from screen x 0 he walks to the last index, otherwise to the first.
        addState(14, if (dir > 0) getPigs().last() else getPigs().first())
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (elapsedTime > nextSoundTime) {
            playSound("pig" + (squealRandom.nextInt(5) + 1).toString() + ".ogg")
            // The next squeal comes 1, 2 or 3 seconds later, since nextInt's upper bound is
            // exclusive; files run from pig1.ogg to pig5.ogg.
            nextSoundTime = elapsedTime + Random.nextInt(1, 4)
        }
        landscape.pigActor.visible = true
        landscape.pigActor.direction = actor.direction
        landscape.pigActor.worldPosition = actor.worldPosition
        // the pig runs 200 units ahead of the actor
        if (moveDirection == 2) landscape.pigActor.worldX += 200f
        else landscape.pigActor.worldX -= 200f
    }

    override fun decideNextAction() {
        this.appendState(5)
    }
}
