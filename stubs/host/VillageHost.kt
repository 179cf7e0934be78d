// Stand-in for the host's part: an example that loads the village landscape and drives it with lines from standard input.
package host

import app.characters.Region
import app.characters.VillageLandscape
import debug.DebugFlags
import rs.core.Ticker
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * What the host does with the village: it makes the stage, loads the landscape and attaches its
 * life part; then each line is a host event, a wait, or a command for the part.
 */
class VillageHost(width: Float = 1600f, region: Region = Region()) {
    val stage = Stage(width)
    val landscape = VillageLandscape(stage, region)
    val part = landscape.villageLifePart()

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
            else -> if (!part.handleCommand(words[0])) println("host: the village does not know '${words[0]}'")
        }
        return true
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
