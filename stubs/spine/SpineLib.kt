// Engine stand-in: the skeleton runtime library and its spine managers.
package spine

object SpineLib {
    val runtime = Runtime()

    class Runtime {
        val api = Api()

        fun checkConsistency(id: Long) = id in api.managers
    }

    class Api {
        internal val managers = HashSet<Long>()
        private var last = 0L

        fun createSpineManager(): Long = (++last).also { managers.add(it) }

        fun destroySpineManager(id: Long) {
            managers.remove(id)
        }
    }
}
