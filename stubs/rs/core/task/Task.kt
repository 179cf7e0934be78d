// Engine stand-in: a unit of work that completes once and tells its listeners.
package rs.core.task

open class Task {
    protected var isStarted = false
        private set
    var isFinished = false
        private set
    private val listeners = mutableListOf<(Task) -> Unit>()

    fun onFinish(l: (Task) -> Unit) {
        if (isFinished) l(this) else listeners += l
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        doStart()
    }

    protected open fun doStart() {}

    fun done() {
        if (isFinished) return
        isFinished = true
        listeners.toList().forEach { it(this) }
        listeners.clear()
    }
}
