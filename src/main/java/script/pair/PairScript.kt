/*
 * Base for scripts that drive two actors together. start makes each actor the other's only
 * partner, assigns each actor one of the subclass's thinking methods, and hooks resume onto both
 * actors' finish events. resume then restarts each actor still on this script's thinking method,
 * after removing the other actor from its partners. Subclasses set precedence in init, and
 * adjustSpacing uses it to order depth.
 */
package script.pair

import app.characters.ActorExtensions

abstract class PairScript(
    private val a: ActorExtensions,
    private val b: ActorExtensions,
    private val startNow: StartMode
) {
    var precedence = Precedence.DEFAULT

    fun resume() {
        // Each actor is checked on its own, so only an actor still using this script's thinking
        // method is restarted, and it is signalled only while active.
        if (a.isThinking(::thinkingA)) {
            a.partners().remove(b)
            a.restart()
            if (a.active) a.sendSignal(3, 0)
        }
        if (b.isThinking(::thinkingB)) {
            b.partners().remove(a)
            b.restart()
            if (b.active) b.sendSignal(3, 0)
        }
    }

    abstract fun thinkingA(s: ActorExtensions)

    abstract fun thinkingB(s: ActorExtensions)

    fun start() {
        a.partners().clear()
        b.partners().clear()
        a.partners().add(b)
        b.partners().add(a)
        a.setThinking(::thinkingA)
        b.setThinking(::thinkingB)
        a.onFinish.add { resume() }
        b.onFinish.add { resume() }

        // StartMode selects which actors are restarted and signalled now. NONE keeps the setup
        // above but neither restarts nor signals.
        when (startNow) {
            StartMode.BOTH -> {
                a.restart()
                b.restart()
                a.sendSignal(3, 0)
                b.sendSignal(3, 0)
            }
            StartMode.A -> {
                a.restart()
                a.sendSignal(3, 0)
            }
            StartMode.B -> {
                b.restart()
                b.sendSignal(3, 0)
            }
            StartMode.NONE -> Unit
        }
    }

    // Keeps at least 0.01 of depth between the two actors in the chosen order
    fun adjustSpacing() {
        when (precedence) {
            Precedence.A_FIRST -> {
                // Example: a at 1.000 and b at 1.004 give mid = 1.002, so a moves to 0.997 and b to
                // 1.007.
                if (b.sprite.worldZ - a.sprite.worldZ < 0.01f) {
                    val mid = (a.sprite.worldZ + b.sprite.worldZ) / 2
                    a.sprite.worldZ = mid - 0.005f
                    b.sprite.worldZ = mid + 0.005f
                }
            }
            Precedence.B_FIRST -> {
                // This mirrors the case above. For example, a at 2.000 and b at 2.006 give mid =
                // 2.003, so a moves to 2.008 and b to 1.998.
                if (a.sprite.worldZ - b.sprite.worldZ < 0.01f) {
                    val mid = (a.sprite.worldZ + b.sprite.worldZ) / 2
                    a.sprite.worldZ = mid + 0.005f
                    b.sprite.worldZ = mid - 0.005f
                }
            }
            Precedence.DEFAULT -> Unit
        }
    }

    enum class StartMode {
        BOTH,
        A,
        B,
        NONE
    }

    enum class Precedence {
        DEFAULT,
        A_FIRST,
        B_FIRST
    }
}
