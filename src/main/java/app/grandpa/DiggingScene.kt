/*
 * Runs a scripted scene in which the actor digs with a shovel, either in repeated horizontal
 * strokes or in one deep hole that ends with an item thrown out. Custom states 2000 to 2007 are
 * handled here, and lower codes go to the parent script. chooseNextAction queues the next run of
 * states, and setState starts each state's animation and records its anchor point. update then
 * moves the actor and checks when a stroke is done. A "rain" event or more than 180 elapsed
 * seconds sets up the exit sequence, and the chest and shovel props stay in step with per-item
 * flags so that repeated show or hide calls do nothing.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.mood.Mood
import events.EventDispatcher.Event
import events.EventDispatcher.EventListener
import geom.Vector2
import kotlin.math.abs
import kotlin.math.sqrt
import rs.core.p
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import debug.DebugFlags
import common.Direction

/**
 * The constructor calls setFlipped(true), so the actor starts mirrored. The class registers itself
 * for "rain" only at the end of initState, and dispose removes that registration.
 */
class DiggingScene(controller: SceneController, actor: SpineActor, private val mood: Mood, startPosition: Int = 0) : ActorScript("grandpa_digging", controller, actor, startPosition), EventListener {
    /**
     * Set only by a "rain" event and never cleared. Both update and chooseNextAction check it to
     * cut the dig short.
     */
    private var rainStarted = false
    private var fadingOut = false
    /**
     * Holds the route id picked in initState, which is 36 or 20, and is 0 until then. It is passed
     * back with event 1 when the scene exits.
     */
    private var variant = 0
    /**
     * The extra "diging_add" actor, which starts on the oil_jet animation. It is placed over the
     * actor and faded out during the deep-hole state.
     */
    private var spineActor: SpineActor? = null
    private var digShovelShown = false
    private var holeShovelShown = false
    private var chestShown = false

