/*
 * Grandpa's actor script. Every start method builds one scene and passes it to runScene, which
 * cancels the running child, installs the new one, logs its start and end, and forwards the end to
 * onSceneEnd. While driving is set, only playAnimation's driven runs get through, so other
 * commands cannot pull him off the cart or sleigh. runSceneThen chains a one-shot end callback
 * onto onSceneEnd and restores the earlier listener once its own scene ends. The GrandpaScenario
 * classes at the end each run one scene, chosen by mode, and finish when it ends.
 */
package grandpa

import app.characters.VillageLandscape
import app.characters.isWest
import app.grandpa.AppleTreeScene
import app.grandpa.DiggingScene
import app.grandpa.GrandpaArtistScript
import app.grandpa.GrandpaBench
import app.grandpa.GrandpaCoffee
import app.grandpa.GrandpaDogPlay
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaIceSkating
import app.grandpa.GrandpaMow
import app.grandpa.GrandpaShamanAction
import app.grandpa.GrandpaSingleAction
import app.grandpa.GrandpaSingleAnimation
import app.grandpa.GrandpaSki
import app.grandpa.GrandpaSwimmingScene
import app.grandpa.GrandpaTestbed
import app.grandpa.GrandpaWalkAroundHouse
import app.grandpa.GrandpaWander
import app.grandpa.GrandpaWoodcutter
import app.grandpa.GrandpaWorkout
import app.grandpa.MushroomScene
import app.grandpa.PigPursuitScene
import app.grandpa.SnowmanGrandpaScript
import app.grandpa.WellScene
import app.grandpa.WinterFishingScene
import app.mood.Mood
import rs.core.p
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.spine.SpineObject
import script.ScriptBase
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandpa's controller: the actor script that runs his scene scripts, one at a time, as its child
 * ([childScript]), and his scenarios. Each start method builds the scene script a command names
 * and runs it in place of the one running; [onSceneEnd] hears when one ends.
 */
class ScriptGrandpaController(val actor: SpineActor) : ActorScript(actor) {

    /** Grandpa's mood, with the season of his landscape. */
    val mood = Mood.random(actor.landscapeView.landscapeContext().getSeason().value)

    /**
     * Set only by setSkin; while it is null, skinFor derives the skin from the season and region.
     */
    private var skin: String? = null
    /**
     * While true, runScene drops every script not marked as driven.
     */
    private var driving = false
    /**
     * Holds the dog given to startDogPlay; until then, getDog searches the view for "dog".
     */
    private var dog: SpineActor? = null
    /**
     * Called with every ended scene; runSceneThen wraps it for its own scenes.
     */
    var onSceneEnd: ((ScriptBase) -> Unit)? = null

    val isDriving: Boolean get() = driving
    /**
     * The running child, which may be a scenario rather than a single scene.
     */
    val scene: ScriptBase? get() = childScript

    /** The skin he wears: the one set, else winter clothes in winter and his region's everyday ones otherwise. */
    fun skinFor(mood: Mood) = skin ?: if (mood.season == "winter") "winter" else if (actor.landscapeView.isWest()) "american" else "normal"

    fun setSkin(name: String) {
        skin = name
        // Stored as well as applied, so skinFor keeps returning it over season changes.
        actor.spineObject.skeleton.setSkin(name)
    }

    /**
     * Throws IllegalStateException when there is neither a stored dog nor a SpineActor named
     * "dog".
     */
    fun getDog(): SpineActor = checkNotNull(dog ?: actor.landscapeView.getChildByNameOrNullRecursive("dog") as? SpineActor) { "no dog" }

    /** The partner of the pair scenes: grandma. */
    fun getPartnerActor() = actor.landscapeView.getChildByNameOrNullRecursive("grandma") as? SpineActor

    /** The snowman he built, kept by the part: it stays in the village when the script ends and over a detach. */
    fun setSnowman(obj: SpineObject?) = villagePart().setSnowmanSpineObject(obj)

    fun getSnowman() = villagePart().getSnowmanSpineObject()

    /**
     * The cast throws if the landscape is not a VillageLandscape.
     */
    private fun villagePart() = (actor.landscapeView.landscape() as VillageLandscape).villageLifePart()

