// Engine stand-in: debug switches; the logging ones make the scripts log their state changes.
package debug

object DebugFlags {
    @JvmField var enabled = false
    @JvmField var verbose = false
    @JvmField var DEBUG = false
    @JvmField var debug = false
    @JvmField var LOGGING = false
    @JvmField var isDebug = false
    @JvmField var suppressActors = false
    @JvmField var disableSpawn = false
    @JvmField var disableGroundLight = false
}
