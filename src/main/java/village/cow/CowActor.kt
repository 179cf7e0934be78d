/*
 * Drives a cow character through a queue of numbered states. States below 1000 go to the base
 * class and the CowState codes are handled here. setAnimationTrack watches track 0: when a walking
 * or step clip starts, two step timers are armed, and on any other clip they are stopped. update
 * then lets the timers replay tail clips on track 1 and grass-pinching on track 2. onEnter places
 * the cow by its start type and subscribes to the two milking events, and dispose unsubscribes.
 * While the milking flag is set, performIdleAction adds nothing to the queue.
 */
package village.cow

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.characters.ActorExtensions
import app.village.grandma.GrandmaMilkCow
import util.WeightedPicker
import events.EventDispatcher
import geom.Vector2
import kotlin.random.Random
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import util.Clock
import debug.DebugFlags
import common.Direction

class CowActor(actor: SpineActor, startType: Int) : ActorExtensions("cow", actor), EventDispatcher.EventListener{
	/**
	 * Holds one of the StartType codes; onEnter throws on any other value.
	 */
	private var startType: Int = 0
	// Timers of the secondary tracks: track 1 (tail) and track 2 (head)
	private var stepTimers = arrayOf(StepTimer(0f, 0L), StepTimer(0f, 0L))
	/**
	 * Set by cow_init_milk and cleared by cow_finish_milk; while true, performIdleAction returns
	 * at once.
	 */
	private var milking = false
	private val animationNames = arrayOf(
		"pasture/default_1_step", // 0
		"pasture/default_2_step", // 1
		"pasture/default_head_pinching_grass", // 2
		"idle/head_moo", // 3
		"idle/head_up", // 4
		"idle/tail_1", // 5
		"idle/tail_2", // 6
		"idle/tail_3", // 7
		"idle/tail_4", // 8
	)

	init {
		this.startType = startType
		walkSpeed = 1f
		runDistance = 100f
		animSpeed = 1.333f
		idleScale = 1f
		walkScale = 1f
		idleDelay = 4f

		// Home is drawn from the dog scene spot indices with spot 25 added to the choices.
		home = villageLife.landscapeHelper.pick(villageLife.dogSceneIndicesList + 25)

	}

	/**
	 * trackIndex is 1 or 2 and maps to stepTimers[trackIndex - 1]. Backdating the start by 1000 ms
	 * with zero delay makes the timer fire as soon as the elapsed time passes the track's clip
	 * length. For example, a 0.5 s clip fires on the next update.
	 */
	private fun resetStepTimer(trackIndex: Int) {
		val timer = stepTimers[trackIndex - 1]
		timer.startTime = Clock.now() - 1000
		timer.delay = 0f
	}

