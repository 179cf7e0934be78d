/*
 * Chains step factories: each step is built only when its turn comes, runs as a child, and its
 * completion callback starts the next one.
 */
package app.characters

import script.ScriptBase

/** Runs its steps one after another (each made when its turn comes), and finishes after the last. */
open class ScriptSequence(private vararg val steps: () -> ScriptBase) : ScriptBase() {
    private var next = 0

    override fun onActivated() {
        super.onActivated()
        runNext()
    }

    private fun runNext() {
        // A child that completes after the sequence stopped starts nothing more.
        if (!isRunning) return
        // With no steps, activation finishes at once.
        if (next == steps.size) return finish()
        runChild(steps[next++]()) { runNext() }
    }
}
