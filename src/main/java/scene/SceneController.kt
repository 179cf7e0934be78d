/*
 * Lifecycle base for a landscape part. attach runs the preload task once, then onInit once and
 * onAfterAttach on every attach, and detach and dispose undo this. Pausing moves every actor's
 * script chain onto a ticker that never advances. A main-ticker listener repeats this each frame,
 * so scripts started during the pause are held too. Resuming puts the chains back on the main
 * ticker.
 */
package scene

import app.characters.VillageLandscape
import landscape.LandscapeView
import rs.core.Ticker
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container
import script.ScriptBase

/**
 * A part of a landscape: preloaded once, then attached and detached (maybe again and again), and
 * disposed at the end. Its actors live in [container], the landscape's content layer.
 */
abstract class SceneController(landscape: VillageLandscape, val path: String) {
    val landscape: VillageLandscape = landscape
    val view: LandscapeView get() = landscape.view
    val renderer get() = view.context.renderer
    val container: Container get() = landscape.villageView().contentContainer()
    val actorLayer: Container get() = container
    fun container() = container

    var isAttached = false
        private set
    var isDisposed = false
        private set
    var isPlay = true
        private set
    private var preload: Task? = null
    private var initialized = false
    private var attaching = false
    /** The ticker that holds the actors' scripts while the part is paused: it never advances. */
    private val pausedTicker = Ticker()
    /** While paused, each frame holds the scripts started since the pause too, before they run. */
    private val holdNew = Ticker.Listener { holdScripts(false) }

    /**
     * The default task is already done, so attach completes at once.
     */
    protected open fun createPreloadTask(): Task = Task().also { it.start(); it.done() }
    protected open fun onInit() {}
    protected open fun onAfterAttach() {}
    protected open fun onDetach() {}
    protected open fun onDispose() {}
    protected open fun onPauseChanged(paused: Boolean) {}
    open fun handleCommand(command: String?): Boolean = false

    /** Preloads on the first attach (onInit follows the preload), then attaches once it is loaded. */
    fun attach() {
        check(!isDisposed) { "$path is disposed" }
        // A second attach while the preload is still running is ignored.
        if (isAttached || attaching) return
        attaching = true
        // The task is made once and kept, so a later attach reuses the finished preload.
        val task = preload ?: createPreloadTask().also { preload = it }
        task.onFinish {
            // A detach during the preload clears attaching, so the finished task then attaches
            // nothing.
            if (attaching) {
                attaching = false
                if (!initialized) {
                    initialized = true
                    onInit()
                }
                isAttached = true
                onAfterAttach()
            }
        }
    }

    fun detach() {
        // Clearing this also cancels an attach still waiting on the preload.
        attaching = false
        if (!isAttached) return
        isAttached = false
        onDetach()
    }

    /** Detaches, then frees what the part holds (if it ever got as far as its init). */
    fun dispose() {
        if (isDisposed) return
        detach()
        // A part disposed before its preload ended never ran onInit, so it gets no onDispose.
        if (initialized) onDispose()
        // Removes the per-frame hold even when the part is still paused.
        Ticker.main.remove(holdNew)
        isDisposed = true
    }

    fun pause() = setPlay(false)
    fun resume() = setPlay(true)

    /** Pausing holds the actors' scripts (and their children) still; the part's hook stops the skeletons. */
    fun setPlay(play: Boolean) {
        // A repeat of the current value does nothing.
        if (isPlay == play || isDisposed) return
        isPlay = play
        if (play) Ticker.main.remove(holdNew) else Ticker.main.add(holdNew)
        // Applied at once too, not only from the next frame.
        holdScripts(play)
        onPauseChanged(!play)
    }

    private fun holdScripts(play: Boolean) {
        // Only direct children of the content layer that are Actors are reached.
        for (actor in container.children.filterIsInstance<Actor>()) {
            var script: ScriptBase? = actor.script
            while (script != null) {
                script.setTicker(if (play) Ticker.main else pausedTicker)
                // The running scene hears the resume (grandpa's turn to their walk again).
                if (play) (script as? app.grandpa.ActorScript)?.onResume()
                script = script.childScript
            }
        }
    }
}
