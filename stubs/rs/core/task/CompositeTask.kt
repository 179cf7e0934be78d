// Engine stand-in: a task that completes when all its child tasks have completed.
package rs.core.task

class CompositeTask : Task() {
    private val children = mutableListOf<Task>()

    fun add(t: Task) {
        children += t
        t.onFinish { check() }
        if (isStarted) t.start()
    }

    override fun doStart() {
        children.toList().forEach { it.start() }
        check()
    }

    private fun check() {
        if (isStarted && children.all { it.isFinished }) done()
    }
}
