/*
 * Queues a randomised sequence for a, which must be a GrandpaArtistScript, and a short fixed
 * sequence for b, which must be a GrandmaActor.
 */
package script.pair

import app.characters.ActorExtensions
import grandma.GrandmaActor
import app.grandpa.GrandpaArtistScript
import kotlin.random.Random

class GrandmaBenchScript(a: ActorExtensions, b: ActorExtensions, startNow: StartMode) : PairScript(a, b, startNow) {

    override fun thinkingA(s: ActorExtensions) {
        require(s is GrandpaArtistScript)

        s.addAction(2000, 36)

        // For each i from 0 to 5, a one-in-three draw may add value 29 + i before the fixed 23 +
        // i, so i = 2 gives either 25 alone or 31 then 25.
        repeat(6) { i ->
            if (Random.nextInt(3) == 0) {
                s.addAction(2000, 29 + i)
            }

            s.addAction(2000, 23 + i)
        }

        s.addCommand(21)
        s.addAction(2000, 22)
        s.addAction(1, 9)
        s.addCommand(20)
    }

    override fun thinkingB(s: ActorExtensions) {
        require(s is GrandmaActor) { "grandma on bench expected" }

        s.addAction(2000, 7)
        s.addAction(2000, 8)
        s.addCommand(21)
        s.addAction(4, 3000)
        s.addAction(2000, 9)
        s.addCommand(20)
    }
}
