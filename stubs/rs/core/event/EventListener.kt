// Engine stand-in: a typed event listener.
package rs.core.event

abstract class EventListener<T> {
    abstract fun onEvent(value: T)
}
