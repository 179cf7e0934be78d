/*
 * Pauses or resumes every SpineObject under the renderer's view by walking the display tree. After
 * dispose, setPlay does nothing.
 */
package media

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.LandscapeContext

/** The skeletons a landscape's renderer draws: it plays them or holds them still. */
class SpineManagerHolder(private val renderer: LandscapeContext) {
    var isPlay = true
        private set
    var isDisposed = false
        private set

    fun setPlay(play: Boolean) {
        if (isDisposed) return
        isPlay = play
        // Only skeletons in the tree at this moment are reached; ones added later keep their own
        // state.
        forEach(renderer.view) { it.setPaused(!play) }
    }

    /** Lets every skeleton play again and lets go of the renderer. */
    fun dispose() {
        // Runs before isDisposed is set, because setPlay ignores every call after that.
        setPlay(true)
        isDisposed = true
    }

    private fun forEach(d: DisplayObject, f: (SpineObject) -> Unit) {
        if (d is SpineObject) f(d)
        // Children are copied first, so a change to the list during the walk cannot break the
        // iteration.
        if (d is Container) d.children.toList().forEach { forEach(it, f) }
    }
}

object SpineManagerProvider {
    fun create(renderer: LandscapeContext) = SpineManagerHolder(renderer)
}
