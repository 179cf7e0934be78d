/*
 * Runs the village characters' scene part: it preloads the static spine props, wires actors,
 * scripts and listeners on attach, and tears them down on detach and dispose. The lifecycle order
 * is createPreloadTask, then onInit, then onAfterAttach, then onDetach, then onDispose. The
 * preloaded SpineObject fields must be filled before attach reads them with checkNotNull. The
 * lateinit actors and controllers are taken from touchHandler during attach, and disposeActors and
 * handleCommand depend on that. Sky, weather and context listeners drive wind, storm and rain
 * effects, while track changes and debug commands start scripted scenarios.
 */
package app.characters

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import cat.CatScenario
import cat.ScriptCatController
import chicken.ChickenFlock
import common.Debug
import common.Direction
import common.MathUtil
import context.LandscapeContextDelta
import controller.BenchController
import controller.DoorController
import cow.ScriptCowController
import dog.DogAutumnScenario
import dog.DogSummerScenario
import dog.DogWinterScenario
import dog.ScriptDogController
import font.FontManager
import grandma.GrandmaCowScenario
import grandma.GrandmaSummerScenario
import grandma.ScriptGrandmaController
import grandpa.GrandpaAutumnScenario
import grandpa.GrandpaSummerScenario
import grandpa.GrandpaWinterScenario
import grandpa.ScriptGrandpaController
import graph.WaypointGraph
import horse.ScriptHorseController
import json.JsonUtil
import math.Color
import math.Constants
import geom.Vector2
import media.SpineManagerHolder
import media.SpineManagerProvider
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorHelper
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneController
import sound.SoundManager
import spine.SpineLib
import text.TextFieldFactory
import text.TextStyle
import tractor.ScriptTractorController
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class VillageLifePart(landscape: VillageLandscape, path: String) : SceneController(landscape, path) {
    val touchHandler = TouchHandler(this)
    val soundManager = SoundManager()
    /**
     * Created on first access, which is the setPlay call in onInit.
     */
    val spineManager: SpineManagerHolder by lazy { SpineManagerProvider.create(renderer) }
    val landscapeHelper = LandscapeHelper(landscape)
    /**
     * Graph node indices scanned by findNearestFishSpot.
     */
    val fishIndices = listOf(24, 5, 0, 23, 1, 21, 22)
    val dogSceneIndices = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /**
     * Last storm animation started on the tree add-on, so onSkyChange restarts it only when the
     * chosen name differs; an empty value means no storm is running.
     */
    private var currentStormAnimation: String = ""

    // Skins cycled when grandpa is tapped
    private val grandpaSkins: List<String> by lazy {
        // The West culture gets five skins; every other culture gets six.
        if (landscape.region.culture == Region.Culture.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
    }
    /**
     * Advances grandpaSkinIndex before applying it, so the first tap shows index 1
     * ("naked_flowers"); setToSetupPose resets the bones after the skin swap.
     */
    val grandpaClickListener = object : EventListener<InteractionEvent>() {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) return
            grandpaSkinIndex = (grandpaSkinIndex + 1) % grandpaSkins.size
            grandpaActor.spineObject.skeleton.setSkin(grandpaSkins[grandpaSkinIndex])
            grandpaActor.spineObject.skeleton.setToSetupPose()
        }
    }

    // Skins cycled when grandma is tapped
    private val grandmaSkins: List<String> by lazy {
        if (landscape.region.culture == Region.Culture.WEST) {
            listOf("american", "swim", "winter")
        } else listOf("russian", "swim", "winter")
    }
    val grandmaClickListener = object : EventListener<InteractionEvent>() {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) return
            // Wraps with the list size, so after "winter" (index 2) the next tap returns to index
            // 0.
            grandmaSkinIndex = (grandmaSkinIndex + 1) % grandmaSkins.size
            grandmaActor.spineObject.skeleton.setSkin(grandmaSkins[grandmaSkinIndex])
            grandmaActor.spineObject.skeleton.setToSetupPose()
        }
    }
    val horseClickListener = object : EventListener<InteractionEvent>() {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) return
            val horse = horseActor.spineObject
            // Post-increment, so the first tap applies index 0 ("white"), then grey, brown and
            // black, then repeats.
            val index = horseSkinIndex++ % 4
            when (index) {
                0 -> horse.skeleton.setSkin("white")
                1 -> horse.skeleton.setSkin("grey")
                2 -> horse.skeleton.setSkin("brown")
                3 -> horse.skeleton.setSkin("black")
            }
            horse.skeleton.setToSetupPose()
        }
    }

    private var grandpaSkinIndex = 0
    private var horseSkinIndex = 0
    private var grandmaSkinIndex = 0

    /**
     * Yellow test marker built by makeBall on each attach.
     */
    lateinit var ball: LandscapeActor

    /**
     * Native manager handle created in onInit and destroyed in onDispose; 0 when none is held.
     */
    var spineManagerId = 0L
        private set

    lateinit var grandpaActor: SpineActor
    lateinit var dogActor: SpineActor
    private lateinit var catActor: SpineActor
    lateinit var horseActor: SpineActor
    lateinit var cowActor: SpineActor
    lateinit var pigActor: SpineActor
    lateinit var treeActor: SpineActor
    private lateinit var tractorActor: SpineActor
    lateinit var grandmaActor: SpineActor

    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController

    private var doorSpineObject: SpineObject? = null
    private var wellSpineObject: SpineObject? = null
    private var stumpSpineObject: SpineObject? = null
    var treeSpineObject: SpineObject? = null
        private set
    private var treeAddSpineObject: SpineObject? = null
    private var snowmanSpineObject: SpineObject? = null

    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    val graph: WaypointGraph
        get() = landscapeHelper.graph

    /**
     * Reads the timestamp from the landscape's custom JSON; a missing key yields 0, so the
     * difference is huge and the result is false.
     */
    private val isSnowmanBuildRecent: Boolean
        get() {
            val customJson = landscape.info.customJson
            val lastBuildTime: Long =
                JsonUtil.getLong(customJson, "snowman_build_timestamp", 0L)
            return (view.context.moment.getTimeMs() - lastBuildTime <= 604800000L) // a week
        }

    /**
     * Shared by every instance, so forcing the snowman affects any later attach.
     */
    companion object {
        private var forceSnowman: Boolean = false

        fun setForceSnowman(value: Boolean) {
            forceSnowman = value
        }
    }

    fun setSnowmanSpineObject(o: SpineObject?) {
        snowmanSpineObject = o
    }

    fun getSnowmanSpineObject() = snowmanSpineObject

    fun refresh() {
    }

    fun updateLandscapeHelper() {
        landscapeHelper.update()
    }

    /**
     * Each loader callback stores its SpineObject; checkNotNull throws if a required prop loads as
     * null, while the snowman may stay null. The composite task is started here before being
     * returned.
     */
    override fun createPreloadTask(): Task {
        val task = CompositeTask()
        task.add(touchHandler.loadDoor { doorSpineObject = checkNotNull(it) })
        task.add(touchHandler.loadWell { wellSpineObject = checkNotNull(it) })
        task.add(touchHandler.loadStump { stumpSpineObject = checkNotNull(it) })
        task.add(touchHandler.loadTree { treeSpineObject = checkNotNull(it) })
        task.add(touchHandler.loadTreeAdd { treeAddSpineObject = checkNotNull(it) })
        // The snowman is only loaded when a build happened within the window or the debug flag is
        // set.
        if (isSnowmanBuildRecent || Debug.snowman) {
            task.add(touchHandler.loadSnowman { snowmanSpineObject = it })
        }
        task.start()
        return task
    }

    /**
     * The spine manager's play state starts from the part's current play flag.
     */
    override fun onInit() {
        spineManager.setPlay(isPlay)
        spineManagerId = SpineLib.runtime.api.createSpineManager()
    }

    /**
     * Frees the preloaded props, sounds and spine manager before super.onDispose, then checks
     * consistency of the native manager and destroys it last, so nothing uses its id afterwards.
     */
    override fun onDispose() {
        log("=== LifePart.doDispose()")
        if (isDisposed) {
            throw IllegalStateException("LifePart is already disposed")
        }
        disposeSpineObject(doorSpineObject)
        disposeSpineObject(wellSpineObject)
        disposeSpineObject(stumpSpineObject)
        disposeSpineObject(treeSpineObject)
        disposeSpineObject(treeAddSpineObject)
        disposeSpineObject(snowmanSpineObject)
        soundManager.dispose()
        spineManager.dispose()
        super.onDispose()
        check(SpineLib.runtime.checkConsistency(spineManagerId))
        SpineLib.runtime.api.destroySpineManager(spineManagerId)
        spineManagerId = 0L
    }

    /**
     * Undoes onAfterAttach: detaches props from their holders, disposes the actors and unregisters
     * the three listeners. Removal relies on each bound function reference comparing equal to the
     * one added on attach.
     */
    override fun onDetach() {
        log("=== LifePart.doDetach()")
        detachSpineObject(container.getChildByName("door_spn"), doorSpineObject)
        detachSpineObject(container.getChildByName("well_spn"), wellSpineObject)
        detachSpineObject(container.getChildByName("stump_spn"), stumpSpineObject)
        detachSpineObject(container.getChildByName("tree_spn"), treeSpineObject)
        detachSpineObject(container.getChildByName("tree_add_spn"), treeAddSpineObject)
        // The snowman holder is searched recursively and may be absent, in which case
        // detachSpineObject does nothing.
        detachSpineObject(container.getChildByNameOrNullRecursive("snowman_spn"), snowmanSpineObject)
        disposeActors()
        landscape.context.onChange.remove(::onLandscapeContextChange)
        landscape.view.sky.onChange.remove(::onSkyChange)
        landscape.view.context.weather.onChange.remove(::onWeatherChange)
        soundManager.stopAll()
    }

    /**
     * Only the cat and the grandma are checked with isInitialized; reading any other lateinit
     * actor here throws if attach never assigned it.
     */
    private fun disposeActors() {
        chickenFlock.dispose()
        container.disposeChildren()
        if (!dogActor.isDisposed) dogActor.dispose()
        if (::catActor.isInitialized && !catActor.isDisposed) catActor.dispose()
        if (!horseActor.isDisposed) horseActor.dispose()
        if (!cowActor.isDisposed) cowActor.dispose()
        if (!pigActor.isDisposed) pigActor.dispose()
        if (!tractorActor.isDisposed) tractorActor.dispose()
        if (::grandmaActor.isInitialized && !grandmaActor.isDisposed) grandmaActor.dispose()
        if (!grandpaActor.isDisposed) grandpaActor.dispose()
    }

    /**
     * Does nothing unless the display object is a live Actor. Otherwise it removes the spine
     * object and replaces the holder content with a fresh empty DisplayObject, while the spine
     * object itself stays alive for onDispose.
     */
    private fun detachSpineObject(displayObject: DisplayObject?, spineObject: SpineObject?) {
        val holder = displayObject as? Actor ?: return
        if (holder.isDisposed) {
            return
        }
        if (spineObject != null) {
            holder.removeChild(spineObject)
            holder.content = DisplayObject()
        }
    }

    /**
     * Tolerates null and objects already disposed, so props that were never loaded or were freed
     * elsewhere are skipped.
     */
    private fun disposeSpineObject(spineObject: SpineObject?) {
        if (spineObject != null && !spineObject.isDisposed) {
            spineObject.dispose()
        }
    }

    /**
     * Storm state is reset, so the first onSkyChange after attach always starts a matching
     * animation.
     */
    override fun onAfterAttach() {
        super.onAfterAttach()
        log("LifePart.doAfterAttach()")
        ActorHelper.prepare(container)
        makeBall()
        landscapeHelper.update()
        currentStormAnimation = ""
        landscape.context.onChange.add(::onLandscapeContextChange)
        landscape.view.sky.onChange.add(::onSkyChange)
        landscape.view.context.weather.onChange.add(::onWeatherChange)

        doorController = DoorController(view)
        benchController = BenchController(view)
        chickenFlock = ChickenFlock(view)
        // Actors are copied from touchHandler before touchHandler.start(), and the lateinit fields
        // are valid only after this point.
        grandpaActor = touchHandler.grandpaActor
        dogActor = touchHandler.dogActor
        horseActor = touchHandler.horseActor
        cowActor = touchHandler.cowActor
        pigActor = touchHandler.pigActor
        catActor = touchHandler.catActor
        tractorActor = touchHandler.tractorActor
        grandmaActor = touchHandler.grandmaActor
        touchHandler.start()

        // The horse script runs even when Debug.noActorScripts is set; every other script is
        // skipped then.
        horseActor.runScript(ScriptHorseController(horseActor))
        if (!Debug.noActorScripts) {
            dogActor.runScript(ScriptDogController(dogActor))
            cowActor.runScript(ScriptCowController(cowActor))
            tractorActor.runScript(ScriptTractorController(tractorActor))
            grandmaActor.runScript(ScriptGrandmaController(grandmaActor))
            if (Debug.catEnabled) {
                catActor.runScript(ScriptCatController(catActor))
            }
            chickenFlock.start()
        }

        // These props were filled by the preload task; a missing one throws here.
        val door = checkNotNull(doorSpineObject)
        door.setName("door")
        touchHandler.addDoor(door)
        touchHandler.addWell(checkNotNull(wellSpineObject))
        touchHandler.addStump(checkNotNull(stumpSpineObject))
        // The tree holder returned by addTree is kept as treeActor.
        treeActor = touchHandler.addTree(checkNotNull(treeSpineObject))
        touchHandler.addTreeAdd(checkNotNull(treeAddSpineObject))
        // The attach condition uses forceSnowman, while the preload condition uses Debug.snowman.
        if (isSnowmanBuildRecent || forceSnowman) {
            touchHandler.addSnowman(snowmanSpineObject)
        }
        // Applies the current wind right away instead of waiting for the next sky change.
        onSkyChange(null)
    }

    /**
     * Builds a radius-20 circle with an empty label beside it. The actor is placed at world x=0,
     * y=0, z=250 with z-order updates enabled, so it sorts with the other landscape actors.
     */
    private fun makeBall() {
        val circle = CircleShape()
        circle.setColor(16776960)
        circle.setRadius(20f)
        ball = LandscapeActor(view, circle)
        ball.setName("ball")
        ball.setZOrderUpdateEnabled(true)
        val textStyle = TextStyle(FontManager.defaultFont(), 15)
        val label = TextFieldFactory.create(textStyle)
        label.setText("")
        label.setX(10f)
        label.setPivotY(circle.getPivotY())
        ball.addChild(label)
        container.addChild(ball)
        ball.setWorldZ(250f)
        ball.setWorldX(0f)
        ball.setWorldY(0f)
    }

    override fun onPauseChanged(paused: Boolean) {
        spineManager.setPlay(!paused)
    }

    /**
     * Track ids other than autumn, summer and winter are ignored.
     */
    fun onTrackChanged(trackId: String) {
        when (trackId) {
            "autumn" -> makeAutumnActors()
            "summer" -> makeSummerActors()
            "winter" -> makeWinterActors()
        }
    }

    /**
     * Each actor gets a fresh controller once ready. The grandma's milking scenario is nested
     * inside the cow's onReady, so it starts only after the cow has its own script.
     */
    private fun makeAutumnActors() {
        grandpaActor.onReady {
            val script = ScriptGrandpaController(it)
            it.runScript(script)
            val mood = script.mood
            // The grandpa scenario receives the mood read from the newly created script.
            val scenario = GrandpaAutumnScenario(script, grandpaActor, 1, mood)
            scenario.setMode("autumn")
            script.startScenario(scenario)
        }
        cowActor.onReady { cow ->
            cow.runScript(ScriptCowController(cow))
            grandmaActor.onReady {
                val script = ScriptGrandmaController(it)
                it.runScript(script)
                val scenario = GrandmaCowScenario(script, grandmaActor, 3u)
                scenario.setMode("instant_milk")
                script.startScenario(scenario)
            }
        }
        catActor.onReady {
            val script = ScriptCatController(it)
            it.runScript(script)
            script.startScenario(CatScenario(it))
        }
        dogActor.onReady {
            val script = ScriptDogController(it)
            it.runScript(script)
            script.startScenario(DogAutumnScenario(dogActor))
        }
    }

    private fun makeSummerActors() {
        grandpaActor.onReady {
            val script = ScriptGrandpaController(it)
            script.setSkin("naked_flowers")
            it.runScript(script)
            val scenario = GrandpaSummerScenario(script, grandpaActor)
            scenario.setMode("goldenFish")
            script.startScenario(scenario)
        }
        grandmaActor.onReady {
            val script = ScriptGrandmaController(it)
            it.runScript(script)
            script.startScenario(GrandmaSummerScenario(script, grandmaActor, 0))
        }
        dogActor.onReady {
            val script = ScriptDogController(it)
            it.runScript(script)
            // Places the dog relative to graph node 18, using the node's first coordinate as world
            // X and its second as world Z.
            val position = graph.getNode(18).position
            it.setWorldX(position.coords[0] - 180f)
            it.setWorldZ(position.coords[1] - 10f)
            it.setVisible(true)
            it.setDirection(2)
            script.startScenario(DogSummerScenario(dogActor))
        }
    }

    private fun makeWinterActors() {
        grandpaActor.onReady {
            val script = ScriptGrandpaController(it)
            it.runScript(script)
            val scenario = GrandpaWinterScenario(script, it, script.mood)
            scenario.setMode("run_through")
            script.startScenario(scenario)
        }
        grandmaActor.onReady {
            val script = ScriptGrandmaController(it)
            it.runScript(script)
            // The winter grandma has no scenario; she only walks.
            script.startWalk(3u)
        }
        dogActor.onReady {
            val script = ScriptDogController(it)
            it.runScript(script)
            script.startScenario(DogWinterScenario(dogActor, 1000))
        }
    }

    override fun handleCommand(command: String?): Boolean {
        // Returns false when detached, when grandpa has no script, when the command is null or
        // unknown, or when a cat command finds no cat script. Each other cast below expects the
        // actor's current script to be of that controller type.
        if (!isAttached || (this.grandpaActor.script == null) || command == null) {
            return false
        }
        when (command) {
            "a" -> (this.grandpaActor.script as ScriptGrandpaController).startRoutine()
            "b" -> {
                // A new grandma controller is installed first, so the cast on the next line holds
                // whatever script was running before.
                this.grandmaActor.runScript(ScriptGrandmaController(this.grandmaActor))
                (this.grandmaActor.script as ScriptGrandmaController).startRoutine()
            }
            "c" -> if (::catActor.isInitialized) (this.catActor.script as? ScriptCatController ?: return false).startWalk()
            "d" -> this.dogActor.onReady {
                it.runScript(ScriptDogController(it))
                (this.dogActor.script as ScriptDogController).startRoutine()
            }
            "tamburin" -> (this.grandpaActor.script as ScriptGrandpaController).startTambourine(1)
            "horse" -> (this.horseActor.script as ScriptHorseController).startScenario(listOf(0, 1, 6).random(), true)
            "sleigh" -> (this.grandpaActor.script as ScriptGrandpaController).startSleigh(1)
            "thinking" -> (this.grandpaActor.script as ScriptGrandpaController).startThinking(1)
            "balalayka" -> (this.grandpaActor.script as ScriptGrandpaController).startBenchActivity(2, 1)
            "book" -> (this.grandpaActor.script as ScriptGrandpaController).startBenchActivity(3, 1)
            "spade" -> (this.grandpaActor.script as ScriptGrandpaController).startDigging(1)
            "bench" -> (this.grandpaActor.script as ScriptGrandpaController).startBenchActivity(0, 1)
            "swim" -> (this.grandpaActor.script as ScriptGrandpaController).startSwim(false)
            "turns" -> (this.grandpaActor.script as ScriptGrandpaController).startTurns()
            "sunbathe" -> (this.grandpaActor.script as ScriptGrandpaController).startSunbathing(1)
            "cat" -> if (::catActor.isInitialized) (this.catActor.script as? ScriptCatController ?: return false).startRoutine()
            "cat_turns" -> if (::catActor.isInitialized) (this.catActor.script as? ScriptCatController ?: return false).startTurns()
            "guitar" -> (this.grandpaActor.script as ScriptGrandpaController).startBenchActivity(1, 1)
            "yoga" -> (this.grandpaActor.script as ScriptGrandpaController).startYoga(1)
            "dog" -> (this.dogActor.script as ScriptDogController).startRoutine()
            "cart" -> (this.horseActor.script as ScriptHorseController).startScenario((if (view.context.season.value == "winter") listOf(4, 5) else listOf(2, 3)).random(), true)
            "duck" -> (this.grandpaActor.script as ScriptGrandpaController).startSwim(true)
            "mona" -> (this.grandmaActor.script as ScriptGrandmaController).startMonaLisa(3u) {
                (this.grandpaActor.script as ScriptGrandpaController).startPainting(1, 2)
            }
            "ski" -> (this.grandpaActor.script as ScriptGrandpaController).startSki(1)
            "scythe" -> (this.grandpaActor.script as ScriptGrandpaController).startScythe()
            "fish" -> (this.grandpaActor.script as ScriptGrandpaController).startFishing()
            "cow" -> (this.cowActor.script as ScriptCowController).startRoutine()
            "mushroom" -> (this.grandpaActor.script as ScriptGrandpaController).startMushrooms(1)
            "cup" -> (this.grandpaActor.script as ScriptGrandpaController).startCup(3u)
            "workout" -> (this.grandpaActor.script as ScriptGrandpaController).startWorkout(1)
            "kite" -> (this.grandpaActor.script as ScriptGrandpaController).startKite()
            "dog_play" -> (this.grandpaActor.script as ScriptGrandpaController).startDogPlay(this.dogActor, 3u) { }
            "milk" -> (this.grandmaActor.script as ScriptGrandmaController).startMilking(2)
            "artist" -> (this.grandpaActor.script as ScriptGrandpaController).startPainting(0)
            "bucket" -> (this.grandpaActor.script as ScriptGrandpaController).startBucket()
            "snowman" -> (this.grandpaActor.script as ScriptGrandpaController).startSnowman(3u) { }
            "skating" -> (this.grandpaActor.script as ScriptGrandpaController).startSkating(1)
            "tractor" -> (this.tractorActor.script as ScriptTractorController).startDrive(1)
            "pig_chase" -> (this.grandpaActor.script as ScriptGrandpaController).startPigChase()
            "axe" -> (this.grandpaActor.script as ScriptGrandpaController).startAxe()
            "tree" -> (this.grandpaActor.script as ScriptGrandpaController).startTreeWork(1)
            "testbed" -> { (this.grandpaActor.script as ScriptGrandpaController).startTestbed(); (this.grandmaActor.script as ScriptGrandmaController).startTestbed() }
            "grandma_bench" -> (this.grandmaActor.script as ScriptGrandmaController).startBench()
            // A mini scene: fist, chickens, gun, peep out, candle (action 2 has no state of its own in GrandpaSingleAction).
            "single" -> (this.grandpaActor.script as ScriptGrandpaController).startSingleAction(listOf(0, 1, 3, 4, 5).random())
            else -> return false
        }

        return true
    }

    /**
     * Casts a null event to DeltaEvent, which throws. The chickens refresh only on a full change
     * or a season change.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        e as DeltaEvent
        val delta = e.delta as LandscapeContextDelta
        if (delta.all || delta.season) {
            chickenFlock.update()
        }
    }

    // Sways the tree with the wind and plays storm leaves or snow depending on wind strength
    private fun onSkyChange(e: DeltaEvent?) {
        // The sign sets the sway direction and the magnitude sets the strength.
        val windSign = Math.signum(landscape.context.windSpeed)
        val strength = Math.abs(landscape.context.windSpeed)
        // alpha grows with the square of the wind speed and is clamped to 0..1. For example, speed
        // 15 gives 0.6125*225/137.8125 = 1, and speed 7.5 gives 0.25.
        val alpha = Math.min(Math.max(0.6125f * (strength * strength) / 137.8125f, 0f), 1f)
        // Without the tree, its state or its wind track 1, both the sway and the storm are
        // skipped.
        val tree = treeSpineObject ?: return
        val treeState = tree.state ?: return
        val windTrackEntry: SpineTrackEntry = treeState.getCurrent(1) ?: return
        // The sway weight is negated, so wind blowing toward positive speed gives a negative
        // alpha.
        windTrackEntry.setAlpha(-windSign * alpha)
        val stormHolder = container.getChildByName("tree_add_spn") as? Actor ?: return
        val stormSpineObject = treeAddSpineObject ?: return
        val stormState = stormSpineObject.state ?: return
        // The storm holder faces direction 1 for positive wind and 2 otherwise, including zero
        // wind.
        stormHolder.setDirection(if (windSign > 0f) 1 else 2)
        var stormTrackEntry: SpineTrackEntry? = stormState.getCurrent(0)
        val stormAnimation: String
        if (landscape.context.appearance.season.value == "winter") {
            // Bands: below 0.2 none, below 0.333 level 1, below 0.666 level 2, otherwise level 3;
            // alpha 0.25 picks "winter_storm_snow".
            stormAnimation = if (alpha < 0.2f) "" else if (alpha < 0.333f) "winter_storm_snow" else if (alpha < 0.666f) "winter_storm_snow2" else "winter_storm_snow3"
        } else {
            stormAnimation = if (alpha < 0.2f) "" else if (alpha < 0.333f) "autumn_storm_leaf" else if (alpha < 0.666f) "autumn_storm_leaf2" else "autumn_storm_leaf3"
        }
        // With no storm the running entry stops looping, so its current pass ends instead of being
        // cut off.
        if (stormAnimation.isEmpty()) {
            stormTrackEntry?.setLoop(false)
            currentStormAnimation = ""
        } else if (currentStormAnimation != stormAnimation) {
            currentStormAnimation = stormAnimation
            stormTrackEntry = stormState.setAnimation(0, stormAnimation, true)
        }
        // The time scale is updated on every call, including for an entry that is winding down, so
        // a stronger wind plays the storm faster.
        stormTrackEntry?.setTimeScale(0.35f + 1.2f * Constants.normalize(alpha, 0.2f, 1f))
    }

    /**
     * Rain is started only when it is not already playing, so repeated weather events do not
     * restart the sound.
     */
    private fun onWeatherChange(event: Any?) {
        if (view.context.weather.current.precipitation.isRain()) {
            if (!soundManager.isPlaying("rain")) {
                soundManager.play(SoundManager.Sound("rain", null), 8000)
            }
        } else {
            soundManager.stop("rain")
        }
    }

    // Nearest fish spot on the side the direction points to, at least minDistance away
    fun findNearestFishSpot(pos: Vector2, direction: Int, minDistance: Float): Int {
        var nearestDistance = Float.MAX_VALUE
        var nearestIndex = -1
        for (index in fishIndices) {
            val dx = graph.getNode(index).position.coords[0] - pos.coords[0]
            // A candidate must lie on the side given by direction (matching signs), be at least
            // minDistance away, and be no farther than the best so far.
            if (Direction.toSign(direction) == MathUtil.sign(dx) && !(Math.abs(dx) < minDistance) && !(Math.abs(dx) > nearestDistance)) {
                nearestDistance = Math.abs(dx)
                nearestIndex = index
            }
        }
        return nearestIndex
    }

    /**
     * The winter shadow is a translucent blue at about half the opacity of the black shadow used
     * in other seasons.
     */
    fun getShadowColor(): Color {
        return if (view.context.season.value == "winter") Color(0f, 0f, 0.5019608f, 0.13725491f)
        else Color(0f, 0f, 0f, 0.27450982f)
    }
}