    /** Runs a scene script (or a scenario) in place of the one running; while he drives, only the horse's [playAnimation]. */
    fun runScene(script: ScriptBase, driven: Boolean = false) {
        // A finished controller ignores every start. For example, while driving is true, startAxe
        // returns here but playAnimation goes through.
        if (isFinished || driving && !driven) return
        // The first scene starts the controller itself.
        if (!isRunning) start()
        // The mood keeps the landscape's season (which the host may change), for his clothes.
        mood.season = actor.landscapeView.landscapeContext().getSeason().value
        p("=== grandpa: " + script.javaClass.simpleName)
        // The scene it replaces ends first, so that its end is heard.
        reset()
        // The end callback logs whether the scene was cancelled or finished, then hands it to
        // onSceneEnd.
        runChild(script) {
            p("=== grandpa: ${it.javaClass.simpleName} ${if (it.isCancelled) "cancelled" else "finished"}")
            onSceneEnd?.invoke(it)
        }
    }

    fun startScenario(scenario: GrandpaScenario) = runScene(scenario)

    /** Stops the scene that runs, if any, and leaves grandpa as he is. */
    fun reset() {
        // Cancels only the child. The controller keeps running, and his pose and position are left
        // where the scene put them.
        childScript?.cancel()
    }

    /** While he drives the horse's cart or sleigh, he only sits and plays the given animation; after it he is home, as at the start. */
    fun setDriving(value: Boolean) {
        driving = value
        // Leaving the drive cancels the scene and clears track 0, so no cart or sleigh animation
        // stays on his skeleton.
        if (!value) { reset(); actor.spineObject.state.clearTrack(0) }
    }

    // No flag 1: his skeleton plays on the cart or sleigh, and his own actor waits hidden at home.
    fun playAnimation(name: String) = runScene(GrandpaSingleAnimation.create(this, actor, name, 0), true)

    fun startRoutine() = runScene(GrandpaWander(this, actor, mood))
    fun startTambourine(flags: Int) = runScene(GrandpaShamanAction.create(this, actor, mood, flags))
    fun startSleigh(flags: Int) = runScene(GrandpaSingleAnimation.create(this, actor, "sleigh/idle", flags))
    fun startThinking(flags: Int) = runScene(GrandpaSingleAnimation.create(this, actor, "mini_scene/thinkig_like_steve", flags))
    fun startSunbathing(flags: Int) = runScene(GrandpaSingleAnimation.create(this, actor, "sunbathe", flags))
    // Flag 1, as for the other single animations: the script has no walk-in, so without it he flies the kite unseen at home.
    fun startKite() = runScene(GrandpaSingleAnimation.create(this, actor, "kite", 1))
    /**
     * flags defaults to 0 when a caller gives only the action.
     */
    fun startSingleAction(action: Int, flags: Int = 0) = runScene(GrandpaSingleAction.create(this, actor, action, flags))
    fun startBenchActivity(variant: Int, flags: Int) = runScene(GrandpaBench(this, actor, variant, mood, flags))
    fun startDigging(flags: Int) = runScene(DiggingScene(this, actor, mood, flags))
    fun startSwim(duck: Boolean) = runScene(GrandpaSwimmingScene(this, actor, duck, mood))
    fun startTurns() = runScene(GrandpaWalkAroundHouse(this, actor))
    fun startTestbed() = runScene(GrandpaTestbed(this, actor, mood, 0))
    fun startYoga(flags: Int) = runScene(GrandpaWorkout.create(this, actor, 2, mood, flags))
    /**
     * Picks variant 0 or 1 at random on each call, while startYoga always passes 2.
     */
    fun startWorkout(flags: Int) = runScene(GrandpaWorkout.create(this, actor, listOf(0, 1).random(), mood, flags))
    fun startPainting(variant: Int, flags: Int = 0) = runScene(GrandpaArtistScript(this, actor, variant, flags))
    fun startSki(flags: Int) = runScene(GrandpaSki(this, actor, mood, flags))
    fun startScythe() = runScene(GrandpaMow(this, actor, mood))
    fun startMushrooms(flags: Int) = runScene(MushroomScene(this, actor, mood, flags))
    /**
     * toInt keeps the UInt's bits, so high flag bits survive as a negative Int.
     */
    fun startCup(flags: UInt) = runScene(GrandpaCoffee(this, actor, mood, flags.toInt()))
    fun startBucket() = runScene(WellScene(this, actor))
    fun startSkating(flags: Int) = runScene(GrandpaIceSkating(this, actor, mood, flags))
    fun startPigChase() = runScene(PigPursuitScene(this, actor))
    fun startAxe() = runScene(GrandpaWoodcutter(this, actor, mood))
    fun startTreeWork(flags: Int) = runScene(AppleTreeScene(this, actor, mood, flags))