	/**
	 * Mode 0 arms only idle timers, so a timer that is already running keeps its schedule. Mode 1
	 * fades tracks 1 and 2 over 0.2 s and idles both timers. Mode 2 is the per-frame check.
	 */
	private fun updateStepTimers(mode: Int) {
		if (mode == 0) {
			if (stepTimers[0].startTime == 0L) {
				stepTimers[0].startTime = Clock.now()
				val range = stepDelayRange
				// start + truncated (4 * r) with r in [0, 1) gives a tail delay of 8, 9, 10 or 11
				// seconds.
				stepTimers[0].delay = range.start + ((range.endInclusive - range.start) * random().nextFloat()).toInt()
			}
			if (stepTimers[1].startTime == 0L) {
				stepTimers[1].startTime = Clock.now()
				// The first head delay falls between 1 and 3 seconds.
				stepTimers[1].delay = (1f + 2f * Random.nextFloat())
			}
		}
		else if (mode == 1) {
			for (i in stepTimers.indices) {
				this.fadeTrack(i + 1, 0.2f)
				stepTimers[i].startTime = 0L
			}
		}
		else if (mode == 2) {
			val now = Clock.now()
			for (i in stepTimers.indices) {
				val trackIndex = i + 1
				val timer = stepTimers[i]
				if (timer.startTime == 0L) {
					continue
				}
				val entry = this.trackEntries()[trackIndex]
				val duration = if (entry == null) 0f else (entry.animationEnd - entry.animationStart)
				// Elapsed seconds since the timer started, taking Clock.now() as milliseconds.
				val t = (now - timer.startTime) * 0.001f

				// A timer fires only once the elapsed time exceeds the current clip length plus
				// the delay. For example, a 2 s tail clip with a 9 s delay waits until t passes 11
				// s.
				if (t - duration <= timer.delay) {
					continue
				}
				if (trackIndex == 1) {
					// Tail component
					val tailAnimation = listOf(this.animationNames[5], this.animationNames[6], this.animationNames[7], this.animationNames[8], "walk/stay").random()
					this.setAnimationTrack(trackIndex, tailAnimation, false, false)
					val range = stepDelayRange
					timer.delay = range.start + ((range.endInclusive - range.start) * random().nextFloat()).toInt()
				} else if (trackIndex == 2) {
					val name = this.trackNames()[0]
					// Grass pinching only starts while track 0 plays a step clip or walk/stay;
					// otherwise only the delay is re-rolled.
					if (name == this.animationNames[0] || name == this.animationNames[1] || name == "walk/stay") {
						this.setAnimationTrack(trackIndex, this.animationNames[2], true, false)
					}
					timer.delay = 2f + 2f * Random.nextFloat()
				}
				// Restarting the clock here, after either branch, measures the next delay from
				// this firing.
				timer.startTime = Clock.now()
			}
		}
	}

	override fun getIgnoredAnimations(): Set<String> {
		return super.getIgnoredAnimations() + setOf(
			this.animationNames[0],
			this.animationNames[1]
		)
	}

	override fun setState(state: Int, param: Int) {
		if (DebugFlags.verbose && isDebugLogging()) {
			p("===${this.view.name}.setState(${getStateName(state)}, $param)")
		}
		// Base states pass straight through; the code then falls to the when below only for 1000
		// and up. A code of 1000 or more that is not listed there is stored with no action.
		if (state < 1000) {
			super.setState(state, param)
			return
		}
		setCurrentState(state)
		setCurrentParam(param)
		when (this.currentState()) {
			CowState.TURN -> {
				this.view.isVisible = true
				// The TURN state makes the view visible. This ends the hidden placement done in
				// onEnter.
				this.resetView()
				this.setAnimationTrack(0, "${this.animationBase()}/turn", false)
			}
			CowState.WALK_STEP1 -> {
				this.setAnimationTrack(0, this.animationNames[0], false)
				// Starting the first step arms the head timer to fire right after this clip.
				this.resetStepTimer(2)
			}
			CowState.WALK_STEP2 -> {
				this.setAnimationTrack(0, this.animationNames[1], false)
			}
			CowState.WALK_PASTURE_STOP -> {
				this.setAnimationTrack(2, this.animationNames[4], false)
			}
			CowState.SET_SLOW_WALK -> {
				this.moveSpeed = 0.6f
				if (this.trackNames()[0] == "walk/default") {
					val trackEntry = this.trackEntries()[0]
					if (trackEntry != null) {
						// Only an already running walk/default is rescaled; a walk that starts
						// later gets no rescale from here.
						trackEntry.setTimeScale(this.timeScale * this.speedFactor)
					}
				}
				// After the speed change the cow moves on to base state 3.
				this.setState(3)
			}
		}
	}

	// The cow's walk is "walk/default", which its timers, slow walk and mixes name.
	override fun pickAnimation(speed: Float, isMoving: Boolean) = if (isMoving) "${animationBase()}/default" else super.pickAnimation(speed, isMoving)

	// Out of walks the step clips (WALK_STEP1, WALK_STEP2) move the cow as getPlayProgress gives.
	override fun getRestSpeed() = if (currentState() == CowState.WALK_STEP1 || currentState() == CowState.WALK_STEP2) getPlayProgress() else null

