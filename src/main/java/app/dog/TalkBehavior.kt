/*
 * doStart turns the dog toward its human, queues the opening actions, subscribes to interaction
 * responses and asks. handleFetchEvent swaps the queue for the outcome of the answer, and doStop
 * unsubscribes. Responses from anyone but the chosen human, or that arrive after the dog has
 * stopped asking, are ignored.
 */
package app.dog

import app.characters.CharacterOwner
import app.grandpa.GrandpaBench
import events.EventDispatcher
import rs.lib.mp.gl.actor.Actor
import script.pair.PetPairScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The dog turns to a human and asks for attention ("interaction_request"). If that human answers
 * it 1, the dog makes friends and sits by a while (grandpa on the bench pets it first, in a
 * PetPairScript); otherwise it barks after 5 s. Then it finishes.
 */
class TalkBehavior(actor: SpineActor, private val human: CharacterOwner) : DogActor(actor) {
    /**
     * The human this talk is addressed to.
     */
    fun getHuman() = human

    override fun doStart() {
        actor.setVisible(true)
        (getContainer().getChildByName(human.actorName) as? Actor)?.let {
            // A human at worldX 300 with the dog at 200 gives direction 2, and one at 100 gives 1;
            // without that actor in the container the dog keeps its facing.
            setDirection(if (it.worldX >= actor.worldX) 2 else 1)
            applyDirection()
        }
        // Queued before super.doStart(), so the base starts with these actions already in place.
        addAction(1024, 0)
        addAction(4, 5000)
        addAction(1022, 0)
        addAction(5, 0)
        super.doStart()
        // The subscription comes after the base start and before the request, so no reply can
        // arrive unheard.
        getEventBus().subscribe("interaction_response", this)
        ask(EventDispatcher.Event("interaction_request", this))
    }

    override fun doStop() {
        getEventBus().unsubscribe("interaction_response", this)
        super.doStop()
    }

    override fun handleFetchEvent(event: EventDispatcher.Event) {
        if (event.name != "interaction_response") return super.handleFetchEvent(event)
        // Wrong sender, or not asking any more: the response is dropped and the queue is left as
        // it is.
        if (!isAsking || event.sender?.actor?.name != human.actorName) return
        // Everything still queued is dropped before the outcome's actions go in.
        clearCommands()
        val bench = event.sender as? GrandpaBench
        // The pair ends with the dog's queue empty: planRoute then makes friends. Grandpa pets it only while he sits on
        // the bench, not on his way there or home, nor once his getting up or his hurry is queued, nor while grandma pairs with him.
        if (event.value == 1 && bench != null && bench.getStateCode() in 2002..2005 && bench.partners().isEmpty() && !bench.isInHurry() &&
            !bench.containsCommand { it.first == 2001 || it.first == 9 })
            // Returning here skips both planRoute and the interrupt below; the pair script takes
            // over.
            return PetPairScript(this, bench, 2002, 27).start()
        // Any value other than 1 counts as a refusal and queues the two closing actions again.
        if (event.value == 1) planRoute() else {
            addAction(1022, 0)
            addAction(5, 0)
        }
        // State id 4, the code also queued with 5000 at the start, is interrupted so the newly
        // queued actions start now instead of after it.
        if (getStateId() == 4) interrupt(3)
    }

    /**
     * A fixed sequence that handleFetchEvent queues on an accepted answer, right after the queue
     * was cleared.
     */
    override fun planRoute() {
        addAction(1014, 0)
        addAction(1009, 0)
        addAction(4, 8000)
        addAction(1011, 0)
        addAction(5, 0)
    }
}
