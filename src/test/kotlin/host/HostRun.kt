/*
 * Wraps a VillageHost so tests can feed it command lines and read back what it printed. Each call
 * that may print goes through capture, which swaps System.out for a buffer and adds the non-empty
 * lines to one list; run then returns the part of that list added since the call began.
 */
package host

import app.characters.Region
import debug.DebugFlags
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import rs.core.Ticker

/**
 * Drives the host example with no console, as the tests' user: lines in, and what the program
 * printed meanwhile out. The dog and the cow do not come by on their own unless a test asks.
 */
class HostRun(region: String = "ru", spawn: Boolean = false) : AutoCloseable {
    val host: VillageHost
    private val printed = mutableListOf<String>()

    init {
        DebugFlags.enabled = true
        DebugFlags.disableSpawn = !spawn
        host = capture { VillageHost(region = Region(region)) }
    }

    /** Runs the lines and returns what they printed. */
    fun run(vararg lines: String): List<String> {
        val from = printed.size
        capture { lines.forEach { host.run(it) } }
        // Copies the slice, because subList is only a view of printed, which later captures append
        // to.
        return printed.subList(from, printed.size).toList()
    }

    /** Advances simulated time a second at a time until the test holds; false if it did not within the time. */
    fun waitUntil(maxSeconds: Int, test: () -> Boolean): Boolean {
        repeat(maxSeconds) {
            if (test()) return true
            capture { Ticker.main.advance(1000) }
        }
        // The test is checked once more after the last second, so with maxSeconds 0 only this
        // check runs.
        return test()
    }

    /** Everything printed since the host was made. */
    fun output(): List<String> = printed.toList()

    private fun <T> capture(block: () -> T): T {
        val old = System.out
        val bytes = ByteArrayOutputStream()
        System.setOut(PrintStream(bytes, true))
        try {
            return block()
        } finally {
            System.setOut(old)
            printed += bytes.toString().lines().filter { it.isNotEmpty() }
        }
    }

    override fun close() {
        run("quit")
    }
}
