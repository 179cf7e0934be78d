/*
 * Cycles one actor between idle waits and wildlife scripts. Activation starts a WaitScript of
 * 25000 to 34999 on the landscape ticker. When it finishes, nextListener starts a RoadWalkerScript
 * with route id 0 or 1 from the actor's whenLoaded callback. Every other child, including those
 * from the public play methods, finishes into idleListener, which starts a new wait. Both
 * schedulers stop when the controller is finished or not running, and walkers are also skipped
 * while DebugFlags.suppressActors is set.
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.random.Random
import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import script.ScriptBase
import script.WaitScript
import util.Clock
import debug.DebugFlags
import app.characters.VillageLandscape
import village.VillageView

class VillageWildlifeController(spineActor: SpineActor): ActorScript(spineActor) {
    private val actor: SpineActor
    private val landscapeView: LandscapeView
    private val villageView: VillageView
    private val container: Container
    /**
     * Created on first use and seeded from the clock.
     */
    private val randomLazy = lazy<Random> { createRandom() }



    private val nextListener = object : ScriptBase.FinishCallback {
        override fun onFinish(s: ScriptBase) {
            rescheduleNext(this@VillageWildlifeController)
        }

        }
    private val idleListener = object : ScriptBase.FinishCallback {
        override fun onFinish(s: ScriptBase) {
            rescheduleIdle(this@VillageWildlifeController)
        }
    }


    init {
        this.actor = spineActor
        landscapeView = spineActor.landscapeView
        // The cast throws if the landscape is not a VillageLandscape.
        villageView = (landscapeView.landscape() as VillageLandscape).villageView()
        container = villageView.contentContainer()
    }


    private val random: Random
        get()  = randomLazy.value



    fun playScript(script: ScriptBase) {
        // Passes idleListener, so an idle wait follows the script.
        runChild(script, idleListener)
    }



    fun playRandomWalker() {
        // nextInt(2) yields route id 0 or 1.
        playWalker(random.nextInt(2))
    }


    fun playWalker(routeId: Int) {
        actor.whenLoaded({ loaded: SpineActor -> startWalker(this, routeId, loaded) })
    }






    fun playBirdFlight() {
        actor.whenLoaded { loaded: SpineActor -> startBirdFlight(this, loaded) }
    }

    fun playWaitingBirds() {
        actor.whenLoaded { loaded: SpineActor -> startWaitingBirds(this, loaded) }
    }

    // Waits a random pause; when it ends, the next walker is started
    private fun scheduleIdleScript() {
        if (isFinished || !isRunning) {
            return
        }
        val idleScript = WaitScript(random.nextLong(25000L, 35000L))
        idleScript.setTicker(landscapeView.landscapeContext().ticker)
        runChild(idleScript, nextListener)
    }

    private fun scheduleNextScript() {
        if (isFinished || !isRunning || DebugFlags.suppressActors) {
            return
        }
        actor.whenLoaded { loaded: SpineActor -> startRandomWalker(this, loaded) }
    }

    override fun onActivated() {
        // The first child is always a wait, so no walker starts right at activation.
        scheduleIdleScript()
        super.onActivated()
    }

    private fun createRandom(): Random {
        return Random(Clock.currentTimeMillis())
    }

    private fun rescheduleNext( owner: VillageWildlifeController) {
        owner.scheduleNextScript()
    }

    private fun rescheduleIdle(owner: VillageWildlifeController) {
        owner.scheduleIdleScript()
    }

    private fun startWalker(owner: VillageWildlifeController, routeId: Int, loaded: SpineActor) {
       // Each start builds a new script on the controller's actor and passes idleListener, which
       // keeps the cycle going.
       owner.runChild(RoadWalkerScript(owner.actor, routeId), owner.idleListener)
    }

    private fun startBirdFlight(owner: VillageWildlifeController, loaded: SpineActor) {
        owner.runChild(BirdFlyAwayScript(owner.actor), owner.idleListener)
    }

    private fun startWaitingBirds(owner: VillageWildlifeController, loaded: SpineActor) {
        owner.runChild(WaitingBirdsScript(owner.actor), owner.idleListener)
    }

    private fun startRandomWalker(owner: VillageWildlifeController, loaded: SpineActor) {
        // This route id is drawn apart from playRandomWalker's, from the same lazy Random.
        val routeId = owner.random.nextInt(2)
        owner.runChild(RoadWalkerScript(owner.actor, routeId), owner.idleListener)
    }
}
