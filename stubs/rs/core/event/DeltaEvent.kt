// Engine stand-in: an event carrying what changed.
package rs.core.event

class DeltaEvent(val delta: Any)
