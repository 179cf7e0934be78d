/*
 * Drives an actor's scripted visit to an apple tree. It queues a random series of tree actions
 * chosen by the current season and plays them as Spine animations on the actor, the tree and an
 * extra overlay actor. initialize builds the queue, dispatches a sticky "tree_shake" event and
 * subscribes to "rain". setState runs action ids 2000 and 2001 itself and passes lower ids to the
 * base class. While one of those runs, update pulls the actor toward graph node 8 and returns the
 * tree to its idle loop; rain or startFading swaps in an exit sequence.
 */
package app.grandpa

import app.mood.Mood
import color.ColorTransform
import debug.DebugFlags
import events.EventDispatcher
import geom.Vector3
import kotlin.math.exp
import rs.core.p
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class AppleTreeScene(controller: GrandpaScript, actor: SpineActor, private val mood: Mood, flags: Int = 0) : ActorScript("grandpa_apple_tree", controller, actor, flags), EventDispatcher.Listener<EventDispatcher.Event> {
    /**
     * Actor scene animations, picked by seasonalIndex results 0 to 6 or directly at 3, 7 and 8;
     * membership here also changes animation scale and walk animation.
     */
    private val scenePaths: Array<String> = arrayOf("mini_scene/kick_the_apple_tree", "apple/shake_apple_tree", "apple/shake_apple_tree_mega", "apple/juggle apples", "mini_scene/look_in_the_sky", "mini_scene/kick_the_winter_tree", "mini_scene/shake_winter_tree_mega", "apple/collection", "apple/eat")
    /**
     * Tree animations, indexed by getSeasonAnimIndex results (0 to 7) and the looping idle at 8
     * that update restores.
     */
    private val animNames: Array<String> = arrayOf("kick_apple_tree", "shake_apple_tree", "shake_apple_tree_mega", "shake_apple_tree_mega2", "kick_autumn_tree", "shake_autumn_tree_mega", "kick_winter_tree", "shake_winter_tree_mega", "idle")
    /**
     * Overlay animations, indexed by getSeasonShakeIndex; entry 2 is also the overlay's first
     * animation in onStart.
     */
    private val shakeAnimNames: Array<String> = arrayOf("kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega")
    private val summerSeasons: List<String> = listOf("summer")
    /**
     * Computed once at construction, so later changes to getTimeScale are not seen by
     * getAnimationScale.
     */
    private val animScale: Float = 1.0f / getTimeScale()
    /**
     * Stays null until onStart, and every use goes through ?., so overlay steps are skipped before
     * then.
     */
    private var treeAddActor: SpineActor? = null
    /**
     * Set only by startFading and never cleared here; while true, update lowers the overlay's
     * alpha.
     */
    private var fadingOut: Boolean = false

    override fun getAnimationScale(index: Int, name: String): Float {
        if (scenePaths.contains(name)) {
            return animScale
        }
        return super.getAnimationScale(index, name)
    }

    override fun onStart() {
        super.onStart()
        prepare()
        treeAddActor = addSpineActor("tree_add", shakeAnimNames[2], 1.0f)
    }

    override fun setState(actionId: Int, arg: Int) {
        if (DebugFlags.enabled && isLogEnabled()) {
            p("===${actor.name}.setState(${getActionName(actionId)}, $arg)")
        }
        // Ids below 2000 go to the base class; ids above 2001 still store id and param but match
        // no branch below.
        if (actionId < 2000) {
            super.setState(actionId, arg)
            return
        }
        setStateId(actionId)
        setStateParam(arg)
        when (actionId) {
            2000 -> {
                // Example: param 0 in winter gives 5, "mini_scene/kick_the_winter_tree"; param 7
                // passes through to "apple/collection".
                val type = seasonalIndex(getStateParam())
                val v = getVelocity()
                // Zeroes components 0 and 2 and leaves component 1 untouched.
                v.values()[0] = 0f
                v.values()[2] = 0f
                val track = playAnimation(0, scenePaths[type], false)
                // Only scene types 0, 1, 2 and 5 get a sound listener, fired on events of type 5
                // named "snd"; other types play silently.
                when (type) {
                    0, 5 -> track?.setListener { _, eventType, _, eventName ->
                        if (eventType == 5 && eventName == "snd") {
                            playSound(loadSound("kick.ogg"))
                        }
                    }
                    1 -> track?.setListener { _, eventType, _, eventName ->
                        if (eventType == 5 && eventName == "snd") {
                            playSound(loadSound("treeshake.ogg"))
                        }
                    }
                    2 -> track?.setListener { _, eventType, _, eventName ->
                        if (eventType == 5 && eventName == "snd") {
                            playSound(loadSound("treeshake2.ogg"))
                        }
                    }
                }
                // Only params 0 to 2 move the tree. Example: param 1 gives "shake_apple_tree", and
                // param 0 in autumn gives index 4, "kick_autumn_tree".
                if (getStateParam() < 3) {
                    val kickAnimIndex = getSeasonAnimIndex(getStateParam())
                    getSpine().setAnimation(0, animNames[kickAnimIndex], false, false)
                        .setListener { _, eventType, _, eventName ->
                            if (eventType == 5 && eventName == "snd") {
                                playSound(loadSound("kick2.ogg"))
                            }
                        }
                    // Winter params 0 or 1 give overlay index 0; param 2 gives 1 in autumn and 2
                    // in winter; -1 leaves the overlay untouched.
                    val shakeAnimIndex = getSeasonShakeIndex(getStateParam())
                    if (shakeAnimIndex >= 0) {
                        // The overlay is shown and matched to the actor's scale before its
                        // animation starts.
                        treeAddActor?.visible = true
                        treeAddActor?.scale = actor.scale
                        getAddedSpine()?.setAnimation(0, shakeAnimNames[shakeAnimIndex], false, false)
                    }
                }
            }
            // A mega shake that always uses scene type 2 (6 in winter). Outside autumn and winter
            // the tree plays index 3, "shake_apple_tree_mega2", where param 2 of action 2000 would
            // play index 2.
            2001 -> {
                val v = getVelocity()
                v.values()[0] = 0f
                v.values()[2] = 0f
                val type = seasonalIndex(2)
                val track = playAnimation(0, scenePaths[type], false)
                track?.setListener { _, eventType, _, eventName ->
                    if (eventType == 5 && eventName == "snd") {
                        playSound(loadSound("treeshake2.ogg"))
                    }
                }
                val kickAnimIndex = when (getContext().getModel().getSeasonModel().getSeasonId()) {
                    "autumn" -> 5
                    "winter" -> 7
                    else -> 3
                }
                getSpine().setAnimation(0, animNames[kickAnimIndex], false, false)
                    .setListener { _, eventType, _, eventName ->
                        if (eventType == 5 && eventName == "snd") {
                            playSound(loadSound("kick2.ogg"))
                        }
                    }
                val shakeAnimIndex = getSeasonShakeIndex(2)
                if (shakeAnimIndex >= 0) {
                    treeAddActor?.visible = true
                    treeAddActor?.scale = actor.scale
                    getAddedSpine()?.setAnimation(0, shakeAnimNames[shakeAnimIndex], false, false)
                }
            }
        }
    }

    override fun getWalkAnimation(walkAnim: String, rotate: Boolean): String? {
        return if (scenePaths.contains(walkAnim)) {
            // Scene paths walk with "rotation/0" when rotating, otherwise with no walk animation.
            if (rotate) "rotation/0" else null
        } else {
            super.getWalkAnimation(walkAnim, rotate)
        }
    }

    override fun onEvent(event: EventDispatcher.Event) {
        when (event.getType()) {
            "rain" -> {
                // States 500 and 5 are the last steps that both exit sequences enqueue, so in
                // those states the queue is left alone.
                val exitStates = listOf(500, 5)
                if (exitStates.contains(getStateId())) return
                // Dropping the pending tree actions lets the exit steps run next.
                clearQueue()
                enqueue(1010)
                addState(14, 2)
                enqueue(1011)
                enqueue(18)
                enqueue(500)
                enqueue(5)
            }
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Transitions into "apple/juggle apples" or "apple/eat" take no time.
        return if (next == scenePaths[3] || next == scenePaths[8]) {
            0.0f
        } else {
            super.getTransitionDuration(cur, next)
        }
    }

    override fun detach() {
        super.detach()
        // Removes the rain listener that initialize adds at its end; the overlay is hidden, not
        // removed.
        getDispatcher().removeListener(this)
        getAddedSpine()?.visible = false
    }

    override fun initialize() {
        enqueue(1001)
        enqueue(1002)
        // With flag 1, the actor is placed at node 8, whose position components 0 and 1 feed
        // worldX and worldZ, and it starts with action param 4.
        if (hasFlag(1)) {
            val position = getGraph().getNode(8).getPosition()
            actor.worldX = position.values()[0]
            actor.worldZ = position.values()[1]
            addState(2000, 4)
        } else {
            enqueue(18)
            enqueue(501)
            if (mood.isGood() && !isBusy()) {
                enqueue(1009)
            }
            addState(14, 8)
        }
        // nextInt(1, 3) yields 1 or 2 and the range is inclusive, so 2 or 3 param-0 actions are
        // queued, each possibly followed by param 4.
        val count = getRandom().nextInt(1, 3)
        for (i in 0..count) {
            addState(2000, 0)
            if (getRandom().nextBoolean()) {
                addState(2000, 4)
            }
        }
        when {
            getContext().getModel().getSeasonModel().getSeasonId() == "winter" -> {
                // Winter, spring and naked all give both apple slots the same color transform.
                getSpine().setSlotColorTransform("apple_1", ColorTransform.create(0f))
                getSpine().setSlotColorTransform("apple_2", ColorTransform.create(0f))
                // Two or three param-1 actions, then a single param-2 action.
                val shakeCount = getRandom().nextInt(1, 3)
                for (i in 0..shakeCount) {
                    addState(2000, 1)
                }
                addState(2000, 2)
            }
            listOf("spring", "naked").contains(getContext().getModel().getSeasonModel().getSeasonId()) -> {
                getSpine().setSlotColorTransform("apple_1", ColorTransform.create(0f))
                getSpine().setSlotColorTransform("apple_2", ColorTransform.create(0f))
            }
            else -> {
                // nextInt(3, 6) yields 3 to 5, so the inclusive loop makes 4 to 6 picks.
                val pickCount = getRandom().nextInt(3, 6)
                for (i in 0..pickCount) {
                    var choice = getRandom().nextInt(3)
                    // Kicking is only picked in summer, otherwise it becomes a shake
                    if (choice == 0 && !summerSeasons.contains(getContext().getModel().getSeasonModel().getSeasonId())) {
                        choice = 1
                    }
                    // Choice 0 queues param 1, choice 1 queues param 2 and choice 2 queues action
                    // 2001. Outside summer, choice 0 has been remapped, so param 1 is never
                    // queued.
                    when (choice) {
                        0 -> addState(2000, 1)
                        1 -> addState(2000, 2)
                        2 -> enqueue(2001)
                    }
                }
                // Summer ends with param 7, then param 3 or param 8 on a coin flip.
                if (getContext().getModel().getSeasonModel().getSeasonId() in summerSeasons) {
                    addState(2000, 7)
                    if (getRandom().nextBoolean()) {
                        addState(2000, 3)
                    } else {
                        addState(2000, 8)
                    }
                }
            }
        }
        // The sticky event goes out before super.initialize, and the rain listener is added after
        // it.
        getDispatcher().dispatch(EventDispatcher.Event("tree_shake", this, sticky = true))
        super.initialize()
        getDispatcher().addListener("rain", this)
    }

    override fun update(dt0: Long) {
        super.update(dt0)
        val dt = dt0 / 1000f
        if (getStateId() in 2000..2001) {
            val position = getGraph().getNode(8).getPosition()
            // The offset to node 8 is multiplied by exp(-2·dt) each call. Example: dt 0.5 gives
            // about 0.368, so an offset of 10 shrinks to about 3.68, whatever the frame rate.
            actor.worldX = position.values()[0] + (actor.worldX - position.values()[0]) * exp((-dt * 2f).toDouble()).toFloat()
            actor.worldZ = position.values()[1] + (actor.worldZ - position.values()[1]) * exp((-dt * 2f).toDouble()).toFloat()
            val velocity = getVelocity()
            // Unlike the position decay, this 0.7 factor is applied per call and does not depend
            // on dt.
            setVelocity(Vector3(velocity.values()[0] * 0.7f, velocity.values()[1] * 0.7f, velocity.values()[2] * 0.7f))
            // The block returns true once both the actor's track 0 and the tree's current track 0
            // are missing or complete. Before returning true it switches the tree to its looping
            // idle.
            waitUntil(dt) {
                val currentEntry = getTrackEntries()[0]
                val current = getSpine().state.getCurrent(0)
                if ((currentEntry == null || currentEntry.isComplete()) && (current == null || current.isComplete())) {
                    getSpine().setAnimation(0, animNames[8], true, false)
                    true
                } else {
                    false
                }
            }
            // The overlay follows the actor, placed one unit lower in Z.
            treeAddActor?.let {
                it.worldX = actor.worldX
                it.worldY = actor.worldY
                it.worldZ = actor.worldZ - 1f
            }
        }
        val add = getAddedSpine() ?: return
        if (fadingOut) {
            // At 1/12 per second, an alpha of 1 reaches 0 after 12 seconds.
            add.alpha -= dt / 12f
        }
    }

    override fun startFading() {
        // Queues the rain exit steps without the 1010 and 1011 steps and without clearing the
        // queue first.
        fadingOut = true
        addState(14, 2)
        enqueue(18)
        enqueue(500)
        enqueue(5)
    }

    override fun getActionName(index: Int): String {
        // Names action 2000 for the debug log line in setState.
        return if (index == 2000) "ACTION" else super.getActionName(index)
    }

    private fun getSpine(): SpineObject {
        return getTreeActor().getSpineObject()
    }

    private fun getTreeActor(): SpineActor {
        // The cast throws if no child is named "tree_spn" or if it is not a SpineActor.
        val treeActor = getContainer().getChildByName("tree_spn") as SpineActor
        return treeActor
    }

    private fun getAddedSpine(): SpineObject? {
        return treeAddActor?.getSpineObject()
    }

    /**
     * Example: param 1 in winter gives 0; param 3 in autumn gives 1; any param in summer gives -1.
     */
    private fun getSeasonShakeIndex(shakeAnimNum: Int): Int {
        return when (shakeAnimNum) {
            0, 1 -> {
                when (getContext().getModel().getSeasonModel().getSeasonId()) {
                    "winter" -> 0
                    else -> -1
                }
            }
            2, 3 -> {
                val season = getContext().getModel().getSeasonModel().getSeasonId()
                when (season) {
                    "autumn" -> 1
                    "winter" -> 2
                    else -> -1
                }
            }
            else -> -1
        }
    }

    /**
     * Example: param 0 in winter gives 6; param 2 in spring falls back to 2; param 1 always
     * returns 1.
     */
    private fun getSeasonAnimIndex(kickType: Int): Int {
        return when (kickType) {
            0 -> {
                when (getContext().getModel().getSeasonModel().getSeasonId()) {
                    "autumn" -> 4
                    "winter" -> 6
                    else -> 0
                }
            }
            2, 3 -> {
                when (getContext().getModel().getSeasonModel().getSeasonId()) {
                    "autumn" -> 5
                    "winter" -> 7
                    else -> kickType
                }
            }
            else -> kickType
        }
    }

    private fun seasonalIndex(type: Int): Int {
        return when (type) {
            0 -> {
                if (getContext().getModel().getSeasonModel().getSeasonId() == "winter") {
                    return 5
                }
                0
            }
            2 -> {
                if (getContext().getModel().getSeasonModel().getSeasonId() == "winter") {
                    6
                } else {
                    2
                }
            }
            else -> type
        }
    }

    companion object
}
