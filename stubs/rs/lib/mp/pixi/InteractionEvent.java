// Engine stand-in: a pointer event (a tap) on a display object.
package rs.lib.mp.pixi;

public class InteractionEvent {}