    /**
     * Indexes into this array are meaningful. For example, state 2004 plays
     * animationNames[actionIndex], so index 5 is the sweat animation and index 16 is the
     * forgot-something animation.
     */
    private val animationNames = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something",
    )

    private val shortAnimationNames = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Computed once at construction, whereas getAnimationScale reads baseSpeed() fresh for the two
     * hole animations on every call.
     */
    private val digSpeedFactor = 1f / baseSpeed()
    /**
     * Drawn once per scene: 0 means line digging and 1 means a single deep hole.
     */
    private val digMode: Int = getRandom().nextInt(2)
    /**
     * Reset to the actor's position each time state 2000 begins. update measures the stroke length
     * from its x value.
     */
    private var digPoint = Vector2(0f, 0f)
    /**
     * Recorded by state 2005 and compared against the actor's x in chooseNextAction to decide when
     * a line has run far enough.
     */
    private var beginPoint = Vector2(0f, 0f)

    init {
        setFlipped(true)
    }

    override fun getAnimationScale(track: Int, animation: String): Float {
        // dig_hole and throw_out_oil are scaled by the current baseSpeed. Every other dig
        // animation uses the cached factor, and anything else falls through to the parent.
        if (animation == animationNames[6] || animation == animationNames[7]) return 1 / baseSpeed()
        return if (animationNames.contains(animation)) digSpeedFactor else super.getAnimationScale(track, animation)
    }

    override fun loadAnimations() {
        super.loadAnimations()
        attachSpineActor("chest", "animation", 1f)
        attachSpineActor("shovel", "animation", 1f)
        spineActor = attachSpineActor("diging_add", shortAnimationNames[2], actor.scale)
    }

    override fun setState(action: Int, index: Int) {
        if (DebugFlags.debug && isLoggingEnabled) p("===${actor.name}.setState(${getStateName(action)}, $index)")
        // Codes below 2000 belong to the parent, which also does its own current-action
        // bookkeeping.
        if (action < 2000) {
            super.setState(action, index)
            return
        }
        setCurrentAction(action)
        setActionIndex(index)
        when (action) {
            2000 -> {
                digPoint = getActorPosition()
                // Always 0 in this branch, so it plays the looping dig animation and attaches the
                // sound listener.
                val animationIndex = action - 2000
                val track = playAnimation(0, animationNames[animationIndex], true)
                if (animationIndex == 0) attachSoundListener(track)
            }

            2002 -> playAnimation(0, animationNames[action - 2000], false)
            // The index picks the clip. For example, (2004, 3) plays dig_finish2 and (2004, 1)
            // plays dig_start2.
            2004 -> playAnimation(0, animationNames[getActionIndex()], false)
            2005 -> {
                beginPoint = getActorPosition()
                // Both 2005 and 2007 do their work at once and then post state 3 without playing
                // an animation of their own.
                postState(3)
            }

            2006 -> {
                val entry = playAnimation(0, animationNames[6], false)
                attachSoundListener(entry)
                spineActor?.setDirection(actor.getDirection())
                // A mix of zero makes the extra actor cut straight to dig_hole with no blend.
                getAddSpine()?.setDefaultMix(0f)
                getAddSpine()?.setAnimation(0, shortAnimationNames.get(0), false)
                // The action index picks the ending: 0 climbs out, 1 throws oil, 2 throws the
                // treasure and 3 throws the shovel. Any other value sets no completion handler.
                when (getActionIndex()) {
                    0 -> entry?.runOnComplete { onClimbOutComplete() }
                    1 -> entry?.runOnComplete { onThrowOilComplete() }
                    2 -> entry?.runOnComplete { onTreasureThrown() }
                    3 -> entry?.runOnComplete { onShovelThrown() }
                }
            }

            2007 -> {
                // Index 1 shows the dig shovel and index 0 hides it.
                setDigShovelVisible(getActionIndex() == 1)
                postState(3)
            }
        }
    }

    override fun getWalkAnimation(walkAnim: String, isWalking: Boolean): String? {
        var result: String?
        if (walkAnim == animationNames[0] || walkAnim == animationNames[5]) {
            result = if (isWalking) animationNames[4] else null
        } else if (animationNames.contains(walkAnim)) {
            result = if (isWalking) "rotation/0" else null
        } else {
            result = super.getWalkAnimation(walkAnim, isWalking)
        }
        return result
    }

    override fun getFootSpeed(): Float {
        var result = 0f
        val track: SpineTrackEntry = getSpine().getState().getCurrent(0) ?: return result
        val animationName = track.animationName ?: return result
        // The modulo keeps the progress within the current loop. For example, trackTime 3.5 with
        // duration 2 gives 1.75 % 1 = 0.75, which falls inside the moving window.
        val localProgress = (track.trackTime / track.trackDuration) % 1f
        if (animationName == animationNames[0]) {
            // The actor only moves during this part of the dig cycle
            if (0.67391306f <= localProgress && localProgress <= 0.8152174f) {
                // Outside the window the result stays 0, so the actor advances only in short
                // pushes.
                result = 0.5f * getSpeedValue()
            }
        } else {
            result = super.getFootSpeed()
        }
        return result
    }


    override fun onEvent(event: Any) {
        // The event is cast to Event unchecked, so any other type throws here.
        onRainEvent(event as Event)
    }

    fun onRainEvent(e: Event) {
        if (e.type == "rain") {
            rainStarted = true
            // Only sets the flag and queues event 9. The exit itself happens in update or
            // chooseNextAction, which read rainStarted.
            queueEvent(9, 0)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Leaving hole_shovel cuts with no blend, and so does entering any of the four listed
        // clips.
        if (cur == animationNames[13]) {
            return 0f
        }
        if (listOf(animationNames[1],
                animationNames[3],
                animationNames[8],
                animationNames[9]).contains(next)
        ) return 0f
        return super.getTransitionDuration(cur, next)
    }

    override fun dispose() {
        spineActor?.dispose()
        detachItem("chest")
        detachItem("shovel")
        getEventDispatcher().removeListener(this)
        super.dispose()
    }

    override fun initState() {
        // Exactly one of two routes is chosen. Route 20 also derives a second point, scaled to
        // 0.99, from routes 20 and 3 and combines it into digPoint.
        val variant = listOf(36, 20).random()
        this.variant = variant
        var secondPoint = Vector2(0f)
        if (variant == 20) {
            secondPoint = getPathFinder().route(variant).build().route(getPathFinder().route(3).build())
                .scale(0.99f)
            digPoint = getPathFinder().route(variant).build().combine(secondPoint)
        } else {
            digPoint = getPathFinder().route(variant).build()
        }
        queueEvent(1001, 0)
        queueEvent(1002, 0)
        // With flag 1 the actor is placed directly on digPoint, using x from index 0 and z from
        // index 1, and no walk there is queued.
        if (hasFlag(1)) {
            actor.worldX = digPoint.toArray()[0]
            actor.worldZ = digPoint.toArray()[1]
            if (variant == 20) {
                setHomeOutTime(2)
            }
        } else {
            // About one start in five adds the forgot-something prelude before the regular walk.
            if (getRandom().nextInt(5) == 0) {
                queueStartEvents(variant)
            }
            queueEvent(2007, 1)
            postEvent(18)
            postEvent(501)
            if (mood.isGrumpy && !hasItemInHand()) {
                postEvent(1009)
            }
            if (variant == 20) {
                queueEvent(14, 3)
                // The second point's coordinates are truncated to Int to fit the event's integer
                // index.
                queueEvent(12, secondPoint.toArray()[0].toInt())
                queueEvent(13, secondPoint.toArray()[1].toInt())
                queueEvent(11, variant)
            } else {
                queueEvent(14, variant)
            }
            postEvent(7)
        }
        // The rain listener is added only after the parent's initState returns.
        super.initState()
        getEventDispatcher().addListener("rain", this)
    }

    /**
     * Queues a prelude: it walks via route 3 or 34 depending on the variant, plays
     * forgot_something (index 16), walks route 2, and then queues events 500 and (4, 1000).
     */
    private fun queueStartEvents(variant: Int) {
        postEvent(501)
        if (mood.isGrumpy && !hasItemInHand()) {
            postEvent(1009)
        }
        if (variant == 20) {
            queueEvent(14, 3)
        } else {
            queueEvent(14, 34)
        }
        postEvent(7)
        queueEvent(2004, 16)
        queueEvent(14, 2)
        postEvent(18)
        queueEvent(500, 0)
        queueEvent(4, 1000)
    }


    override fun update(dt: Long) {
        super.update(dt)
        val dtSec = dt / 1000f
        val action = getCurrentAction()
        when (action) {
            2000 -> {
                val sign = Direction.fromAngle(getWalkDirection())
                val factor = getFootSpeed()
                // When foot speed is 0 the direction vector is also zero, so the fallback speed of
                // 6 goes with no movement.
                val speed = if (factor > 0f) getMaxSpeed() else 6f
                walkTo(Vector2(factor * sign, 0f), speed, dtSec)
                // The action index is the stroke length in world x. For example, (2000, 140) keeps
                // digging until the actor is 140 units from where the stroke began, unless rain or
                // the 180-second limit comes first.
                val distance = abs(actor.worldX - digPoint.toArray()[0])
                if (rainStarted || getElapsedSeconds() > 180 || distance >= getActionIndex()) {
                    postState(3)
                }
            }

            2002 -> scheduleAfter(0, dtSec, { openChestAfterDelay() })
            2004 -> advanceTimer(0, dtSec)
            2006 -> {
                // While in the deep-hole state the extra actor is shown and pinned to the actor's
                // position, 4 units higher in y.
                spineActor?.setVisible(true)
                spineActor?.setWorldX(actor.worldX)
                spineActor?.setWorldY(actor.worldY + 4f)
                spineActor?.setWorldZ(actor.worldZ)
                scheduleAfter(0, dtSec, { finishDigging() })
            }
        }
        val spineObject = getAddSpine()
        if (fadingOut && spineObject != null) {
            // After finishDigging sets fadingOut, alpha drops by dtSec/9 per frame, so a full fade
            // from 1 takes about 9 seconds.
            spineObject.alpha -= dtSec / 9f
        }
    }


    public override fun chooseNextAction() {
        // True only when the current state's first animation is the looping dig clip.
        val digging = listOf(animationNames[0]).contains(getStateAnimations()[0])
        if (rainStarted || getElapsedSeconds() > 180) {
            // Exit sequence: play dig_finish2, show the shovel, leave with the variant, walk route
            // 2, and then queue events 500 and 5.
            queueEvent(2004, 3)
            queueEvent(2007, 1)
            queueEvent(1, variant)
            queueEvent(14, 2)
            postEvent(18)
            queueEvent(500, 0)
            queueEvent(5, 0)
        } else {
            // digMode is drawn once per scene, so a scene either digs in lines (0) or digs one
            // deep hole (1) every time it chooses.
            when (digMode) {
                0 -> {
                    if (digging) {
                        // In each choice while digging there is a one-in-five chance of finding
                        // the treasure and leaving.
                        if (getRandom().nextInt(5) == 0) {
                            queueEvent(2002, 0)
                            queueEvent(1, variant)
                            queueEvent(14, 2)
                            postEvent(18)
                            queueEvent(500, 0)
                            queueEvent(5, 0)
                        } else {
                            // The sweat chance is sqrt(1 - intensity). For example, an intensity
                            // of 0.75 gives sqrt(0.25) = 0.5, so the sweat clip plays about half
                            // the time.
                            val withSweat = (getRandom().nextFloat()
                                    < sqrt(1f - mood.intensity()))
                            val distance = actor.worldX - beginPoint.toArray()[0]
                            // Once a line extends more than 125 units from beginPoint, event 502
                            // is queued with 0 for rightward or 1 for leftward. A new line then
                            // begins with a 10-unit stroke.
                            if (distance > 0 && abs(distance) > 125) {
                                if (withSweat) {
                                    queueEvent(2004, 5)
                                }
                                queueEvent(502, 0)
                                postEvent(2005)
                                queueEvent(2000, 10)
                            } else if (distance < 0 && abs(distance) > 125) {
                                if (withSweat) {
                                    queueEvent(2004, 5)
                                }
                                queueEvent(502, 1)
                                postEvent(2005)
                                queueEvent(2000, 10)
                            } else {
                                if (withSweat) {
                                    // The sweat break splits the stroke into 75 and 65 units, so
                                    // the total still matches the plain 140-unit stroke.
                                    queueEvent(2000, 75)
                                    queueEvent(2004, 5)
                                    queueEvent(2000, 65)
                                } else {
                                    queueEvent(2000, 140)
                                }
                            }
                        }
                    } else {
                        // When not already digging, this hides the shovel, plays dig_start2 (index
                        // 1), marks the line start and digs a short stroke.
                        queueEvent(2007, 0)
                        queueEvent(2004, 1)
                        postEvent(2005)
                        queueEvent(2000, 10)
                    }
                }

                1 -> {
                    queueEvent(2007, 0)
                    queueEvent(2004, 1)
                    postEvent(2005)
                    queueEvent(2000, 10)
                    // After the same opening, one of the four endings is chosen at random and
                    // followed by the exit sequence.
                    queueEvent(2006, getRandom().nextInt(4))
                    queueEvent(1, variant)
                    queueEvent(14, 2)
                    postEvent(18)
                    queueEvent(500, 0)
                    queueEvent(5, 0)
                }
            }
        }
    }


    override fun getStateName(action: Int): String {
        var result: String
        when (action) {
            2000 -> result = "DIGS"
            2002 -> result = "TREASURE"
            2004 -> result = "ACTION"
            2005 -> result = "BEGIN_LINE"
            2006 -> result = "DIG_DEEP"
            2007 -> result = "SHOW_SPADE"
            else -> return super.getStateName(action)
        }
        return result
    }

    private fun setChestShown(value: Boolean) {
        // The early return makes repeated calls harmless, which matters because finishDigging can
        // reach here on more than one frame.
        if (value == chestShown) return;
        chestShown = value
        if (value) {
            attachItemToHand(
                0,
                2,
                "chest",
                null,
                0f,
                1f,
                Vector2(0f, 10f),
            )
        } else {
            detachItem("chest")
        }
    }

    /**
     * Uses item slot 1, while setDigShovelVisible uses slot 0. Both use the item name "shovel",
     * but each keeps its own shown flag.
     */
    private fun setHoleShovelVisible(value: Boolean) {
        if (value == holeShovelShown) return;
        holeShovelShown = value
        if (value) {
            attachItem(
                1,
                0,
                "shovel",
                null,
                0f,
                1f,
                Vector2(-65f, 55f).plus(-130f),
                Vector2(0f),
                0f,
                130f,
            )
        } else {
            detachItem("shovel")
        }
    }

    private fun setDigShovelVisible(value: Boolean) {
        if (value == digShovelShown) return
        digShovelShown = value
        if (value) {
            attachItem(
                0,
                0,
                "shovel",
                null,
                0f,
                1f,
                Vector2(-65f, 55f).plus(-130f),
                Vector2(0f),
                0f,
                130f,
            )
        } else {
            detachItem("shovel")
        }
    }

    private fun getAddSpine(): SpineObject? {
        return spineActor?.spineObject
    }

    private fun attachSoundListener(track: SpineTrackEntry?) {
        track?.setListener { state, trackIndex, entry, event ->
            handleSoundEvent(state, trackIndex, entry, event)
        }
    }

    // Spine events named "snd_<name>" play the sound "<name>.ogg"
    private fun handleSoundEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, event: String) {
        // Events reported for any track index other than 5 are ignored.
        if (trackIndex != 5) return
        if (!event.startsWith("snd_")) return
        val soundName = event.substring(4)
        playSound("$soundName.ogg")
    }

    /**
     * The fade starts for every ending. Index 2 also shows the chest, and index 3 shows both
     * shovel props.
     */
    private fun finishDigging() {
        fadingOut = true
        when (getActionIndex()) {
            2 -> setChestShown(true)
            3 -> {
                setDigShovelVisible(true)
                setHoleShovelVisible(true)
            }
        }
    }

    private fun openChestAfterDelay() {
        setChestShown(true)
    }

    private fun onShovelThrown() {
        // Plays throw_out_shovel on track 0, followed by climb_out_shovel and hole_shovel with the
        // trailing flag set. The first and last clips get the sound listener.
        attachSoundListener(playAnimation(0, animationNames[8], false))
        playAnimation(0, animationNames[11], false, true)
        attachSoundListener(playAnimation(0, animationNames[13], false, true))
    }

    private fun onTreasureThrown() {
        // Plays throw_out_treasure followed by climb_out_treasure and hole_treasure, then hides
        // the dig shovel.
        attachSoundListener(playAnimation(0, animationNames[9], false))
        playAnimation(0, animationNames[12], false, true)
        playAnimation(0, animationNames[14], false, true)
        setDigShovelVisible(false)
    }

    private fun onThrowOilComplete() {
        // After the oil throw, scratch_head (index 15) follows and the extra actor switches to
        // oil_jet.
        playAnimation(0, animationNames[7], false)
        playAnimation(0, animationNames[15], false, true)
        getAddSpine()?.setAnimation(0, shortAnimationNames.get(2), false)
        setDigShovelVisible(false)
    }

    private fun onClimbOutComplete() {
        // The plain ending plays climb_out and removes the dig shovel.
        playAnimation(0, animationNames[10], false)
        setDigShovelVisible(false)
    }

    companion object
}
