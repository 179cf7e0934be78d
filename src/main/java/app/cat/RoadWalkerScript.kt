/*
 * Walks the actor along four fixed routes of point-graph node ids and moves it between
 * neighbouring routes with transition commands. Activation puts it on the first node of the
 * current route, adds a (15, last node) command and subscribes to beware_road, tree_shake and
 * disappear. Each runBehaviour first adds an optional random group of scene commands. It then
 * takes one of three outcomes: advance routeIndex, step it back, or walk to a random node of the
 * current route. The treeShaking flag is set by tree_shake and cleared by a grandpa disappear, and
 * it blocks scene outcomes 8 and 9. beware_road can replace all commands with new ones built
 * around the closest fish index.
 */
package app.cat

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import events.EventDispatcher
import geom.Vector2
import rs.core.logInfo
import util.WeightedPicker

class RoadWalkerScript(actor: SpineActor, private val routeId: Int) : CatBehavior(actor),
    EventDispatcher.Listener<EventDispatcher.Event> {
    /**
     * runBehaviour only raises this from 0–2 and only lowers it from 1–3, so it stays within 0..3.
     */
    private var routeIndex = 0
    private val routes: Array<kotlin.collections.List<kotlin.Int>> = arrayOf(
        listOf(
            *arrayOf(
                5,
                0,
                23,
                1
            )
        ), listOf(
            *arrayOf(
                35,
                8
            )
        ),
        listOf(
            *arrayOf(
                36,
                9,
                34,
                2,
                3
            )
        ),
        listOf(
            *arrayOf(
                15,
                11
            )
        )
    )
    /**
     * Must be reassigned from routes whenever routeIndex changes; the pre-increment and
     * pre-decrement below change both in one step.
     */
    private var currentRoute: List<Int> = routes[routeIndex]

    private fun playSceneEvents() {
        // The weights sum to 13. Outcome 0 has no branch and adds nothing, and outcomes 1–7 each
        // start with (7, 0).
        when (WeightedPicker(arrayOf(
            Pair(2f, 0),
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(1f, 3),
            Pair(1f, 4),
            Pair(1f, 5),
            Pair(1f, 6),
            Pair(1f, 7),
            Pair(2f, 8),
            Pair(2f, 9)
        )).pick()) {
            1 -> {
                addCommand(7, 0)
                addCommand(1004, 0)
                addCommand(6, 0)
            }
            2 -> {
                addCommand(7, 0)
                addCommand(1005, 0)
                // Example: a nextInt(6000) of 2500 gives an argument of 6500; the range is 4000 to
                // 9999.
                addCommand(4, 4000 + random().nextInt(6000))
                addCommand(1006, 0)
                addCommand(6, 0)
            }
            3 -> {
                addCommand(7, 0)
                addCommand(1007, 0)
                addCommand(6, 0)
            }
            4 -> {
                addCommand(7, 0)
                addCommand(1008, 0)
            }
            5 -> {
                addCommand(7, 0)
                addCommand(1009, 0)
                addCommand(6, 0)
            }
            6 -> {
                addCommand(7, 0)
                addCommand(1010, 0)
            }
            7 -> {
                addCommand(7, 0)
                addCommand(1011, 0)
                addCommand(6, 0)
            }
            8 -> {
                // Runs only on route index 1 while treeShaking is false; otherwise this outcome
                // adds nothing, and outcome 9 uses the same gate.
                if (!treeShaking && routeIndex == 1) {
                    addCommand(1000, 0)
                    addSequence(1013)
                    addCommand(1012, 0)
                    // nextInt(5, 7) gives 5 or 6. The loop runs lastIndex + 1 times, so it adds 6 or 7
                    // (1012, 1) commands.
                    val lastIndex = random().nextInt(5, 7)
                    if (lastIndex >= 0) {
                        var i = 0
                        while (i <= lastIndex) {
                            addCommand(1012, 1)
                            i++
                        }
                    }
                    addCommand(1012, 2)
                }
            }
            9 -> {
                if (!treeShaking && routeIndex == 1) {
                    addCommand(12, -132)
                    addCommand(22, 8)
                    addCommand(1000, 1)
                    addCommand(1012, 6)
                    addCommand(1000, 1)
                }
            }
        }
    }

    /**
     * Set by tree_shake and cleared only by a disappear event whose sender's actor is the grandpa
     * actor.
     */
    private var treeShaking = false

    // Retries random points of the current route until a walk is accepted
    private fun waitUntilArrived() {
        while (tryWalkTo(currentRoute.random()) == 0
            ) {
        }
    }

    override fun runBehaviour() {
        playSceneEvents()
        // Three equal weights; every branch returns after adding its commands.
        when (WeightedPicker(
            arrayOf(
                Pair(1f, 0),
                Pair(1f, 1),
                Pair(1f, 2)
            )
        ).pick()) {
            0 -> {
                when (routeIndex) {
                    0 -> {
                        addCommand(12, 160)
                        addCommand(13, 0)
                        addCommand(22, 5)
                        addCommand(1000, 0)
                        addSequence(1013)
                        // Each advance adds its transition commands first, then switches
                        // currentRoute, which later walks sample from.
                        currentRoute = routes[++routeIndex]
                    }
                    1 -> {
                        addCommand(1000, 1)
                        addSequence(1015)
                        currentRoute = routes[++routeIndex]
                    }
                    2 -> {
                        // A coin flip picks one of two (1, node) commands, each paired with a
                        // different (1000, x) command.
                        if (random().nextBoolean()) {
                            addCommand(1, 9)
                            addCommand(1000, 0)
                        } else {
                            addCommand(1, 3)
                            addCommand(1000, 1)
                        }
                        addSequence(1017)
                        currentRoute = routes[++routeIndex]
                    }
                    3 -> {
                        // The last route has no advance, so this outcome walks within the route
                        // instead.
                        waitUntilArrived()
                    }
                }
                return
            }
            1 -> {
                when (routeIndex) {
                    0 -> {
                        // The first route has no step back, so this outcome walks within the route
                        // instead.
                        waitUntilArrived()
                    }
                    1 -> {
                        addCommand(1000, 1)
                        addSequence(1014)
                        currentRoute = routes[--routeIndex]
                    }
                    2 -> {
                        addCommand(12, 90)
                        addCommand(22, 9)
                        addCommand(1000, 0)
                        addSequence(1016)
                        currentRoute = routes[--routeIndex]
                    }
                    3 -> {
                        if (random().nextBoolean()) {
                            addCommand(1, 15)
                            addCommand(1000, 0)
                        } else {
                            addCommand(1, 11)
                            addCommand(1000, 1)
                        }
                        addSequence(1018)
                        currentRoute = routes[--routeIndex]
                    }
                }
                return
            }
            2 -> {
                waitUntilArrived()
                return
            }
        }
    }

    /**
     * Matches only (1012, 1), the command that outcome 8 repeats 6 or 7 times.
     */
    private fun isBirdAppearEvent(pair: Pair<Int, Int>): Boolean {
        return pair.first == 1012 && pair.second == 1
    }

    override fun onEvent(event: EventDispatcher.Event) {
        if (isDebugEnabled()) {
            logInfo("===" + scriptActor.name + ".onEvent(" + event.type() + ")")
        }
        when (event.type()) {
            "disappear" -> {
                // checkNotNull throws IllegalStateException on a null sender. The flag is cleared
                // only when the sender's actor is the grandpa actor.
                if (checkNotNull(event.sender()).scriptActor == context().grandpaActor) {
                    treeShaking = false
                }
            }
            "tree_shake" -> {
                treeShaking = true
                // The flag is set either way, but interrupt(3) runs only if a (1012, 1) command is
                // still present.
                if (containsCommand { pair -> isBirdAppearEvent(pair) }) {
                    interrupt(3)
                }
            }
            "beware_road" -> {
                val projected =
                    pointGraph().subGraph(context().fishIndices).project(currentPoint())
                // zGap is the z gap to the projection on the fish subgraph. zOffset is
                // -20 or 20, by its sign.
                val zGap = currentPoint().coords()[1] - projected.coords()[1]
                val zOffset = if (zGap < 0) -20 else 20
                // Example: a zGap of 25 exceeds 20, so the event is ignored; any |zGap| up to 20
                // goes on.
                if (Math.abs(zGap) > Math.abs(zOffset)) {
                    return
                }
                // Example: a zGap of 5 gives 20 - 5 = 15 added to z. A zGap of -8 gives
                // -20 + 8 = -12.
                setZLerpBase(scriptActor.worldZ + (zOffset - zGap))
                // The z shift is set before the fish lookup, so it stays even when the lookup
                // below ends handling.
                setZLerpTimeLeft(2f)
                val fishIndex = context().findClosestFishIndex(
                    currentPoint(), directionSign(),
                    250f
                )
                // A negative index ends handling here and leaves the existing commands as they
                // are.
                if (fishIndex < 0) {
                    return
                }
                // Earlier commands are dropped so the new list replaces them, and interrupt(3)
                // follows the rebuild.
                clearCommands()
                addSequence(1002)
                addCommand(12, 0)
                addCommand(13, zOffset)
                addCommand(11, fishIndex)
                addSequence(1001)
                interrupt(3)
            }
        }
    }

    override fun onDeactivated() {
        super.onDeactivated()
        eventDispatcher().removeListener(this)
    }

    override fun onActivated() {
        val routeGraph =
            context().landscapeHelper.subGraph(currentRoute)
        // Starts on the first node of the current route, for example node 5 for route 0.
        scriptActor.worldX = routeGraph.node(
            currentRoute[0]
        ).position().coords()[0]
        scriptActor.worldZ =
            routeGraph.node(currentRoute[0]).position().coords()[1]
        val pixelOffset = Vector2(0f, 0f)
        var i = 0
        // Each of the nine passes projects the current position onto the route subgraph and keeps
        // only the projected z; x is not changed inside the loop.
        while (i < 9) {
            val associatePoint =
                routeGraph.project(Vector2(scriptActor.worldX, scriptActor.worldZ))
            scriptActor.worldZ = associatePoint.coords()[1]
            scriptActor.screenX =
                viewContainer().globalToLocal(pixelOffset).coords()[0]
            i++
        }
        // The shift comes after projection, so the actor starts 50 units short of the first node's
        // x.
        scriptActor.worldX = scriptActor.worldX - 50f
        setFacing(2)
        updatePosition()
        // Example: route 0 ends at node 1, which gives (15, 1).
        addCommand(15, currentRoute.last())
        super.onActivated()
        // Listeners are added after base activation; onDeactivated removes this listener after
        // base deactivation.
        eventDispatcher().addListener("beware_road", this)
        eventDispatcher().addListener("tree_shake", this)
        eventDispatcher().addListener("disappear", this)
    }

    override val moveSpeedFactor: Float get() {
        // Returns 0 when track 0 has no entry or its animation has no name.
        val current = spineObject().state.getCurrent(0) ?: return 0f
        val animationName = current.animationName ?: return 0f
        val speed = walkSpeed() * speedScale()
        // Example: walkSpeed 40 and speedScale 1 give 0.45 × 40 = 18 for the lazy walk.
        return if (animationName == "walk/0_lazy") {
            0.45f * speed
        } else super.moveSpeedFactor
    }

    override fun pickAnimation(speed: Float, isMoving: Boolean): String {
        if (currentActionName() == "walk" && isMoving) {
            // Below speed 20 a moving walk picks either variant at random, so the lazy one, slowed
            // by moveSpeedFactor, comes up about half the time.
            return if (speed < 20) {
                listOf(
                    *arrayOf(
                        "walk/0",
                        "walk/0_lazy"
                    )
                ).random()
            } else super.pickAnimation(speed, isMoving)
        }
        return super.pickAnimation(speed, isMoving)
    }
}
