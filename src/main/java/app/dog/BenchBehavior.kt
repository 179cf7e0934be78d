/*
 * Runs a TalkBehavior for the dog as a child script. When it ends, the behavior either waits in a
 * 20 000 ms WaitScript and talks again, or finishes, depending on the repeat flag. The human is
 * chosen again from the bus's bench events before every talk.
 */
package app.dog

import app.characters.ActorHost
import app.characters.CharacterOwner
import script.ScriptBase
import script.WaitScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The dog at the bench: it talks to whoever sits there (grandma when only she does, else grandpa),
 * and, when repeating, again every 20 s; otherwise it finishes after one talk.
 */
class BenchBehavior(private val host: ActorHost) : ScriptBase() {
    /**
     * Starts on, so a behavior that is never told otherwise keeps talking.
     */
    private var repeat = true

    fun setRepeat(value: Boolean) {
        repeat = value
    }

    override fun onActivated() {
        super.onActivated()
        talk()
    }

    private fun talk() {
        // A wait that ends after the behavior has stopped starts no further talk.
        if (!isRunning) return
        // When the host's container has no child named "dog", the behavior finishes instead of
        // talking.
        val dog = host.getContainer().getChildByName("dog") as? SpineActor ?: return finish()
        val bus = dog.landscapeView.landscapeContext().events
        val human = if (bus.isActive("grandma_bench") && !bus.isActive("grandpa_bench")) CharacterOwner.GRANDMA else CharacterOwner.GRANDPA
        runChild(TalkBehavior(dog, human)) {
            if (repeat) runChild(WaitScript(20_000)) { talk() } else finish()
        }
    }
}
