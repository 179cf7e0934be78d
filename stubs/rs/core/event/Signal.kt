// Engine stand-in: a signal that calls its listeners when dispatched.
package rs.core.event

class Signal {
    private val listeners = mutableListOf<() -> Unit>()

    fun addListener(l: () -> Unit) {
        listeners += l
    }

    fun clear() = listeners.clear()

    fun dispatch() = listeners.toList().forEach { it() }
}