	/**
	 * Step clips move the cow at half baseSpeed during the first 80% of their track time and stand
	 * still after that. For example, trackTime 0.6 over duration 1.0 gives t 0.6, so the cow
	 * moves. Other clips defer to the base class, and an empty track 0 gives 0.
	 */
	override fun getPlayProgress(): Float {
		var progress = 0f
		val entry = spine().state.getCurrent(0)
		if (entry != null) {
			val name = entry.animationName
			if (name != null) {
				val t = entry.trackTime / entry.trackDuration
				if (name in setOf(this.animationNames[0], this.animationNames[1])) {
					if (t < 0.8f) {
						progress = baseSpeed * 0.5f
					}
				} else {
					progress = super.getPlayProgress()
				}
			}
		}
		return progress
	}

	override fun setAnimationTrack(
		trackIndex: Int,
		name: String,
		loop: Boolean,
		forceReplay: Boolean,
		noFade: Boolean,
		alpha: Float
	): SpineTrackEntry? {
		// Track 0 is read before the call so that only a real replacement on track 0 re-arms or
		// stops the step timers.
		val oldEntry = this.trackEntries()[0]

		var entry = super.setAnimationTrack(trackIndex, name, loop, forceReplay, noFade, alpha)

		if (trackIndex == 0 && oldEntry != this.trackEntries()[0]) {
			if (this.trackNames()[0] in setOf("walk/default", "walk/stay", this.animationNames[0], this.animationNames[1])) {
				this.updateStepTimers(0)
			} else {
				this.updateStepTimers(1)
			}
		}
		return entry
	}

	/**
	 * The checks run in order, so walk/default to walk/turn gets 0.2 before the general walk/turn
	 * rule of 0.35 is reached. Any change into or out of grass pinching takes 0.8 before the idle
	 * rule.
	 */
	override fun getTransitionTime(from: String, to: String): Float {
		if (from == "walk/default") {
			if (to == "walk/turn") return 0.2f
			if (to == "walk/end") return 0.1f
		}
		if (from == this.animationNames[2] || to == this.animationNames[2]) return 0.8f
		if (from == "walk/default") {
			if (to.startsWith("idle/")) return 0.25f
		}
		if (to == this.animationNames[0]) return 0.2f
		if (to == "walk/turn") return 0.35f
		return super.getTransitionTime(from, to)
	}

	override fun dispose() {
		// The listener is removed before the base dispose, which balances the addListener calls in
		// onEnter.
		this.dispatcher().removeListener(this)
		super.dispose()
		updateStepTimers(1)
	}