    /** Fishing in the pond, or at the ice hole in winter. */
    fun startFishing() = runScene(
        if (actor.landscapeView.landscapeContext().getSeason().value == "winter") WinterFishingScene(this, actor)
        else GrandpaFishing(this, actor, 0)
    )

    /** Plays with the dog; [onEnd] runs when the play is over. */
    fun startDogPlay(dog: SpineActor, flags: UInt, onEnd: () -> Unit) {
        // Stored first, so the play scene gets this dog from getDog instead of a search by name.
        this.dog = dog
        runSceneThen(GrandpaDogPlay(this, actor, mood, flags.toInt()), onEnd)
    }

    /** Builds the snowman; [onEnd] runs when he is done. */
    fun startSnowman(flags: UInt, onEnd: () -> Unit) = runSceneThen(SnowmanGrandpaScript(this, actor, mood, flags.toInt()), onEnd)

    private fun runSceneThen(script: ScriptBase, onEnd: () -> Unit) {
        // The listener in place at call time is kept, so it still hears every end and can be put
        // back.
        val before = onSceneEnd
        // Ends of other scenes pass through to the earlier listener and leave this wrapper
        // installed.
        onSceneEnd = {
            before?.invoke(it)
            if (it === script) {
                // Restored before onEnd runs, so a start made from onEnd chains onto the original
                // listener.
                onSceneEnd = before
                onEnd()
            }
        }
        // The wrapper is installed before runScene cancels the previous scene, so that end reaches
        // the old listener through it.
        runScene(script)
    }
}

/** A season's scenario for grandpa: it runs the scene its mode names, then ends. */
abstract class GrandpaScenario(protected val controller: ScriptGrandpaController, protected val actor: SpineActor) : ScriptBase() {
    /**
     * Must be set before activation, since createScene reads it only then.
     */
    var mode: String = ""
        private set

    fun setMode(value: String) {
        mode = value
    }

    protected abstract fun createScene(): ScriptBase

    override fun onActivated() {
        super.onActivated()
        // The scenario finishes as soon as its one scene ends.
        runChild(createScene()) { finish() }
    }
}

/** Autumn: grandpa's workout at the spot between the bench and the house, the autumn variant in mode "autumn". */
class GrandpaAutumnScenario(controller: ScriptGrandpaController, actor: SpineActor, private val flags: Int, private val mood: Mood) :
    GrandpaScenario(controller, actor) {
    /**
     * Any mode other than "autumn" keeps the workout's own variant.
     */
    override fun createScene(): ScriptBase =
        GrandpaWorkout.create(controller, actor, 1, mood, flags).also { if (mode == "autumn") it.setVariant("autumn") }
}

/** Summer: fishing at the pond, on the spot at once (flag 1); in mode "goldenFish" he catches the golden fish at once. */
class GrandpaSummerScenario(controller: ScriptGrandpaController, actor: SpineActor) : GrandpaScenario(controller, actor) {
    /**
     * Any other mode keeps the fishing scene's own fish type.
     */
    override fun createScene(): ScriptBase =
        GrandpaFishing(controller, actor, 1).also { if (mode == "goldenFish") it.setFishType("goldenFish") }
}

/** Winter: skiing across; in mode "run_through" he runs straight through. */
class GrandpaWinterScenario(controller: ScriptGrandpaController, actor: SpineActor, private val mood: Mood) :
    GrandpaScenario(controller, actor) {
    /**
     * Any other mode sets "ski".
     */
    override fun createScene(): ScriptBase =
        GrandpaSki(controller, actor, mood, 0).also { it.currentAnimation = if (mode == "run_through") "run_through" else "ski" }
}
