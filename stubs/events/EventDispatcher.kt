// Engine stand-in: the event bus; delivers each event to every subscriber of its type, synchronously.
package events

import app.characters.ActorExtensions

class EventDispatcher {
    interface EventListener : ObjectListener

    interface IEventListener : EventListener

    fun interface Listener<T> {
        fun onEvent(event: T)
    }

    class Event(
        val name: String,
        source: Any,
        val value: Int = 0,
        isPersistent: Boolean = false,
        sticky: Boolean = false,
    ) {
        internal val persistent = isPersistent || sticky

        @get:JvmName("senderValue")
        val sender: ActorExtensions? = source as? ActorExtensions

        @get:JvmName("typeValue")
        val type: String
            get() = name

        fun type() = name

        fun getType() = name

        fun getId() = name

        fun sender() = sender

        fun getSource() = sender
    }

    private val listeners = mutableListOf<Pair<String, Any>>()
    private val active = mutableMapOf<String, Event>()

    fun addListener(type: String, l: EventListener) = add(type, l)

    fun addListener(type: String, l: Listener<Event>) = add(type, l)

    fun subscribe(type: String, l: EventListener) = add(type, l)

    fun subscribe(type: String, l: Listener<Event>) = add(type, l)

    fun removeListener(l: EventListener) = drop(l, null)

    fun removeListener(l: Listener<Event>) = drop(l, null)

    fun removeListener(type: String, l: EventListener) = drop(l, type)

    fun unsubscribe(l: EventListener) = drop(l, null)

    fun unsubscribe(l: Listener<Event>) = drop(l, null)

    fun unsubscribe(type: String, l: EventListener) = drop(l, type)

    fun unsubscribeAll(l: EventListener) = drop(l, null)

    fun isActive(type: String) = type in active

    fun cancel(type: String) {
        active.remove(type)
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(e: Event) {
        if (e.persistent) active[e.name] = e
        for (entry in listeners.toList()) {
            if (entry.first != e.name || entry !in listeners) continue
            when (val l = entry.second) {
                is ObjectListener -> l.onEvent(e)
                else -> (l as Listener<Event>).onEvent(e)
            }
        }
    }

    private fun add(type: String, l: Any) {
        if (listeners.none { it.first == type && it.second === l }) listeners += type to l
    }

    private fun drop(l: Any, type: String?) {
        listeners.removeAll { it.second === l && (type == null || it.first == type) }
    }
}
