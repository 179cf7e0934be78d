// Engine stand-in: the script machine; it ticks on simulated time while running and runs one child at a time.
package script

import rs.core.Ticker

open class ScriptBase {
    fun interface FinishCallback {
        fun onFinish(s: ScriptBase)
    }

    fun interface TimerListener {
        fun onTimer(script: ScriptBase)
    }

    private var ticker = Ticker.main
    private val tickListener = Ticker.Listener { dt -> onScriptTick(Math.round(dt * 1000.0)) }
    private var onEnd: ((ScriptBase) -> Unit)? = null
    private var finishCallback: FinishCallback? = null
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var childScript: ScriptBase? = null
        private set

    fun setTicker(t: Ticker) {
        if (isRunning) {
            ticker.remove(tickListener)
            t.add(tickListener)
        }
        ticker = t
    }

    fun setOnFinish(cb: FinishCallback) {
        finishCallback = cb
    }

    fun start() {
        if (isRunning || isFinished) return
        isRunning = true
        ticker.add(tickListener)
        onEnter()
        if (isRunning) onActivated()
    }

    fun finish() = end(false)

    fun cancel() = end(true)

    private fun end(cancelled: Boolean) {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        isCancelled = cancelled
        ticker.remove(tickListener)
        childScript?.let { childScript = null; it.onEnd = null; it.cancel() }
        onDeactivated()
        onExit()
        onEnd?.invoke(this)
        finishCallback?.onFinish(this)
    }

    fun runChild(script: ScriptBase, callback: FinishCallback) = attach(script) { callback.onFinish(it) }

    fun runScript(script: ScriptBase, listener: TimerListener? = null) = attach(script) { listener?.onTimer(it) }

    private fun attach(script: ScriptBase, cb: (ScriptBase) -> Unit) {
        childScript?.let { it.onEnd = null; it.cancel() }
        childScript = script
        script.onEnd = { if (childScript === it) childScript = null; cb(it) }
        script.start()
    }

    protected open fun onEnter() {}

    protected open fun onActivated() {}

    protected open fun onDeactivated() {}

    protected open fun onExit() {}

    protected open fun onScriptTick(ms: Long) {}
}
