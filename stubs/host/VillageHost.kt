// Stand-in for the host's part: an example that loads the village landscape and drives it with lines from standard input.
package host

import app.characters.Region
import app.characters.VillageLandscape
import debug.DebugFlags
import rs.core.Ticker
import rs.lib.mp.pixi.Stage
import scene.garden.GarlandScene
import scenery.SceneBase
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * What the host does with the village: it makes the stage, loads the landscape and attaches its
 * life part; then each line is a host event, a wait, or a command for the part.
 */
class VillageHost(width: Float = 1600f, region: Region = Region()) {
    val stage = Stage(width)
    val landscape = VillageLandscape(stage, region)
    val part = landscape.villageLifePart()

    /** The scene loaded last with the line `scene PATH`. */
    var scene: SceneBase? = null
        private set

    init {
        part.attach()
    }

    /** Runs one line; false once the host has quit. */
    fun run(line: String): Boolean {
        if (line.isBlank() || line.trimStart().startsWith("#")) return true
        val words = line.trim().split(Regex("\\s+"))
        val arg = words.getOrElse(1) { "" }
        when (words[0]) {
            "quit" -> {
                part.detach()
                part.dispose()
                return false
            }
            "wait" -> Ticker.main.advance(((arg.toDoubleOrNull() ?: 0.0) * 1000).toLong())
            "tap" -> if (part.touchHandler.tap(arg)) {
                println("host: $arg wears the skin ${(part.container.getChildByName(arg) as SpineActor).spineObject.skeleton.skin}")
            } else {
                println("host: nothing to tap called '$arg'")
            }
            "track" -> part.onTrackChanged(arg)
            "wind" -> landscape.context.setWindSpeed(arg.toFloatOrNull() ?: 0f)
            "rain" -> landscape.context.weather.setRain(arg == "on")
            "season" -> landscape.context.setSeason(arg)
            "pause" -> part.pause()
            "resume" -> part.resume()
            "detach" -> part.detach()
            "attach" -> part.attach()
            "scene" -> loadScene(arg)
            else -> if (!part.handleCommand(words[0])) println("host: the village does not know '${words[0]}'")
        }
        return true
    }

    /** Loads a scene by its path as the engine does: made from the path, the landscape's rain on its stage, started; then prints what it built. */
    fun loadScene(path: String) {
        val scene = (SCENES[path] ?: return println("host: no scene at '$path'"))("scene/$path")
        scene.stage().weather().isRaining = landscape.context.weather.current.precipitation.isRain
        scene.start()
        this.scene = scene
        scene.layers.forEach { println("[scene] ${scene.path}: layer ${it.name} x${it.layers}, width ${it.width}, speed ${it.speed}, every ${it.interval} ms") }
        for (room in scene.director().layout.rooms) {
            val v = room.visual
            println("[room] ${room.name}: " + listOfNotNull(
                if (room.isHidden) "hidden" else if (v.visible) "shown" else "not shown",
                if (v.fadeMs > 0) "fades to ${v.fadeTarget} over ${v.fadeMs} ms" else null,
                "offset (${v.offsetX}, ${v.offsetY})",
                room.actions.takeIf { it.isNotEmpty() }?.joinToString(prefix = "actions to ") { it.target },
                room.links.takeIf { it.isNotEmpty() }?.joinToString(prefix = "linked to "),
            ).joinToString(", "))
            room.doors.forEach {
                println("[door] ${it.name} in room ${room.name}: open ${it.openAnimation}, close ${it.closeAnimation}, at (${it.position.x}, ${it.position.y}), layer ${it.layer}, speed ${it.settings().speed}, variant ${it.settings().variant}")
            }
        }
    }

    companion object {
        /** The scenes the host can load, by path. */
        private val SCENES = mapOf<String, (String) -> SceneBase>("garden" to { GarlandScene(it, 1f) })
    }
}

/** Reads the lines from standard input until "quit" or its end; the host then quits. The argument is the region (e.g. "us"). */
fun main(args: Array<String>) {
    println("Host stand-in (the host's part): the village landscape, driven by lines from standard input")
    DebugFlags.enabled = true
    DebugFlags.verbose = true
    DebugFlags.DEBUG = true
    DebugFlags.debug = true
    DebugFlags.LOGGING = true
    DebugFlags.isDebug = true
    val host = VillageHost(region = Region(args.firstOrNull() ?: "ru"))
    while (true) {
        val line = readLine() ?: "quit"
        println("> $line")
        if (!host.run(line)) break
    }
}
