// Engine stand-in: a script that drives an actor.
package rs.lib.mp.gl.actor

import script.ScriptBase

open class ActorScript(actor: Actor) : ScriptBase()
