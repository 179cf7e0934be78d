/*
 * Spawns cows one after another as child scripts. onEnter starts a randomized timer whose listener
 * calls trySpawn, which creates a CowActor with a random start type once the actor is ready. The
 * cow script is run with cowDoneListener, whose callback schedules the next timer, so spawning
 * continues in a loop. If trySpawn returns early, nothing further is scheduled.
 */
package village.cow

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.characters.VillageLandscape
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import script.ScriptBase
import script.ScriptTimer
import util.Clock
import debug.DebugFlags

open class CowSpawner(spineActor: SpineActor) : ActorScript(spineActor) {
  private val actor = spineActor
  private val landscapeView = spineActor.landscapeView

  private val villageLifePart = (this.landscapeView.landscape() as VillageLandscape).villageLifePart()
  private val container = this.villageLifePart.container()

  /**
   * The generator is seeded from Clock.now() on first use, not when the object is built.
   */
  private val randomLazy: Lazy<Random> = lazy { Random(Clock.now()) }

  private val spawnTimerListener = object : ScriptBase.TimerListener {
    override fun onTimer(script: ScriptBase) {
      trySpawn()
    }
  }
  private val cowDoneListener = object : ScriptBase.TimerListener {
    override fun onTimer(script: ScriptBase) {
      scheduleSpawn()
    }
  }

  private fun getRandom(): Random = this.randomLazy.value

  override fun onEnter() {
    this.scheduleSpawn()
    super.onEnter()
  }

  fun getScene(): ScriptBase? = this.childScript

  private fun scheduleSpawn() {
    // The base wait is 25000 to 34999, since the upper bound is exclusive. The jitter from the
    // landscape's spawn settings is added on top.
    val scheduler = ScriptTimer(this.getRandom().nextLong(25_000, 35_000))
    scheduler.setJitter(this.landscapeView.getSpawnSettings().delay)
    this.runScript(scheduler, this.spawnTimerListener)
  }

  private fun trySpawn() {
    if (this.isFinished || !this.isRunning || DebugFlags.disableSpawn) return
    this.spawnRandomCow()
  }

  fun spawnRandomCow() {
    // nextInt(3) picks RIGHT, LEFT or MILK with equal odds.
    this.spawnCowAt(this.getRandom().nextInt(3))
  }

  fun spawnCowAt(startType: Int) {
    // The cow script is created only once the actor reports it is ready.
    this.actor.runWhenReady { _ ->
      this.runScript(CowActor(this.actor, startType), this.cowDoneListener)
    }
  }
}
