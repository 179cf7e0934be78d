/*
 * Drives b, a GrandmaActor, through a walk and then a final step, while a, a GrandpaBench, repeats
 * one action until b is done. The flags walked and done carry progress from thinkingB to
 * thinkingA, so a issues command 20 only after b's second thinking pass.
 */
package script.pair

import app.characters.ActorExtensions
import grandma.GrandmaActor
import app.grandpa.GrandpaBench
import kotlin.random.Random

class BFirstPairScript(a: ActorExtensions, b: ActorExtensions, startNow: StartMode) : PairScript(a, b, startNow) {

    private var done = false
    private var walked = false

    init {
        precedence = Precedence.B_FIRST
    }

    override fun thinkingA(s: ActorExtensions) {
        require(s is GrandpaBench)
        if (done) {
            s.addAction(2002, 7)
            s.addCommand(20)
        } else {
            s.addAction(2002, 8)
        }
    }

    override fun thinkingB(s: ActorExtensions) {
        require(s is GrandmaActor)
        if (walked) {
            s.addAction(2000, 12)
            s.addCommand(20)

            done = true
        } else {
            s.addAction(2000, 10)

            // nextInt excludes its upper bound, so times is 5 or 6, which gives 6 or 7 actions
            // with value 11.
            val times = Random.nextInt(5, 7)
            // Runs for every value from 0 through times inclusive
            repeat(times + 1) {
                s.addAction(2000, 11)
            }

            walked = true
        }
    }
}
