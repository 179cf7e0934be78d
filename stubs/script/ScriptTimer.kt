// Engine stand-in: a script that finishes after its time, plus a random jitter.
package script

import kotlin.random.Random

open class ScriptTimer(private val delay: Long) : ScriptBase() {
    private var jitter = 0L
    private var left = 0L

    fun setJitter(ms: Long) {
        jitter = ms
    }

    override fun onEnter() {
        left = delay + if (jitter > 0) Random.nextLong(jitter + 1) else 0
        super.onEnter()
    }

    override fun onScriptTick(ms: Long) {
        left -= ms
        if (left <= 0) finish()
    }
}
