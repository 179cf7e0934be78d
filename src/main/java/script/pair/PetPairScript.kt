/*
 * Pairs a DogActor as a with any actor b under StartMode.BOTH. b queues the given event action
 * once per unit of petCount, then issues command 20 and sets finished. Until then, a keeps queuing
 * action 4 with value 1000, and once finished is set it issues command 20.
 */
package script.pair

import app.characters.ActorExtensions
import app.dog.DogActor
import rs.core.p

class PetPairScript(a: ActorExtensions, b: ActorExtensions, private val eventType: Int, private val eventValue: Int
) : PairScript(a, b, StartMode.BOTH) {

    private var finished = false
    private var petCount = 1

    init {
        p("petCount=$petCount")
    }

    override fun thinkingA(s: ActorExtensions) {
        require(s is DogActor)

        when {
            finished -> s.addCommand(20)
            else -> s.addAction(4, 1000)
        }
    }

    override fun thinkingB(s: ActorExtensions) {
        when {
            petCount == 0 -> {
                s.addCommand(20)
                finished = true
            }
            else -> {
                s.addAction(eventType, eventValue)
                petCount--
            }
        }
    }

}