	override fun onEnter() {
		// The cow stays hidden until the TURN state makes it visible again.
		this.view.isVisible = false

		this.baseSpeed = this.baseSpeed

		when (this.startType) {
			StartType.RIGHT -> {
				// The right screen edge is turned into a stage-local x, and depth is taken from
				// the first dog scene spot.
				val point = Vector2(this.stage().game().screen.width(), 0f)
				this.view.worldZ = this.landscape.getSpot(villageLife.dogSceneIndicesList.first()).position().toArray()[1]
				this.view.screenX = this.stageView().globalToLocal(point, point).toArray()[0]

				// index ends as the last listed spot whose x is still left of the cow. It stays 39
				// when the first spot is already at or right of the cow. The cow is then pushed
				// 100 further off screen before walking in.
				var index = 39
				for (spot in this.villageLife.dogSceneIndicesList) {
					if (landscape.getSpot(spot).position().toArray()[0] >= view.worldX) {
						break
					}
					index = spot
				}
				this.view.worldX = this.view.worldX + 100
				this.setDirection(1)
				this.resetTracks()
				this.enqueueState(1, index)
				this.enqueueState(CowState.SET_SLOW_WALK)
			}
			StartType.LEFT -> {
				this.view.worldZ = this.landscape.getSpot(villageLife.dogSceneIndicesList.first()).position().toArray()[1]
				this.view.screenX = this.stageView().globalToLocal(Vector2(0f, 0f)).toArray()[0]

				// This mirrors the RIGHT case: the list is scanned in reverse and falls back to
				// 31, and the cow is placed 100 left of the screen edge.
				var index = 31
				for (spot in villageLife.dogSceneIndicesList.reversed()) {
					if (landscape.getSpot(spot).position().toArray()[0] <= view.worldX) {
						break
					}
					index = spot
				}
				this.view.worldX = this.view.worldX - 100
				this.setDirection(2)
				this.resetTracks()
				this.enqueueState(1, index)
				this.enqueueState(CowState.SET_SLOW_WALK)
			}

			StartType.MILK -> {
				this.view.worldPositionXZ = (this.landscape.getSpot(11).position())
				this.view.worldX = this.view.worldX - 150

				this.setDirection(2)
				this.resetTracks()

				this.enqueueState(15, 42)
				this.enqueueState(CowState.SET_SLOW_WALK)
			}
			else -> {
				throw IllegalArgumentException("Unknown start type: ${this.startType}")
			}
		}
		// Placement and queued states come before the base onEnter, and the tracks are reset again
		// after it.
		super.onEnter()
		this.resetTracks()

		this.dispatcher().addListener("cow_init_milk", this)
		this.dispatcher().addListener("cow_finish_milk", this)
	}

	override fun update(t: Long) {
		super.update(t)

		// The frame time t is turned into seconds for moveTo and updateTrack.
		val dt = t * 0.001f

		when (this.currentState()) {
			1, 11, 19 -> {
				this.updateStepTimers(2)
			}
			4 -> {
				this.moveTo(Vector2(0f), 6f, dt)
				this.updateStepTimers(2)
			}
			CowState.WALK_STEP1, CowState.WALK_STEP2 -> {
				this.updateTrack(0, dt)
				this.updateStepTimers(2)
			}

			CowState.WALK_PASTURE_STOP -> {
				this.updateTrack(2, dt)
			}
			CowState.TURN -> {
				this.moveTo(Vector2(0f), 4f, dt)
				val entry = this.trackEntries()[0]
				// The turn ends when track 0 is empty or complete. The cow then faces the
				// normalized startState direction and moves on to state 3.
				if (entry == null || entry.isComplete) {
					this.setDirection(Direction.normalize(this.startState()))
					this.resetTracks()
					this.setState(3)
				}
			}
		}
	}

	override fun performIdleAction() {
		if (milking) return
		// After 180 s the cow queues states 14 with 32 and then 5 instead of idling. It turns
		// first if startState is 1.
		if (secondsSinceStart > 180) {
			if (startState() == 1) {
				this.enqueueState(CowState.TURN, 1)
			}
			this.enqueueState(14, 32)
			this.enqueueState(5)
			return
		}

		// Weighted random choice of the next action
		val action = WeightedPicker(
			Pair(2f, 0),
			Pair(1f, 1))
			.pick()

		// Weights 2:1 give a move to a new spot about two times in three and a step sequence one
		// time in three.
		when (action) {
			0 -> {
				// Move to another random spot
				val oldIndex = landscape.findClosest(this.posIndex, villageLife.dogSceneIndicesList.toList())
				var index = oldIndex
				// The spot is drawn again until it differs from the closest one, so the transition
				// always changes spots.
				while (index == oldIndex ) {
					index = villageLife.dogSceneIndicesList.random()
				}
				this.setTransition(oldIndex, index)
				this.enqueueState(7)
			}

			1 -> {
				// Play walking animation for a while
				for (i in 0..6) {
					this.enqueueState(CowState.WALK_STEP1)
					this.enqueueState(4, random().nextInt(2000, 10000))
					this.enqueueState(CowState.WALK_STEP2)
					this.enqueueState(4, random().nextInt(2000, 10000))
				}
				this.enqueueState(CowState.WALK_PASTURE_STOP)
			}
		}
	}

