// Engine stand-in: a typed change signal with add/remove of listener functions.
package yo.lib.mp.gl.landscape.core

class OnChange<T> {
    private val listeners = mutableListOf<(T) -> Unit>()

    fun add(l: (T) -> Unit) { listeners += l }

    fun remove(l: (T) -> Unit) { listeners -= l }

    fun dispatch(value: T) = listeners.toList().forEach { it(value) }
}
