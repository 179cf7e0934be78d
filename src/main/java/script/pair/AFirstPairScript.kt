/*
 * Pairs a GrandpaBench as a with a GrandmaActor as b, queuing four fixed steps for each and
 * ordering a ahead of b in depth.
 */
package script.pair

import app.characters.ActorExtensions
import grandma.GrandmaActor
import app.grandpa.GrandpaBench

class AFirstPairScript(a: ActorExtensions, b: ActorExtensions, startNow: StartMode) : PairScript(a, b, startNow) {

    init {
        precedence = Precedence.A_FIRST
    }

    override fun thinkingA(s: ActorExtensions) {
        require(s is GrandpaBench)
        // Queues values 23 through 26 under code 2002, with command 21 between them and command 20
        // after the last.
        s.addAction(2002, 23)
        s.addCommand(21)
        s.addAction(2002, 24)
        s.addCommand(21)
        s.addAction(2002, 25)
        s.addCommand(21)
        s.addAction(2002, 26)
        s.addCommand(20)
    }

    override fun thinkingB(s: ActorExtensions) {
        require(s is GrandmaActor)
        s.addAction(2000, 3)
        s.addCommand(21)
        s.addAction(2000, 4)
        s.addCommand(21)
        s.addAction(2000, 5)
        s.addCommand(21)
        s.addAction(2000, 6)
        s.addCommand(20)
    }
}