	override fun getStateName(state: Int): String {
		return when (state) {
			CowState.WALK_STEP1 -> "WALK_STEP1"
			CowState.WALK_STEP2 -> "WALK_STEP2"
			CowState.TURN -> "TURN"
			CowState.SET_SLOW_WALK -> "SET_SLOW_WALK"
			CowState.WALK_PASTURE_STOP -> "WALK_PASTURE_STOP"
			else -> super.getStateName(state)
		}
	}

	/**
	 * All codes are 1000 or more, so setState routes them here rather than to the base class.
	 */
	object CowState {
		const val TURN = 1000
		const val WALK_STEP1 = 1002
		const val WALK_STEP2 = 1003
		const val WALK_PASTURE_STOP = 1005
		const val SET_SLOW_WALK = 1006
	}

	/**
	 * The values 0 to 2 match CowSpawner, which draws nextInt(3).
	 */
	object StartType {
		const val LEFT = 1
		const val RIGHT = 0
		const val MILK = 2
	}

	override fun onEvent(event: Any) {
		// The cast throws if an event of another type arrives.
		handleMilkEvent(event as EventDispatcher.Event)
	}

	fun handleMilkEvent(event: EventDispatcher.Event) {
		if (this.isDebugLogging()) {
			p("===${this.view.name}.onEvent(${event.name})")
		}
		when (event.name) {
			"cow_init_milk" -> {
				val flags: UInt = event.value.toUInt()
				val grandma = event.sender as GrandmaMilkCow

				milking = true

				this.clearTracks()

				// When bit 1 is set the cow is placed at grandma's milking spot plus her offset
				// and queues state 19 at once. The walk-in is skipped.
				if ((flags and 1u) != 0u) {
					this.view.worldPositionXZ = villageLife.landscapeHelper.getSpot(grandma.milkingSpot).position().plus(grandma.updateOffset())
					this.resetPosition()
					this.setDirection(2)
					this.resetTracks()
					this.enqueueState(19, 1)
					this.setState(3)
					return
				}

				val milkingSpot = grandma.milkingSpot
				// For milking spots 25 and 42 the x offset is +60; for all others it is -60.
				val x = if (milkingSpot != 25 && milkingSpot != 42) -60f else 60f

				// States 12 and 13 take grandma's offset, with x shifted by ±60. For example, an
				// offset x of 10 at spot 7 gives 12 with -50.
				this.enqueueState(12, (grandma.updateOffset().toArray()[0] + x).toInt())
				this.enqueueState(13, grandma.updateOffset().toArray()[1].toInt())
				// Spot 25 starts the cow beside spot 11, walks it from there and kicks the queue
				// with setState(3). The else branch only queues its states.
				if (grandma.milkingSpot == 25) {
					this.view.worldPositionXZ = (this.landscape.getSpot(11).position().plus(Vector2(-190f, -100f)))
					this.setDirection(2)
					this.resetTracks()
					this.enqueueState(11, grandma.milkingSpot)
					this.enqueueState(7)

					this.enqueueState(19, 1)
					this.setState(3)
				} else {
					this.enqueueState(15, grandma.milkingSpot)
					this.enqueueState(7)

					this.enqueueState(19, 1)
				}
			}
			"cow_finish_milk" -> {
				milking = false
				this.clearTracks()
				// After milking, the cow pauses with state 4 and 1500, then gets state 1 with spot
				// 31.
				this.enqueueState(4, 1500)
				this.enqueueState(1, 31)
				this.setState(3)
			}
		}
	}

	/**
	 * A startTime of 0 marks the timer as idle; mode 2 skips it.
	 */
	class StepTimer(var delay: Float, var startTime: Long)

	companion object {
		private val stepDelayRange = 8f..12f
	}
}
